package com.torrolio.scene.layer;

import android.opengl.GLES20;

/**
 * Program for stenciled strokes with a colour per vertex (x, y, r, g, b, a). Mode 0 keeps only
 * fragments whose alpha reaches the alpha uniform, the stroke's solid core; mode 1 draws every
 * fragment, so the feathered edge fills in where the stencil was left clear; mode 3 is the
 * stencil-reset pass, drawn with colour writes off.
 */
public class ImageLayer {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aColor;\n"
            + "varying vec4 vColor;\n"
            + "void main() {\n"
            + "  vColor = aColor;\n"
            + "  gl_Position = uMatrix * aPosition;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform float uAlpha;\n"
            + "uniform int uMode;\n"
            + "varying vec4 vColor;\n"
            + "void main() {\n"
            + "  if (uMode == 0 && vColor.a < uAlpha) discard;\n"
            + "  gl_FragColor = vColor;\n"
            + "}\n";

    public int program;
    public int positionLocation;
    public int colorLocation;
    public int matrixLocation;
    public int alphaLocation;
    public int modeLocation;

    public void update() {
        program = Shaders.link(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        colorLocation = GLES20.glGetAttribLocation(program, "aColor");
        matrixLocation = GLES20.glGetUniformLocation(program, "uMatrix");
        alphaLocation = GLES20.glGetUniformLocation(program, "uAlpha");
        modeLocation = GLES20.glGetUniformLocation(program, "uMode");
    }
}
