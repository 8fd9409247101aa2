/*
 * Draws an ellipse as an optional fill and a stroke, both built from one sampled outline. The
 * first draw, and any draw after dirty is set, samples the ellipse, uploads a new stroke mesh and
 * refills a direct vertex buffer for the fill. Other draws reuse these. When rotation is at least
 * one whole degree, a rotated copy of the scene matrix is used. The fill is drawn as a triangle
 * fan with the lines program, and the stroke mesh is drawn over it.
 */
package com.torrolio.path;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.scene.Scene;
import com.torrolio.stroke.BufferedMesh;
import com.torrolio.stroke.CurveSampler;
import com.torrolio.stroke.StrokeBuilder3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Ellipse with an optional fan fill in fillColor and a stroke in color. It rotates about its
 * center.
 */
public class EllipseShape extends BasePath {

    private BufferedMesh mesh = null;

    private int segmentCount = 128;

    private int maxSegments = 128;
    private int minSegments = 16;

    private Point center;

    private float radiusX;
    private float radiusY;

    float[] unitSquare = {
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 1.0f, 1.0f,
    };

    private FloatBuffer vertexBuffer;

    public EllipseShape(Point center, float radiusX, float radiusY){
        this.center = center.copy();
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    @Override
    public void draw(Scene scene) {

        if (!isEnabled()) return;

        // On draws that skip the rebuild, the fan vertex count comes from segmentCount, which the
        // last rebuild set to the number of sampled points.
        int size = segmentCount;
        BufferedMesh toRelease = null;

        // Rebuild when dirty or on first draw
        if (mesh == null || dirty) {
            dirty = false;

            // ---- Segment count from the radii, clamped to min/max ----
            double avgRadius = Math.sqrt(radiusX * radiusX + radiusY * radiusY);

            // Target: 1 segment per 5 units
            int targetArcPixels = (int)(avgRadius * Math.PI / 5.0);

            // Assign segment count with safe bounds only
            int segments = targetArcPixels;
            // The target is sqrt(rx² + ry²) * π / 5, clamped to 16..128. Radii 30 and 40 give 50,
            // and 50 * π / 5 ≈ 31.4 truncates to 31. Radii 3 and 4 give 3, which is raised to 16.
            if(segments > maxSegments) {
                segments = maxSegments;
            } else
                if(segments < minSegments) {
                segments = minSegments;
            }

            // Store result
            segmentCount = segments;

            boolean dashed = style == LineStyle.DASHED;

            ArrayList<Point> strokePoints = CurveSampler.sampleEllipse(center, radiusX, radiusY, dashed, 7);
            // Repeating the first sample closes the ring, so the stroke meets itself and the fan's
            // last vertex returns to its first.
            strokePoints.add(strokePoints.get(0));

            VertexData data = StrokeBuilder3.buildStroke(strokePoints, dashed, width, true, color);
            // If the stroke data is null or empty, the previous mesh stays in place and is still
            // drawn.
            if (data != null && data.indexCount > 0 && data.vertexCount > 0) {
                BufferedMesh pending = new BufferedMesh();
                pending.upload(data);
                // The previous mesh is released after the draw call.
                toRelease = mesh;
                mesh = pending;
            }

            size = strokePoints.size();
            float[] vertices = new float[size * 2]; // (x, y)
            for (int i = 0; i < size; i++) {
                vertices[(i * 2) + 0] = strokePoints.get(i).x;
                vertices[(i * 2) + 1] = strokePoints.get(i).y;
            }
            segmentCount = size;

            ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);

        }

        float[] coords = scene.coords;

        // The int cast truncates toward zero, so rotations such as 0.9 or -0.5 degrees draw
        // unrotated.
        if ((int) rotation != 0) {
            coords = new float[16];
            for (int i = 0; i < 16; i++) {
                coords[i] = scene.coords[i];
            }

            // The model matrix translates to center, rotates about Z by rotation degrees and
            // translates back, so the ellipse turns around its own center rather than the origin.
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, center.x, center.y, 0.0f);
            Matrix.rotateM(modelMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(modelMatrix, 0, -center.x, -center.y, 0.0f);

            // The product goes into the new array, so scene.coords is unchanged for other paths.
            // The model rotation is applied to vertices before the scene transform.
            Matrix.multiplyMM(coords, 0, scene.coords, 0, modelMatrix, 0);
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // --- Draw filled ellipse as a triangle fan ---
        if (fillColor != null) {
            GLES20.glUseProgram(scene.lines.program);

            // Enable the position attribute
            GLES20.glEnableVertexAttribArray(scene.lines.positionLocation);

            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(scene.lines.positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

            GLES20.glUniformMatrix4fv(scene.lines.mvpLocation, 1, false, coords, 0);

            float[] faded = new float[]{fillColor.red, fillColor.green, fillColor.blue, fillColor.alpha};
            GLES20.glUniform4fv(scene.lines.colorLocation, 1, faded, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, size);

            GLES20.glDisableVertexAttribArray(scene.lines.positionLocation);

        }

        // --- Draw elliptical stroke ---
        if (mesh != null && width > 0) {
            // The stroke is drawn after the fill so it sits on top. A zero or negative width skips
            // it.
            mesh.draw(scene, coords);
        }

        if (toRelease != null) {
            toRelease.release();
        }


        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        // Nulling mesh makes the next draw rebuild everything. The fill vertex buffer is client
        // memory and is left as it is.
        if (mesh != null) {
            mesh.release();
            mesh = null;
        }
    }
}
