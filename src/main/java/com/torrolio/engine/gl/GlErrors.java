package com.torrolio.engine.gl;

import android.opengl.GLES20;
import android.util.Log;

public class GlErrors {
    /**
     * Drains the GL error queue, logging each error under the label. Needs a current GL context.
     */
    public static void check(String label) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("GlErrors", label + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
