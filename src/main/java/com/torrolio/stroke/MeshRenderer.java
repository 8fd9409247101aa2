/*
 * Holds one triangle mesh in direct buffers and draws it in a single colour with OpenGL ES 2.0.
 * upload copies a VertexData's positions and indices into native-order buffers and must run before
 * draw. draw binds the scene's lines program, feeds positions as two floats per vertex, sets the
 * colour and MVP uniforms, and issues one indexed triangle draw.
 */
package com.torrolio.stroke;

import android.opengl.GLES20;

import com.torrolio.core.graphics.Color;
import com.torrolio.path.VertexData;
import com.torrolio.scene.Scene;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class MeshRenderer {

  public FloatBuffer vertexBuffer;
  public ShortBuffer indexBuffer;
  public int indexCount = 0;

  public boolean upload(VertexData vertexData) {

    // vertexCount is used as a float count here: it sizes the buffer at 4 bytes per float and sets
    // how many floats are copied.
    ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertexData.vertexCount * 4);
    byteBuf.order(ByteOrder.nativeOrder());
    FloatBuffer buffer = byteBuf.asFloatBuffer();
    buffer.put(vertexData.vertices, 0, vertexData.vertexCount);
    ((Buffer) buffer).position(0);
    this.vertexBuffer = buffer;

    ByteBuffer indexBuf = ByteBuffer.allocateDirect(vertexData.indexCount * 2);
    indexBuf.order(ByteOrder.nativeOrder());
    ShortBuffer iBuffer = indexBuf.asShortBuffer();
    iBuffer.put(vertexData.indices, 0, vertexData.indexCount);
    ((Buffer) iBuffer).position(0);
    this.indexBuffer = iBuffer;
    this.indexCount = vertexData.indexCount;
    return true;
  }

  public void draw(Scene scene, float[] mvpMatrix, Color fillColor) {
    GLES20.glUseProgram(scene.lines.program);
    GLES20.glEnableVertexAttribArray(scene.lines.positionLocation);
    GLES20.glVertexAttribPointer(scene.lines.positionLocation, 2,
        GLES20.GL_FLOAT, false, 0, vertexBuffer);

    // A null fillColor draws opaque white.
    float[] color = new float[] {1,1,1,1};
    if (fillColor != null) {
      color[0] = fillColor.red;
      color[1] = fillColor.green;
      color[2] = fillColor.blue;
      color[3] = fillColor.alpha;
    }
    GLES20.glUniform4fv(scene.lines.colorLocation, 1, color, 0);
   
    GLES20.glUniformMatrix4fv(scene.lines.mvpLocation, 1, false, mvpMatrix, 0);

    // Indices are unsigned shorts, so the mesh can address at most 65536 vertices.
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
        GLES20.GL_UNSIGNED_SHORT, indexBuffer);
    // Disabling the attribute again keeps later draws from reading this pointer.
    GLES20.glDisableVertexAttribArray(scene.lines.positionLocation);
  }

  public void release() {
  }

}
