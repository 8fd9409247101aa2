/*
 * Renders the points as a spline stroke. Curves.smoothCurve interpolates them with the argument 5
 * and centripetal parameterization, StrokeMesher.strokeMiter meshes the curve, and the result is
 * uploaded into a StencilMesh cached in strokeMesh. The cache is rebuilt only when absent or
 * dirty, drawn stenciled with the color's alpha on every call, and freed by release.
 */
package com.torrolio.path;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Curves;
import com.torrolio.scene.Scene;
import com.torrolio.stroke.StencilMesh;
import com.torrolio.stroke.StrokeMesher;

import java.util.ArrayList;
import java.util.List;

public class SplineStroke extends PointPath {

    StencilMesh strokeMesh;
    public SplineStroke(ArrayList<Point> points) {
        super(points);
    }


    @Override
    public void draw(Scene scene) {

        List<Point> sp;
        VertexData vd;

        int size = this.points.size();
        StencilMesh oldMesh = null;
        // Fewer than two points means no curve, so nothing is built or drawn.
        if (size < 2) return;

        if (strokeMesh == null || this.dirty) {
            dirty = false;

            if(this.style == LineStyle.DASHED){

            }

            sp = Curves.smoothCurve(points,5, Curves.Parameterization.Centripetal,this.width);
            vd  = StrokeMesher.strokeMiter(sp, this.width, this.color);
            StencilMesh newMesh;
            // Empty or null data leaves strokeMesh untouched.
            if (vd != null && vd.indexCount > 0 && vd.vertexCount > 0) {

                newMesh = new StencilMesh();
                newMesh.upload(vd);
                // The old mesh is released only after the swap, so strokeMesh never refers to a
                // released mesh.
                oldMesh = strokeMesh;
                strokeMesh = newMesh;
            }

        }

        if(strokeMesh!=null)
            strokeMesh.drawStenciled(scene, scene.coords, this.color.alpha);

        // Unload previous mesh
        if (oldMesh != null) oldMesh.release();
    }


    @Override
    public void release() {
        if(strokeMesh!=null) {
            strokeMesh.release();
            strokeMesh = null;
        }
    }
}
