/*
 * Strokes a quadratic or cubic curve given as three or four points. On the first draw or when
 * dirty, buildPoints samples the curve, solid or dashed according to style. buildStroke turns the
 * samples into an open stroke mesh, which is drawn with the unrotated scene matrix.
 */
package com.torrolio.path;

import android.opengl.GLES20;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.scene.Scene;
import com.torrolio.stroke.BufferedMesh;
import com.torrolio.stroke.CurveSampler;
import com.torrolio.stroke.Geometry;
import com.torrolio.stroke.StrokeBuilder3;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends BasePath {

    private ArrayList<Point> points = new ArrayList<Point>();

    private BufferedMesh mesh;


    public Polyline(List<Point> points) {
        this.points.addAll(points);
    }



    private ArrayList<Point> buildPoints(){

        ArrayList<Point> curvePoints = new ArrayList<Point>();

        // Any style other than SOLID is sampled dashed. With fewer than two points the list stays
        // empty.
        if(points.size() >= 2) {

            // Solid or dashed curve sampling
            curvePoints = (style == LineStyle.SOLID)
                    ? solidStrokePoints(points)
                    : dashedStrokePoints(points);

        }

        return curvePoints;
    }

    /**
     * Four points are sampled as a cubic and three as a quadratic. Any other count gives an empty
     * list, so a two-point line yields no samples. The sample count is the truncated length
     * halved: length 25.8 gives 25 / 2 = 12. Below length 10 the count is the length itself, so
     * 7.6 gives 7 rather than 3. Copies of the points go to the sampler with false and 10.
     */
    public static ArrayList<Point> solidStrokePoints(ArrayList<Point> pathPoints) {

        ArrayList<Point> points = new ArrayList<Point>();

        if(pathPoints.size() == 4) {
            float length = Geometry.pathLength(pathPoints);
            int totalPoints = (int)length / 2;
            if(length < 10) {
                totalPoints = (int) length;
            }
            points = CurveSampler.sampleCubic(pathPoints.get(0).copy(), pathPoints.get(1).copy(), pathPoints.get(2).copy(), pathPoints.get(3).copy(), false, 10, totalPoints);
        }
        else
        if(pathPoints.size() == 3) {
            float length = Geometry.pathLength(pathPoints);
            int totalPoints = (int)(length / 2.0f);
            if(length < 10) {
                totalPoints = (int) length;
            }
            points = CurveSampler.sampleQuadratic(pathPoints.get(0).copy(), pathPoints.get(1).copy(), pathPoints.get(2).copy(), false, 10, totalPoints);
        }

        return points;
    }

    /**
     * Uses the same split by point count as solidStrokePoints, but passes true and 7 and has no
     * short-path floor. A path shorter than 2 asks for 0 samples.
     */
    public static ArrayList<Point> dashedStrokePoints(ArrayList<Point> pathPoints) {

        ArrayList<Point> points = new ArrayList<Point>();

        if (pathPoints.size() == 4) {
            float length = Geometry.pathLength(pathPoints);
            int totalPoints = (int) length / 2;
            points = CurveSampler.sampleCubic(pathPoints.get(0).copy(), pathPoints.get(1).copy(), pathPoints.get(2).copy(), pathPoints.get(3).copy(), true, 7, totalPoints);
        } else
           if(pathPoints.size() == 3) {
            float length = Geometry.pathLength(pathPoints);
            int totalPoints = (int)(length / 2.0f);
            points = CurveSampler.sampleQuadratic(pathPoints.get(0).copy(), pathPoints.get(1).copy(), pathPoints.get(2).copy(), true, 7, totalPoints);
        }

        return points;
    }

    @Override
    public void draw(Scene scene) {

        if(points.size() < 2) return;

        BufferedMesh toRelease = null;

        if(mesh == null || dirty) {
            dirty = false;
            // If the stroke data built from these samples is null or empty, the previous mesh
            // stays and is drawn.
            ArrayList<Point> strokePoints = buildPoints();
            boolean dashed = style == LineStyle.DASHED;

            VertexData data = StrokeBuilder3.buildStroke(strokePoints, dashed, width, false, color);
            if (data != null && data.indexCount > 0 && data.vertexCount > 0) {
                BufferedMesh pending = new BufferedMesh();
                pending.upload(data);
                toRelease = mesh;
                mesh = pending;
            }
        }


        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,  GLES20.GL_ONE_MINUS_SRC_ALPHA);


        if (mesh != null) {
            mesh.draw(scene, scene.coords);
        }

        // The replaced mesh is freed only after the new one has drawn.
        if (toRelease != null) {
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
