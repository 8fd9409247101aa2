package com.torrolio.stroke;

import android.opengl.GLES20;

import com.torrolio.core.graphics.Color;
import com.torrolio.scene.Scene;
import com.torrolio.path.VertexData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Holds the GL buffer names for one stroke mesh. Each vertex is four floats (x, y, u, v) and
 * indices are 16-bit, so one mesh can address at most 65536 vertices.
 */
public class StrokeMesh {
    public int vertexBuffer;
    public int indexBuffer;
    public int vertexCount;
    public int indexCount;
    public Color color;
    public int mode;
    public int textureId;


    public StrokeMesh() {
        vertexBuffer = 0;
        indexBuffer = 0;
        vertexCount = 0;
        indexCount = 0;
        color = Color.BLACK;
        mode = 0;
        textureId = 0;
    }


    /**
     * Copies vertexCount * 4 floats and indexCount shorts into direct buffers and uploads them.
     * For example, 10 vertices take 10 * 4 * 32 / 8 = 160 bytes. It always returns true.
     */
    public boolean loadGeometry(VertexData vertexData) {
        // Initialize vertex byte buffer for shape coordinates
        int bufferSize = vertexData.vertexCount * 4 * Float.SIZE / 8;
        ByteBuffer bb = ByteBuffer.allocateDirect(bufferSize);
        // GL reads the raw bytes, so the buffer must use the platform's native byte order.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer vertices = bb.asFloatBuffer();
        vertices.put(vertexData.vertices, 0, vertexData.vertexCount * 4);
        ((Buffer) vertices).position(0);
        vertexBuffer = GlBuffers.uploadFloats(vertices, bufferSize);
        vertexCount = vertexData.vertexCount;

        // Initialize index short buffer for the triangle indices
        bufferSize = vertexData.indexCount * Short.SIZE / 8;
        ByteBuffer ibb = ByteBuffer.allocateDirect(bufferSize);
        ibb.order(ByteOrder.nativeOrder());
        ShortBuffer indices = ibb.asShortBuffer();
        indices.put(vertexData.indices, 0, vertexData.indexCount);
        ((Buffer) indices).position(0);
        indexBuffer = GlBuffers.uploadShorts(indices, bufferSize);
        indexCount = vertexData.indexCount;

        return true;
    }


    /**
     * Uses the color argument, not the color field, as the multiplier.
     */
    public void draw(Scene scene, float[] mvpMatrix, Color color) {
        // 16-byte stride is 4 floats of 4 bytes each: position at offset 0 and uv at offset 8.
        int stride = 4 * 4;

        // Installing shader program
        GLES20.glUseProgram(scene.shapes.program);

        // Loading texture as 0 slot
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(scene.shapes.textureUniform, 0);

        // Bind vertex buffer and pass position and uv attribute to shader
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glEnableVertexAttribArray(scene.shapes.positionAttribute);
        GLES20.glVertexAttribPointer(scene.shapes.positionAttribute, 2, GLES20.GL_FLOAT, false, stride, 0);
        GLES20.glEnableVertexAttribArray(scene.shapes.texCoordAttribute);
        GLES20.glVertexAttribPointer(scene.shapes.texCoordAttribute, 2, GLES20.GL_FLOAT, false, stride, 2 * 4);


        // Pass the projection and view transformation to the shader
        GLES20.glUniformMatrix4fv(scene.shapes.matrixUniform, 1, false, mvpMatrix, 0);

        // Pass the color (multiplier) to the shader
        float[] colors = {color.red, color.green, color.blue, color.alpha};
        GLES20.glUniform4fv(scene.shapes.colorUniform, 1, colors, 0);

        // Enable stencil test
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        // Write mask
        GLES20.glStencilMask(0xFF);
        // Only draw pixels not drawn yet (stencil value 0)
        GLES20.glStencilFunc(GLES20.GL_EQUAL, 0, 0xFF);
        // Increment stencil value of every drawn pixel so it is drawn only once
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR);

        // Draw color geometry
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // First pass: only pixels whose stencil value is still 0 are drawn, and each one is then
        // incremented. Overlapping triangles of the same stroke therefore blend only once.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

        // Disable alpha and RGB write
        float[] alphaColor = {color.red, color.green, color.blue, 0f};
        GLES20.glUniform4fv(scene.shapes.colorUniform, 1, alphaColor, 0);
        // Don't write the pixel color as we only want to update the stencil buffer
        GLES20.glColorMask(false, false, false, false);
        // Always pass the stencil test
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0xFF);
        // Reset the stencil buffer to zero where the geometry was drawn
        GLES20.glStencilOp(GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ZERO);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // Second pass with color writes off sets the stencil back to zero wherever the stroke
        // covered, so the next mesh starts from a clear stencil.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        // Enable back RGBA write
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);

        // Reset bind buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Disable all attributes
        GLES20.glDisableVertexAttribArray(scene.shapes.positionAttribute);
        GLES20.glDisableVertexAttribArray(scene.shapes.texCoordAttribute);
    }


    /**
     * Deletes both GL buffers. The field handles are left as they are.
     */
    public void release() {
        GlBuffers.deleteBuffer(vertexBuffer);
        GlBuffers.deleteBuffer(indexBuffer);
    }

}
