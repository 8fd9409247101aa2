/*
 * Fills the polygon outlined by the points with a texture. On the first draw or when dirty, it
 * builds direct float buffers of raw positions and of UVs that map the inherited box from center,
 * deltaX and deltaY onto 0..1. It then draws them as one GL triangle fan with the scene's particle
 * shader. Rotation is applied around the center through a per-draw matrix, and a non-transparent
 * fillColor replaces the default white color uniform.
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

public class TexturedPath extends LineStrip {

    /**
     * Holds the per-point texture coordinates built together with positionBuffer.
     */
    protected FloatBuffer uvBuffer;

    protected FloatBuffer positionBuffer;

    TextureEntry texture;

    /**
     * Point count captured at the last rebuild; drawing uses it, not the live list size.
     */
    int vertexCount = 0;

    public TexturedPath(ArrayList<Point> points, TextureEntry texture) {
        super(points);
        this.texture = texture;

    }


    /// <summary>
    /// Draws the points as a textured triangle fan.
    /// </summary>
    @Override
    public void draw(Scene scene) {

        // A disabled path returns before touching its buffers or GL state.
        if(!super.isEnabled()) return;

        // A null texture or an id of zero or less leaves nothing to bind, so the path is not
        // drawn.
        if(texture == null || texture.id <= 0) return;

        ArrayList<Point> lineList = this.points;
        int lineCount = lineList.size();

        // Генерируем буфер координат
        if (positionBuffer == null || dirty) {
            dirty = false;
            ArrayList<Point> pointList = this.points;
            int pc = pointList.size();


            // Находим верхний левый угол bounding box
            Point origin = new Point(center.x - this.deltaX / 2, center.y - this.deltaY / 2);
            // Example: center (50,20) with deltaX 100 and deltaY 40 gives origin (0,0), so a point
            // at (25,30) gets UV (0.25,0.75).
            float[] uvs = new float[pc * 2];
            for (int i = 0; i < pc; i++) {
                uvs[(i * 2)] = (pointList.get(i).getX() - origin.getX()) / this.deltaX;
                uvs[(i * 2) + 1] = (pointList.get(i).getY() - origin.getY()) / this.deltaY;
            }

            // Four bytes per float, in native order, so GL reads the direct buffer's memory as
            // correct floats.
            ByteBuffer bb3 = ByteBuffer.allocateDirect(
                    uvs.length * 4);
            bb3.order(ByteOrder.nativeOrder());
            this.uvBuffer = bb3.asFloatBuffer();
            this.uvBuffer.put(uvs);
            this.uvBuffer.position(0);

            vertexCount = pointList.size();


            // Генерируем vertices from points
            float[] verticesArray = new float[pc * 2];
            // Positions stay unrotated because rotation is applied by matrix at draw time, so
            // changing it needs no rebuild.
            for (int i = 0; i < pc; i++) {
                verticesArray[(i * 2)] = pointList.get(i).getX();
                verticesArray[(i * 2) + 1] = pointList.get(i).getY();
            }



            ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect(
                    verticesArray.length * 4);
            byteBuffer2.order(ByteOrder.nativeOrder());
            this.positionBuffer = byteBuffer2.asFloatBuffer();
            this.positionBuffer.put(verticesArray);
            this.positionBuffer.position(0);
        }

        float[] coord = scene.coords;

        // The angle is truncated to int for this test, so 0.5 degrees draws unrotated.
        if (((int)this.rotation) != 0) {

            // Создаем модели view matrix с учетом вращения
            coord = new float[16];
            for(int i = 0; i < 16; i++){
                coord[i] = scene.coords[i];
            }

            // translate(center) × rotate × translate(−center) spins the shape about its center;
            // putting scene.coords on the left applies this in model space before the scene
            // transform.
            float[] transMatrix = new float[16];
            Matrix.setIdentityM(transMatrix, 0);
            Matrix.translateM(transMatrix, 0, this.center.x, this.center.y, 0.0f);
            Matrix.rotateM(transMatrix, 0, this.rotation, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(transMatrix, 0, -this.center.x, -this.center.y, 0.0f);
            Matrix.multiplyMM(coord, 0, scene.coords, 0, transMatrix, 0);

        }

        // Включаем blend
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source factor ONE with ONE_MINUS_SRC_ALPHA is the premultiplied-alpha blend: the source
        // color is added unscaled.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // enable shader
        GLES20.glUseProgram(scene.particles.program);

        // enable attribute arrays and bind buffers
        GLES20.glEnableVertexAttribArray(scene.particles.positionHandle);
        positionBuffer.position(0);
        GLES20.glVertexAttribPointer(scene.particles.positionHandle, 2,
                GLES20.GL_FLOAT, false,
                0, positionBuffer);

        GLES20.glUniformMatrix4fv(scene.particles.matrixHandle, 1, false, coord, 0);
        float[] ucolor = {1, 1, 1, 1};
        if (this.fillColor != null && !this.fillColor.isTransparent()) {
            ucolor[0] = this.fillColor.red;
            ucolor[1] = this.fillColor.green;
            ucolor[2] = this.fillColor.blue;
            ucolor[3] = this.fillColor.alpha;
        }

        GLES20.glUniform4fv(scene.particles.colorHandle, 1, ucolor, 0);

        // Ставим активную текстуру
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture.id);
        GLES20.glUniform1i(scene.particles.textureHandle, 0);

        uvBuffer.position(0);
        GLES20.glVertexAttribPointer(scene.particles.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, uvBuffer);
        GLES20.glEnableVertexAttribArray(scene.particles.texCoordHandle);

        // A fan joins the first point to each later pair, so the fill matches the outline when
        // every edge is visible from the first point.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount);

        //Очистка
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisableVertexAttribArray(scene.particles.positionHandle);
        GLES20.glDisableVertexAttribArray(scene.particles.texCoordHandle);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /// <summary>
    /// Releases the resources of the path.
    /// </summary>
    @Override
    public void release() {
        super.release();
    }
}
