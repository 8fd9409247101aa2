/*
 * Smooths the point list with Curves.smoothPathVariableWidth and turns it into a stroke with
 * StrokeMesher.strokeRound. The result is uploaded into a StencilMesh that is kept in strokeMesh
 * and rebuilt only on the first draw or when dirty is set. Each draw paints that mesh through the
 * stencil path using the color's alpha, and release frees it.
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

public class LinearStroke extends PointPath {

    StencilMesh strokeMesh;

    public LinearStroke(ArrayList<Point> points) {
        super(points);
    }


    @Override
    public void draw(Scene scene) {

        List<Point> sp;
        VertexData vd;

        int size = this.points.size();
        StencilMesh oldMesh = null;
        // A single point or an empty list returns early and keeps any cached mesh.
        if (size < 2) return;

        if (strokeMesh == null || this.dirty) {
            dirty = false;

            if(this.style == LineStyle.DASHED){

            }

            sp = Curves.smoothPathVariableWidth(this.points,this.width);
            vd  = StrokeMesher.strokeRound(sp, this.width, this.color);
            StencilMesh newMesh;
            // Only non-null data with both vertices and indices replaces the mesh.
            if (vd != null && vd.indexCount > 0 && vd.vertexCount > 0) {

                newMesh = new StencilMesh();
                newMesh.upload(vd);
                // The previous mesh is released after the swap, so strokeMesh never holds a released
                // mesh.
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
