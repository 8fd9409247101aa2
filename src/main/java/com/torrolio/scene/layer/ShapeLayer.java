package com.torrolio.scene.layer;

import android.opengl.GLES20;

/**
 * Program for textured triangles (stroke meshes and glyph batches): x, y, u, v per vertex. The
 * texture's alpha masks the colour uniform, so ALPHA_8 glyph atlases and RGBA brushes both work.
 */
public class ShapeLayer {
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform vec4 uColor;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = vec4(uColor.rgb, uColor.a * texture2D(uTexture, vTexCoord).a);\n"
            + "}\n";

    public int program;
    public int positionAttribute;
    public int texCoordAttribute;
    public int textureUniform;
    public int colorUniform;
    public int matrixUniform;

    public void update() {
        program = Shaders.link(Shaders.TEXTURED_VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttribute = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureUniform = GLES20.glGetUniformLocation(program, "uTexture");
        colorUniform = GLES20.glGetUniformLocation(program, "uColor");
        matrixUniform = GLES20.glGetUniformLocation(program, "uMatrix");
    }
}
