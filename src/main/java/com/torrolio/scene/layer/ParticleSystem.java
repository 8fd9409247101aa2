package com.torrolio.scene.layer;

import android.opengl.GLES20;

/**
 * Program for textured paths: positions and uvs in separate arrays, the texture tinted by a
 * colour uniform. Callers blend with ONE, ONE_MINUS_SRC_ALPHA, so the output stays
 * premultiplied.
 */
public class ParticleSystem {
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform vec4 uColor;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord) * uColor;\n"
            + "}\n";

    public int program;
    public int positionHandle;
    public int texCoordHandle;
    public int textureHandle;
    public int colorHandle;
    public int matrixHandle;

    public void update() {
        program = Shaders.link(Shaders.TEXTURED_VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        colorHandle = GLES20.glGetUniformLocation(program, "uColor");
        matrixHandle = GLES20.glGetUniformLocation(program, "uMatrix");
    }
}
