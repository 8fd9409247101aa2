/*
 * Draws a point outline with an optional fill and a stroke. Before a stroke mesh exists, or when
 * dirty, the points are sampled twice. One sampling, from copies and possibly dashed, builds the
 * stroke mesh. The other, undashed, fills a direct vertex buffer and, for open strips, an
 * ear-clipped fill mesh. Drawing applies an optional rotation about the bounding-box center,
 * fills, then strokes. Subclasses read points, center and the bounding-box size.
 */
package com.torrolio.path;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.scene.Scene;
import com.torrolio.stroke.BufferedMesh;
import com.torrolio.stroke.CurveSampler;
import com.torrolio.stroke.Geometry;
import com.torrolio.stroke.StrokeBuilder3;
import com.torrolio.stroke.MeshRenderer;
import com.torrolio.stroke.EarClipper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Outline with an optional fill in fillColor and a stroke in color. A closed strip fills as a
 * triangle fan; an open one fills through triangulation.
 */
public class LineStrip extends BasePath {

    private BufferedMesh strokeMesh = null;
    private MeshRenderer fillMesh = null;

    private FloatBuffer vertexBuffer = null;
    private int vertexCount = 0;

    /**
     * Chooses the fill route. True fans the vertex buffer, and false, the starting value, draws
     * the ear-clipped mesh.
     */
    private boolean closed = false;

    private float lineWidth = 3;

    private boolean noOutline = false;

    private float offset = 0.0f;

    protected ArrayList<Point> points = new ArrayList<Point>();

    protected float deltaX = 0;
    protected float deltaY = 0;

    protected Point center;

    public LineStrip(ArrayList<Point> points){
        this.points.addAll(points);

        // Geometry.bounds is read as low and high corners. Points (0,0) and (10,4) give deltaX 10,
        // deltaY 4 and center (5,2), which is the rotation pivot.
        Point[] bounds = Geometry.bounds(this.points);

        deltaX = bounds[1].getX()- bounds[0].getX();
        deltaY = bounds[1].getY()- bounds[0].getY();

        center = new Point(bounds[0].getX() + deltaX / 2f, bounds[0].getY() + deltaY / 2f);
    }

    @Override
    public void draw(Scene scene) {

        if(!super.isEnabled()) return;

        int size = points.size();

        BufferedMesh toRelease = null;

        if(strokeMesh == null || dirty) {
            dirty = false;
            // With fewer than two points nothing is built and strokeMesh stays null, so this check
            // runs on every draw and the stroke pass is skipped.
            if(size >= 2) {
                if (closed && size == 4) {
                    ArrayList<Point> allPoints = CurveSampler.outlinePath(this.points, closed, false, 7);
                    vertexCount = allPoints.size();
                } else {
                    vertexCount = size;
                }

                boolean dashed = style == LineStyle.DASHED;

                ArrayList<Point> strokePoints = CurveSampler.outlinePath(Point.clonePoints(points), closed, dashed, 7.0f);
                int strokePointsCount = strokePoints.size();
                // The stroke is always built as a ring: the first sample is appended and
                // buildStroke gets true, whether or not the strip is closed.
                strokePoints.add(strokePoints.get(0));

                VertexData data = StrokeBuilder3.buildStroke(strokePoints, dashed, width, true, color);
                if (data != null && data.indexCount > 0 && data.vertexCount > 0) {
                    BufferedMesh pending = new BufferedMesh();
                    pending.upload(data);
                    // The previous mesh is released after the draw call.
                    toRelease = strokeMesh;
                    strokeMesh = pending;
                }

                // The fill outline is sampled undashed from the points themselves, so dash gaps
                // never open holes in the fill.
                ArrayList<Point> fillPoints = CurveSampler.outlinePath(this.points, closed, false, 7);

                int pointsCount = fillPoints.size();

                // vertexCount ends as the fill sample count, which is what the fan draws.
                vertexCount = fillPoints.size();

                float[] vertices = new float[pointsCount * 2]; // (x, y)

                for(int i=0; i<pointsCount; i++) {
                    vertices[(i * 2) + 0] = fillPoints.get(i).getX();
                    vertices[(i * 2) + 1] = fillPoints.get(i).getY();
                }

                // Open strips are triangulated by ear clipping. Closed ones skip this and fan the
                // vertex buffer instead.
                if(!closed) {
                    VertexData fillData = new EarClipper().triangulate(vertices);

                    MeshRenderer pendingFill = new MeshRenderer();
                    pendingFill.upload(fillData);

                    fillMesh = pendingFill;
                }

                ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
                bb.order(ByteOrder.nativeOrder());
                vertexBuffer = bb.asFloatBuffer();
                vertexBuffer.put(vertices);
                vertexBuffer.position(0);

            }
        }


        float[] coords = scene.coords;

        // A copy of the scene matrix is rotated by rotation degrees about the bounding-box center.
        // Rotations under one whole degree are dropped by the int cast.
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
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,  GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // --- 1. Fill pass ---
        if(fillColor != null) {
            if (closed) {
                GLES20.glUseProgram(scene.lines.program);

                // Enable the position attribute
                GLES20.glEnableVertexAttribArray(scene.lines.positionLocation);

                vertexBuffer.position(0);
                GLES20.glVertexAttribPointer(scene.lines.positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

                GLES20.glUniformMatrix4fv(scene.lines.mvpLocation, 1, false, coords, 0);

                float[] faded = new float[]{fillColor.red, fillColor.green, fillColor.blue, fillColor.alpha};
                GLES20.glUniform4fv(scene.lines. colorLocation, 1, faded, 0);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount);

                GLES20.glDisableVertexAttribArray(scene.lines.positionLocation);

            } else if (fillMesh != null) {
                fillMesh.draw(scene, coords, fillColor);
            }
        }

        // --- 2. Stroke pass ---
        if (!noOutline && width > 0 && strokeMesh != null) {
            // noOutline or a non-positive width hides the stroke but not the fill.
            strokeMesh.draw(scene, coords);
        }

        // The stroke mesh replaced by this draw's rebuild is freed only after the new one has
        // drawn.
        if (toRelease != null) {
            toRelease.release();
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        // Only the stroke mesh is freed and nulled, which makes the next draw rebuild both the
        // stroke and the fill data.
        if (strokeMesh != null) {
            strokeMesh.release();
            strokeMesh = null;
        }
    }
}
