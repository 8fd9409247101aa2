/*
 * Holds the GPU buffers and colour for one atlas texture's text quads, and draws them with the
 * shape layer's shader program.
 */
package com.torrolio.scene.text;

import android.opengl.GLES20;

import com.torrolio.core.graphics.Color;
import com.torrolio.scene.Scene;
import com.torrolio.stroke.GlBuffers;

public class GlyphBatch {
    /**
     * Buffer ids stay 0 until GlyphMesh.upload fills them; they stay 0 when the mesh had no quads.
     */
    public int vbo = 0;
    public int ibo = 0;
    public int indexCount = 0;
    public Color textColor = Color.BLACK;
    public int texture = 0;

    /**
     * Vertices are 16 bytes each: two position floats at offset 0 and two texture-coordinate
     * floats at offset 8, matching the x, y, u, v order written by GlyphMesh.addGlyph. The atlas
     * is sampled from texture unit 0, and the buffers, texture and attribute arrays are unbound
     * afterwards.
     */
    public void draw(Scene scene, float[] matrix) {
        GLES20.glUseProgram(scene.shapes.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture);
        GLES20.glUniform1i(scene.shapes.textureUniform, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vbo);
        GLES20.glEnableVertexAttribArray(scene.shapes.positionAttribute);
        GLES20.glVertexAttribPointer(scene.shapes.positionAttribute, 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glEnableVertexAttribArray(scene.shapes.texCoordAttribute);
        GLES20.glVertexAttribPointer(scene.shapes.texCoordAttribute, 2, GLES20.GL_FLOAT, false, 16, 8);
        GLES20.glUniformMatrix4fv(scene.shapes.matrixUniform, 1, false, matrix, 0);
        float[] color = {this.textColor.red, this.textColor.green, this.textColor.blue, this.textColor.alpha};
        GLES20.glUniform4fv(scene.shapes.colorUniform, 1, color, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.ibo);
        // Indices are read as unsigned shorts, which limits one batch to 65536 vertices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisableVertexAttribArray(scene.shapes.positionAttribute);
        GLES20.glDisableVertexAttribArray(scene.shapes.texCoordAttribute);
    }

    /**
     * Frees both GPU buffers; the batch must not be drawn after this.
     */
    public void release() {
        GlBuffers.deleteBuffer(this.vbo);
        GlBuffers.deleteBuffer(this.ibo);
    }
}
