/*
 * Creates and deletes GL buffer objects. Each upload generates one buffer name, fills it from a
 * direct NIO buffer with GL_STATIC_DRAW, unbinds the target and returns the name. The caller keeps
 * that name and later passes it to deleteBuffer.
 */
package com.torrolio.stroke;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlBuffers {
    public static int uploadFloats(FloatBuffer buffer, int bytes) {
        int[] handles = new int[1];
        GLES20.glGenBuffers(1, handles, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, handles[0]);
        // The size is the buffer's capacity times four bytes, not the bytes argument, so the
        // buffer must be sized to exactly the data to upload.
        GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER,
                buffer.capacity() * 4,
                buffer,
                GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return handles[0];
    }

    public static int uploadShorts(ShortBuffer buffer, int bytes) {
        int[] handles = new int[1];
        GLES20.glGenBuffers(1, handles, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, handles[0]);
        // Index buffers are sized at two bytes per short of capacity.
        GLES20.glBufferData(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                buffer.capacity() * 2,
                buffer,
                GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        return handles[0];
    }

    public static void deleteBuffer(int handle) {
        int[] handles = new int[] { handle };
        GLES20.glDeleteBuffers(1, handles, 0);
    }
}
