/*
 * Copies a mesh of interleaved vertices (six floats each: x, y, then four color components) and
 * 16-bit triangle indices into GL buffer objects. It then draws the mesh either in one plain pass
 * or in a three-pass stencil sequence. upload must run before either draw method, and every call
 * needs a current GLES 2.0 context on the calling thread. Both draw methods take the program and
 * its attribute and uniform locations from scene.images, and they unbind buffers and disable
 * attributes before returning. release deletes the two buffers.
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

public class BufferedMesh {
    /**
     * GL buffer names written by upload; they stay 0 until then.
     */
    public int vertexBuffer = 0;
    public int indexBuffer = 0;
    /**
     * Number of indices drawn per pass. Because indices are GL_UNSIGNED_SHORT, only vertices 0 to
     * 65535 can be addressed.
     */
    public int indexCount = 0;

    public boolean upload(VertexData data) {
        // Six 4-byte floats per vertex, so 100 vertices need 2400 bytes. The storage is direct and
        // in native order because glBufferData reads from it.
        int vertexBytes = data.vertexCount * 6 * 4;
        ByteBuffer vertexRaw = ByteBuffer.allocateDirect(vertexBytes);
        vertexRaw.order(ByteOrder.nativeOrder());
        FloatBuffer vertexFloats = vertexRaw.asFloatBuffer();
        vertexFloats.put(data.vertices, 0, data.vertexCount * 6);
        ((Buffer) vertexFloats).position(0);
        // The float view was rewound to 0 just above, so the upload starts at the first vertex.
        vertexBuffer = GlBuffers.uploadFloats(vertexFloats, vertexBytes);

        // Two bytes per 16-bit index, so 300 indices need 600 bytes.
        int indexBytes = data.indexCount * 2;
        ByteBuffer indexRaw = ByteBuffer.allocateDirect(indexBytes);
        indexRaw.order(ByteOrder.nativeOrder());
        ShortBuffer indexShorts = indexRaw.asShortBuffer();
        indexShorts.put(data.indices, 0, data.indexCount);
        ((Buffer) indexShorts).position(0);
        indexBuffer = GlBuffers.uploadShorts(indexShorts, indexBytes);
        indexCount = data.indexCount;
        // Always returns true.
        return true;
    }

    public void draw(Scene scene, float[] mvp) {
        GLES20.glUseProgram(scene.images.program);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // Only the shader mode is set here; blend and stencil state stay as the caller left them.
        GLES20.glUniform1i(scene.images.modeLocation, 1);
        GLES20.glEnableVertexAttribArray(scene.images.positionLocation);
        // A stride of 24 bytes is one six-float vertex. Position is the first two floats at offset
        // 0, and color is the next four floats at offset 8.
        GLES20.glVertexAttribPointer(
                scene.images.positionLocation, 2, GLES20.GL_FLOAT, false,
                24, 0);
        GLES20.glEnableVertexAttribArray(scene.images.colorLocation);
        GLES20.glVertexAttribPointer(
                scene.images.colorLocation, 4, GLES20.GL_FLOAT, false,
                24,
                8);

        GLES20.glUniformMatrix4fv(scene.images.matrixLocation, 1, false, mvp, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // Draws indexCount indices as independent triangles, starting at byte 0 of the bound index
        // buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);

        // Unbinding the buffers and disabling both attributes keeps later draws with other layouts
        // from reading this mesh's buffers.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(scene.images.positionLocation);
        GLES20.glDisableVertexAttribArray(scene.images.colorLocation);
    }

    /**
     * Expects the stencil under the mesh to be 0 on entry, since both color passes test for EQUAL
     * 0.
     */
    public void drawStenciled(Scene scene, float[] mvp, float alpha) {
        GLES20.glUseProgram(scene.images.program);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // The alpha uniform receives slightly less than alpha, so 1.0 is sent as 0.999.
        GLES20.glUniform1f(scene.images.alphaLocation, alpha - 0.001f);
        GLES20.glUniform1i(scene.images.modeLocation, 0);
        GLES20.glEnableVertexAttribArray(scene.images.positionLocation);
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

        // Pass one: a fragment passes only where the stencil is 0, and a passing fragment
        // increments it. Once a pixel is written, later overlapping triangles of the same mesh
        // fail the test and cannot blend over it a second time.
        GLES20.glStencilFunc(GLES20.GL_EQUAL, 0x00, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);

        // Pass two runs in mode 1 and reaches only pixels that the first pass left at 0; it does
        // not change the stencil.
        GLES20.glUniform1i(scene.images.modeLocation, 1);
        GLES20.glStencilFunc(GLES20.GL_EQUAL, 0x00, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);

        // The second call overrides the first, so the last pass runs with mode 3.
        GLES20.glUniform1i(scene.images.modeLocation, 1);
        GLES20.glUniform1i(scene.images.modeLocation, 3);

        // Pass three writes no color. With GL_ALWAYS and every stencil op set to ZERO, it resets
        // the stencil under the mesh's triangles so the next stenciled draw starts from 0.
        GLES20.glColorMask(false, false, false, false);
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0x00, 0xFF);
        GLES20.glStencilOp(GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ZERO);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glColorMask(true, true, true, true);

        // Blending and the stencil test are switched off on exit rather than restored to their
        // earlier state.
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(scene.images.positionLocation);
        GLES20.glDisableVertexAttribArray(scene.images.colorLocation);
    }

    /**
     * Deletes both GL buffers; the handle fields keep their old values afterwards.
     */
    public void release() {
        GlBuffers.deleteBuffer(vertexBuffer);
        GlBuffers.deleteBuffer(indexBuffer);
    }
}
