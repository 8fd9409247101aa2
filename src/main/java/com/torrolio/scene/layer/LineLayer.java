/*
 * Holds one GLSL program that draws geometry in a single uniform colour, with positions multiplied
 * by a matrix. update compiles and links the program and looks up its attribute and uniform
 * locations. Until update has run on a current GL context, the int fields hold 0.
 */
package com.torrolio.scene.layer;

import android.opengl.GLES20;

/**
 * Program for flat-coloured lines and triangles: x, y per vertex and one colour uniform.
 */
public class LineLayer {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "void main() {\n"
            + "  gl_Position = uMatrix * aPosition;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform vec4 uColor;\n"
            + "void main() {\n"
            + "  gl_FragColor = uColor;\n"
            + "}\n";

    public int program;
    public int positionLocation;
    public int colorLocation;
    /**
     * Holds the location of the uMatrix uniform.
     */
    public int mvpLocation;

    public void update() {
        // Shaders.link returns 0 after a failed compile or link, so a 0 here means there is no
        // usable program.
        program = Shaders.link(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        colorLocation = GLES20.glGetUniformLocation(program, "uColor");
        mvpLocation = GLES20.glGetUniformLocation(program, "uMatrix");
    }
}
