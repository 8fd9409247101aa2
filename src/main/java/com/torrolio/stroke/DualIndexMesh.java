/*
 * Uploads one interleaved vertex array (x, y and four color floats per vertex) together with two
 * 16-bit triangle index lists. It draws them as fill triangles plus edge triangles over the same
 * vertices, inside one stencil sequence. upload must come before drawStenciled, and every call
 * needs a current GLES 2.0 context. drawStenciled takes its program and attribute and uniform
 * locations from scene.images and unbinds everything on exit; release deletes all three buffers.
 */
package com.torrolio.stroke;

import android.opengl.GLES20;

import com.torrolio.path.MeshData;
import com.torrolio.scene.Scene;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * One vertex buffer shared by two index lists: indexBuffer from data.indices and edgeIndexBuffer
 * from data.edgeIndices. Both are drawn as triangle lists, so each count is a multiple of 3.
 */
public class DualIndexMesh {
    public int vertexBuffer = 0;
    public int indexBuffer = 0;
    public int edgeIndexBuffer = 0;
    public int indexCount = 0;
    public int edgeIndexCount = 0;

    /**
     * Fills three direct native-order buffers: 24 bytes per vertex, and two bytes per index for
     * each list. For example, 90 fill indices and 30 edge indices give 180 and 60 bytes. Always
     * returns true.
     */
    public boolean upload(MeshData data) {
        int vertexBytes = data.vertexCount * 6 * 4;
        ByteBuffer vertexRaw = ByteBuffer.allocateDirect(vertexBytes);
        vertexRaw.order(ByteOrder.nativeOrder());
        FloatBuffer vertexFloats = vertexRaw.asFloatBuffer();
        vertexFloats.put(data.vertices, 0, data.vertexCount * 6);
        ((Buffer) vertexFloats).position(0);
        vertexBuffer = GlBuffers.uploadFloats(vertexFloats, vertexBytes);

        int indexBytes = data.indexCount * 2;
        ByteBuffer indexRaw = ByteBuffer.allocateDirect(indexBytes);
        indexRaw.order(ByteOrder.nativeOrder());
        ShortBuffer indexShorts = indexRaw.asShortBuffer();
        indexShorts.put(data.indices, 0, data.indexCount);
        ((Buffer) indexShorts).position(0);
        indexBuffer = GlBuffers.uploadShorts(indexShorts, indexBytes);
        indexCount = data.indexCount;

        // The edge list length is read from data.edgeCount and is stored as edgeIndexCount.
        int edgeIndexBytes = data.edgeCount * 2;
        ByteBuffer edgeIndexRaw = ByteBuffer.allocateDirect(edgeIndexBytes);
        edgeIndexRaw.order(ByteOrder.nativeOrder());
        ShortBuffer edgeIndexShorts = edgeIndexRaw.asShortBuffer();
        edgeIndexShorts.put(data.edgeIndices, 0, data.edgeCount);
        ((Buffer) edgeIndexShorts).position(0);
        edgeIndexBuffer = GlBuffers.uploadShorts(edgeIndexShorts, edgeIndexBytes);
        edgeIndexCount = data.edgeCount;
        return true;
    }

    /**
     * Expects the stencil under the mesh to be 0 on entry, since both color passes test for EQUAL
     * 0.
     */
    public void drawStenciled(Scene scene, float[] mvp, float alpha) {
        GLES20.glUseProgram(scene.images.program);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // The uniform gets alpha minus 0.001, so an alpha of 0.5 is sent as 0.499.
        GLES20.glUniform1f(scene.images.alphaLocation, alpha - 0.001f);
        // Unlike the single-list meshes, the first pass here already runs in mode 1.
        GLES20.glUniform1i(scene.images.modeLocation, 1);
        GLES20.glEnableVertexAttribArray(scene.images.positionLocation);
        // A stride of 24 bytes is one six-float vertex: position at byte 0, and four color floats
        // at byte 8.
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

        // Fill pass: each pixel blends at most once, because the first passing fragment raises the
        // stencil to 1 and any overlapping fragment then fails EQUAL 0.
        GLES20.glStencilFunc(GLES20.GL_EQUAL, 0x00, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);

        // Edge pass, using the same test and increment. Edge triangles appear only on pixels the
        // fill pass left at 0, and among themselves they also blend at most once per pixel.
        GLES20.glUniform1i(scene.images.modeLocation, 1);
        GLES20.glStencilFunc(GLES20.GL_EQUAL, 0x00, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, edgeIndexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, edgeIndexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);

        // The second call wins, so the clearing pass runs with mode 3.
        GLES20.glUniform1i(scene.images.modeLocation, 1);
        GLES20.glUniform1i(scene.images.modeLocation, 3);

        // Color writes are off, and every stencil op is ZERO under GL_ALWAYS. Redrawing both lists
        // then resets the stencil over every triangle either color pass drew.
        GLES20.glColorMask(false, false, false, false);
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0x00, 0xFF);
        GLES20.glStencilOp(GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ZERO);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, edgeIndexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, edgeIndexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glColorMask(true, true, true, true);

        // Blending and the stencil test are switched off rather than restored to their earlier
        // state.
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(scene.images.positionLocation);
        GLES20.glDisableVertexAttribArray(scene.images.colorLocation);
    }

    /**
     * Deletes all three buffers; the handle fields are left unchanged.
     */
    public void release() {
        GlBuffers.deleteBuffer(vertexBuffer);
        GlBuffers.deleteBuffer(indexBuffer);
        GlBuffers.deleteBuffer(edgeIndexBuffer);
    }
}
