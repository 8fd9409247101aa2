/*
 * Turns an image from a resource, an asset or a file into an OpenGL ES 2 texture. Each loader only
 * decodes a Bitmap and passes it to upload. upload creates the texture name, sets linear filtering
 * and edge clamping, copies the pixels into GL and recycles the bitmap. It runs GL calls, so it
 * belongs on the thread that owns the context.
 */
package com.torrolio.a.texture;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image and uploads it as a GL texture. Each load returns the new texture name, or 0
 * when the image cannot be decoded. Needs a current GL context.
 */
public class TextureLoader {

    public static int loadResource(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keep the pixel size of the drawable; no density scaling.
        options.inScaled = false;
        // decodeResource gives null for a resource it can't decode, and upload turns that into 0.
        return upload(BitmapFactory.decodeResource(context.getResources(), resId, options));
    }

    public static int loadAsset(AssetManager assets, String path) {
        try {
            InputStream in = assets.open(path);
            try {
                // The finally closes the stream whether upload returns or throws.
                return upload(BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An IOException from opening or from closing the asset ends here, and the method
            // returns 0 just like a failed decode.
            Log.e("TextureLoader", "cannot open asset " + path);
            return 0;
        }
    }

    public static int loadFile(File dir, String name) {
        // decodeFile gives null for a missing or unreadable file, so that case also returns 0.
        return upload(BitmapFactory.decodeFile(new File(dir, name).getPath()));
    }

    private static int upload(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // Linear filtering without mipmaps and CLAMP_TO_EDGE wrapping are what ES 2 requires for
        // non-power-of-two textures, so bitmaps of any size can be loaded.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbinding stops later texture calls from changing this texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // GL holds its own copy after texImage2D, so the bitmap's pixels are freed here; the
        // bitmap must not be used afterwards.
        bitmap.recycle();
        return ids[0];
    }
}
