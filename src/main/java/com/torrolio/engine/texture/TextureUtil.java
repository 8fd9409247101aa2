/*
 * Frees one GL texture name in the current GL context.
 */
package com.torrolio.engine.texture;

import android.opengl.GLES20;

public class TextureUtil {
    public static void deleteTexture(int id) {
        GLES20.glDeleteTextures(1, new int[]{id}, 0);
    }
}
