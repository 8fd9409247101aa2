/*
 * Strokes a list of points as an open line. The stroke mesh is built on the first draw and again
 * whenever dirty is set, then drawn with the unrotated scene matrix.
 */
package com.torrolio.path;

import android.opengl.GLES20;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.scene.Scene;
import com.torrolio.stroke.BufferedMesh;
import com.torrolio.stroke.CurveSampler;
import com.torrolio.stroke.StrokeBuilder3;

import java.util.ArrayList;
import java.util.List;

public class PointPath extends BasePath {

    protected ArrayList<Point> points = new ArrayList<Point>();

    protected BufferedMesh mesh = null;

    public PointPath() {}


    public PointPath(List<Point> points) {
        this.points = new ArrayList<Point>(points);
    }


    @Override
    public void draw(Scene scene) {

        // Fewer than two points draws nothing and leaves any existing mesh untouched.
        if(points.size() < 2) return;

        BufferedMesh toRelease = null;

        if(mesh == null || dirty) {

            dirty = false;

            boolean dashed = style == LineStyle.DASHED;

            // Copies of the points are sampled with the dashed flag and 7.0. buildStroke then gets
            // false where the closed shapes pass their closed flag, so the ends are not joined.
            ArrayList<Point> strokePoints = CurveSampler.samplePolyline(Point.clonePoints(points), dashed, 7.0f);

            VertexData data = StrokeBuilder3.buildStroke(strokePoints, dashed, width, false, color);
            // Null or empty stroke data keeps the previous mesh, which is still drawn.
            if (data != null && data.indexCount > 0 && data.vertexCount > 0) {
                BufferedMesh pending = new BufferedMesh();
                pending.upload(data);

                // The previous mesh is released after the draw call.
                toRelease = mesh;
                mesh = pending;
            }
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,  GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if(mesh != null) {
            mesh.draw(scene, scene.coords);
        }

        // The replaced mesh is freed only after the new one has drawn.
        if(toRelease != null) {
            toRelease.release();
        }


        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        if (mesh != null) {
            mesh.release();
            mesh = null;
        }
    }
}
