/*
 * Draws the strip's points as a textured triangle fan instead of a stroked outline. When dirty, or
 * before first use, it fills two direct buffers: one with a fixed corner-to-corner UV quad and one
 * with the raw point positions. The fan is capped at the points that have UVs. Each draw binds the
 * particles program, the texture on unit 0 and an optional fill tint, then draws the fan, rotated
 * about the inherited bounding-box center when needed.
 */
package com.torrolio.path;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torrolio.core.graphics.Point;
import com.torrolio.scene.Scene;
import com.torrolio.a.texture.TextureEntry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class TexturedLineStrip extends LineStrip {

    /**
     * Kept separately from LineStrip's private count. It holds the number of fan vertices, at most
     * four.
     */
    int vertexCount = 0;

    // For textures
    protected FloatBuffer uvBuffer;
    protected FloatBuffer positionBuffer;

    TextureEntry texture = null;

    public TexturedLineStrip(ArrayList<Point> points, TextureEntry entry) {
        super(points);
        texture = entry;
    }

    @Override
    public void draw(Scene scene){

        // Nothing is drawn when disabled, when there is no texture, or when its id is not
        // positive. In GL, id 0 names no texture.
        if(!super.isEnabled() | texture == null || texture.id <= 0) return;

        int size = points.size();

        if(positionBuffer == null || dirty) {
            dirty = false;
            ArrayList<Point> linePoints = this.points;
            int pointsCount = linePoints.size();

            Point root = new Point(center.x - (deltaX / 2.0f), center.y - (deltaY / 2.0f));
            // UVs are matched to points in order: the first point gets (0, 0), the second (1, 0),
            // the third (1, 1) and the fourth (0, 1).
            float[] uvBox =             {
                    0, 0,    // Bottom-left
                    1, 0,   // Bottom-right
                    1, 1,    // Top-right
                    0, 1     // Top-left
            };

                ByteBuffer bb = ByteBuffer.allocateDirect(uvBox.length * 4);
                bb.order(ByteOrder.nativeOrder());
                uvBuffer = bb.asFloatBuffer();
                uvBuffer.put(uvBox);
                uvBuffer.position(0);

                // Counts the points that have a UV pair, so the fan never reads past uvBuffer.
                vertexCount = Math.min(linePoints.size(), uvBox.length / 2);

                // Positions come from the raw points, not a sampled outline. All of them are
                // uploaded, but six points still draw as a fan over the first four.
                float[] vertices = new float[pointsCount * 2]; // (x, y)

                for(int i=0; i<pointsCount; i++) {
                    vertices[(i * 2) + 0] = linePoints.get(i).getX();
                    vertices[(i * 2) + 1] = linePoints.get(i).getY();
                }


                ByteBuffer bb2 = ByteBuffer.allocateDirect(vertices.length * 4);
                bb2.order(ByteOrder.nativeOrder());
                positionBuffer = bb2.asFloatBuffer();
                positionBuffer.put(vertices);
                positionBuffer.position(0);

        }

        float[] coords = scene.coords;

        if((int)rotation != 0) {
            coords = new float[16];
            for(int i=0; i<16; i++) {
                coords[i] = scene.coords[i];
            }
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, center.x, center.y, 0.0f);
            Matrix.rotateM(modelMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(modelMatrix, 0, -center.x, -center.y, 0.0f);

            // Combine with the existing projection
            Matrix.multiplyMM(coords, 0, scene.coords, 0,  modelMatrix, 0);
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        // The source colour is added unscaled rather than multiplied by its alpha, which is the
        // blend used for premultiplied-alpha colours.
        GLES20.glBlendFunc(GLES20.GL_ONE,  GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(scene.particles.program);

        GLES20.glEnableVertexAttribArray(scene.particles.positionHandle);

        positionBuffer.position(0);
        GLES20.glVertexAttribPointer(scene.particles.positionHandle, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);

        GLES20.glUniformMatrix4fv(scene.particles.matrixHandle, 1, false, coords, 0);

        // The tint defaults to opaque white. A null or transparent fillColor keeps it.
        float[] faded = new float[]{1,1,1,1};

        if(fillColor != null && !fillColor.isTransparent()) {
            faded[0] = fillColor.red;
            faded[1] = fillColor.green;
            faded[2] = fillColor.blue;
            faded[3] = fillColor.alpha;
        }

        GLES20.glUniform4fv(scene.particles.colorHandle, 1, faded, 0);


        // Bind the texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.id);
        // Sampler 0 matches the GL_TEXTURE0 unit made active above.
        GLES20.glUniform1i(scene.particles.textureHandle, 0);

        // Set the UV mapping
        uvBuffer.position(0);

        GLES20.glVertexAttribPointer(scene.particles.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, uvBuffer);
        GLES20.glEnableVertexAttribArray(scene.particles.texCoordHandle);

        int totalVerts = points.size();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount);

        // Clean up textures
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Clean up attributes
        GLES20.glDisableVertexAttribArray(scene.particles.positionHandle);
        GLES20.glDisableVertexAttribArray(scene.particles.texCoordHandle);


        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        // Frees only what LineStrip holds. The position and UV buffers here are client-side direct
        // buffers, not GL objects.
        super.release();
    }
}
