/*
 * Turns a path of M, L, C, Q and Z commands into a filled and stroked shape. On the first draw or
 * when dirty, the commands are flattened into one point list: M and L add their own points, and C
 * and Q add points from Curve.computeDashPoints. That list is ear-clipped into a fill mesh, closed
 * with a copy of its first point and stroked into an outline mesh. Drawing rotates about the
 * drawable's center when needed, fills, then strokes.
 */
package com.torrolio.path;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.PathSegment;
import com.torrolio.core.graphics.shape.PathShape;
import com.torrolio.scene.Scene;
import com.torrolio.stroke.BufferedMesh;
import com.torrolio.stroke.StrokeBuilder3;
import com.torrolio.stroke.MeshRenderer;
import com.torrolio.stroke.EarClipper;

import java.util.ArrayList;
import java.util.List;

public class ShapePath extends BasePath {


    protected  List<PathSegment> commands = new ArrayList<PathSegment>();

    /**
     * Starts true, and only a Z command writes it, again to true, so every shape is filled and
     * stroked as a closed ring.
     */
    private boolean closed = true;

    private float extentX = 0;
    private float extentY = 0;

    private BufferedMesh outlineMesh = null;

    private MeshRenderer fillMesh = null;


    private boolean closedPending = false;

    /**
     * The PathShape's center, used as the rotation pivot.
     */
    private Point pivot;



    public ShapePath(PathShape drawable){
        this.commands.addAll(drawable.getSegments());
        this.pivot = drawable.getCenter();
        this.extentX = drawable.getWidth();
        this.extentY = drawable.getHeight();
    }



    @Override
    public void draw(Scene scene) {

        if(!super.isEnabled()) return;

        BufferedMesh toRelease = null;

        if(outlineMesh == null || dirty) {
            dirty = false;
            ArrayList<Point> flattenedPoints = new ArrayList<Point>();
            Point current = null;

            // Each curve span is the current point followed by the command's points. A Q with
            // control c and end e after current s flattens [s, c, e], and current then moves to e.
            for (PathSegment cmd : this.commands) {
                // M, L, C and Q update current. A C or Q that comes before any M or L adds no
                // points.
                if ((cmd.command.equals(PathShape.PathCommand.C) ||
                        cmd.command.equals(PathShape.PathCommand.Q)) && current != null) {

                    List<Point> span = new ArrayList<Point>();
                    span.add(current); // Start point
                    span.addAll(cmd.points); // Control & End points
                    flattenedPoints.addAll(Curve.computeDashPoints(span));
                    current =  cmd.points.get(cmd.points.size()-1);
                }
                if (cmd.command.equals(PathShape.PathCommand.M)) {
                    current =  cmd.points.get(cmd.points.size()-1);
                    flattenedPoints.addAll(cmd.points);
                }
                if (cmd.command.equals(PathShape.PathCommand.L)) {
                    current =  cmd.points.get(cmd.points.size()-1);
                    flattenedPoints.addAll(cmd.points);
                }
                if (cmd.command.equals(PathShape.PathCommand.Z)) {
                    closed = true;
                }
            }

            int outlineCount = flattenedPoints.size();

            // Fewer than two flattened points builds nothing, and the outline mesh stays null, so
            // the next draw tries again.
            if (outlineCount >= 2) {

                if (closed) {
                    // x and y are interleaved as pairs for the ear clipper.
                    float[] uniquePairs = new float[outlineCount * 2];

                    for (int i = 0; i < outlineCount; i++) {
                        uniquePairs[i * 2] = flattenedPoints.get(i).getX();
                        uniquePairs[i * 2 + 1] = flattenedPoints.get(i).getY();
                    }

                    VertexData data = new EarClipper().triangulate(uniquePairs);

                    MeshRenderer pendingFill = new MeshRenderer();
                    pendingFill.upload(data);
                    fillMesh = pendingFill;
                }

                // The closing copy is appended only after triangulation, so the polygon given to
                // the ear clipper has no repeated first vertex.
                if(closed) {
                    flattenedPoints.add(flattenedPoints.get(0).copy());
                }

                boolean dashed = (style == LineStyle.DASHED);
                VertexData data = StrokeBuilder3.buildStroke(flattenedPoints, dashed, width, closed, color);
                if (data != null && data.indexCount > 0 && data.vertexCount > 0) {
                    BufferedMesh pending = new BufferedMesh();
                    pending.upload(data);

                    // The previous mesh is released after the draw call.
                    toRelease = outlineMesh;
                    outlineMesh = pending;
                }
                closedPending = false;

            }
        }



        float[] coords = scene.coords;

        // Rotations under one whole degree are dropped by the int cast. Larger ones are applied
        // about pivot on a copy of the scene matrix.
        if((int)rotation != 0) {
            coords = new float[16];
            for(int i=0; i<16; i++) {
                coords[i] = scene.coords[i];
            }
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, pivot.x, pivot.y, 0.0f);
            Matrix.rotateM(modelMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(modelMatrix, 0, -pivot.x, -pivot.y, 0.0f);

            // Combine with the existing projection
            Matrix.multiplyMM(coords, 0, scene.coords, 0,  modelMatrix, 0);
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,  GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // --- 1. Fill pass ---
        if (fillMesh != null)
         {
            fillMesh.draw(scene, coords, fillColor);
        }

        // --- 2. Stroke pass ---
        if (outlineMesh != null && width > 0) {

            // The outline goes through drawStenciled with the stroke colour's alpha, after the
            // fill, so it lies on top.
            outlineMesh.drawStenciled(scene, coords, this.color.alpha);
        }

        // The replaced outline mesh is freed only after the new one has drawn.
        if (toRelease != null) {
            toRelease.release();
        }

        GLES20.glDisable(GLES20.GL_BLEND);

    }

    @Override
    public void release() {
        // Both meshes are freed and nulled, so the next draw rebuilds the fill and the outline.
        if (outlineMesh != null) {
            outlineMesh.release();
            outlineMesh = null;
        }
        if (fillMesh != null) {
            fillMesh.release();
            fillMesh = null;
        }
    }
}
