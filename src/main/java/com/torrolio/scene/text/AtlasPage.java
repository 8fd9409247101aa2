/*
 * One GL texture used as a glyph atlas: the constructor creates an empty alpha-only texture of the
 * given size, and uploadGlyph packs each glyph bitmap into free space and records where it landed.
 * Both need a current GL context on the calling thread.
 */
package com.torrolio.scene.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.torrolio.stroke.RectPacker;

public class AtlasPage {
    public int height;
    /**
     * Tracks which parts of the page are taken; insert returns null once a glyph no longer fits.
     */
    RectPacker packer;
    public int textureId;
    public int width = 0;

    public AtlasPage(int width, int height) {
        this.height = 0;
        this.packer = new RectPacker(width, height);
        this.width = width;
        this.height = height;
        createTexture(width, height);
    }

    /**
     * Uploads a fully transparent ALPHA_8 bitmap so the texture has its full size before any glyph
     * is written into it with sub-image updates.
     */
    private void createTexture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0f, 0.0f, (float) bitmap.getWidth(), (float) bitmap.getHeight(), paint);
        int[] output = new int[1];
        GLES20.glGenTextures(1, output, 0);
        this.textureId = output[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        // Linear filtering smooths glyphs drawn at a scale other than 1, and clamping stops
        // sampling from wrapping to the opposite edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // ALPHA_8 rows are one byte per pixel and need not be a multiple of 4 bytes wide, so
        // alignment drops to 1 for the upload and goes back to GL's default of 4 afterwards.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
        // GL holds its own copy after texImage2D, so the bitmap's memory can be freed at once.
        bitmap.recycle();
    }

    /**
     * Returns false and leaves target untouched when the packer has no room. On success it writes
     * the bitmap at the packed spot and stores the UV rectangle and this page's texture id in
     * target.
     */
    public boolean uploadGlyph(GlyphKey target, Bitmap bitmap) {
        RectPacker.Node spot = this.packer.insert(bitmap.getWidth(), bitmap.getHeight());
        if (spot == null) {
            return false;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, spot.x, spot.y, bitmap);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Example: on a 1024x512 page, a 20x30 spot at (100, 50) gives u from 100/1024 to 120/1024
        // and v from 50/512 to 80/512.
        target.uv = new UvRect(this.width, this.height, spot.x, spot.y, spot.width, spot.height);
        target.textureId = this.textureId;
        return true;
    }
}
