/*
 * Uploads interleaved vertices (x, y and four color floats each) and 16-bit triangle indices into
 * GL buffers. It draws them through a three-pass stencil sequence that blends each covered pixel
 * at most once and then clears the stencil it raised. upload must precede drawStenciled, and a
 * GLES 2.0 context must be current. The program and its attribute and uniform locations come from
 * scene.images; release deletes both buffers.
 */
package com.torrolio.stroke;

import android.opengl.GLES20;

import com.torrolio.path.VertexData;
import com.torrolio.scene.Scene;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class StencilMesh {
    public int vertexBuffer = 0;
    public int indexBuffer = 0;
    public int indexCount = 0;

    public boolean upload(VertexData data) {
        // 24 bytes per vertex, so 50 vertices need 1200 bytes. The float view is rewound before
        // upload so GL reads from the first vertex.
        int vertexBytes = data.vertexCount * 6 * 4;
        ByteBuffer vertexRaw = ByteBuffer.allocateDirect(vertexBytes);
        vertexRaw.order(ByteOrder.nativeOrder());
        FloatBuffer vertexFloats = vertexRaw.asFloatBuffer();
        vertexFloats.put(data.vertices, 0, data.vertexCount * 6);
        ((Buffer) vertexFloats).position(0);
        vertexBuffer = GlBuffers.uploadFloats(vertexFloats, vertexBytes);

        // Two bytes per 16-bit index, so indices can address only vertices 0 to 65535.
        int indexBytes = data.indexCount * 2;
        ByteBuffer indexRaw = ByteBuffer.allocateDirect(indexBytes);
        indexRaw.order(ByteOrder.nativeOrder());
        ShortBuffer indexShorts = indexRaw.asShortBuffer();
        indexShorts.put(data.indices, 0, data.indexCount);
        ((Buffer) indexShorts).position(0);
        indexBuffer = GlBuffers.uploadShorts(indexShorts, indexBytes);
        indexCount = data.indexCount;
        return true;
    }

    public void drawStenciled(Scene scene, float[] mvp, float alpha) {
        GLES20.glUseProgram(scene.images.program);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // Sends slightly less than alpha, so 0.8 becomes 0.799.
        GLES20.glUniform1f(scene.images.alphaLocation, alpha - 0.001f);
        GLES20.glUniform1i(scene.images.modeLocation, 0);
        GLES20.glEnableVertexAttribArray(scene.images.positionLocation);
        // A stride of 24 bytes is one six-float vertex: position at byte 0, color at byte 8.
        GLES20.glVertexAttribPointer(
                scene.images.positionLocation, 2, GLES20.GL_FLOAT, false,
                24, 0);
        GLES20.glEnableVertexAttribArray(scene.images.colorLocation);
        GLES20.glVertexAttribPointer(
                scene.images.colorLocation, 4, GLES20.GL_FLOAT, false,
                24,
                8);

        GLES20.glUniformMatrix4fv(scene.images.matrixLocation, 1, false, mvp, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        GLES20.glStencilMask(0xFF);

        // Pass one, in mode 0: a fragment passes only where the stencil is 0 and then increments
        // it. Overlapping triangles of this mesh therefore cannot blend twice into the same pixel.
        GLES20.glStencilFunc(GLES20.GL_EQUAL, 0x00, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);

        // Pass two, in mode 1, draws only where the first pass left the stencil at 0, and it
        // leaves the stencil unchanged.
        GLES20.glUniform1i(scene.images.modeLocation, 1);
        GLES20.glStencilFunc(GLES20.GL_EQUAL, 0x00, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);

        // Only the later value, 3, applies to the clearing pass.
        GLES20.glUniform1i(scene.images.modeLocation, 1);
        GLES20.glUniform1i(scene.images.modeLocation, 3);

        // With color writes off and every op ZERO under GL_ALWAYS, the stencil under the mesh
        // returns to 0 for the next stenciled draw.
        GLES20.glColorMask(false, false, false, false);
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0x00, 0xFF);
        GLES20.glStencilOp(GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ZERO);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glColorMask(true, true, true, true);

        // Blending and the stencil test are disabled outright rather than restored.
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(scene.images.positionLocation);
        GLES20.glDisableVertexAttribArray(scene.images.colorLocation);
    }

    /**
     * Deletes both buffers; the fields still hold the old names.
     */
    public void release() {
        GlBuffers.deleteBuffer(vertexBuffer);
        GlBuffers.deleteBuffer(indexBuffer);
    }
}
