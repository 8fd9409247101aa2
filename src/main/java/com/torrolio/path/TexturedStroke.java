/*
 * Draws the points as a textured stroke. After Curves.smoothPathVariableWidth,
 * StrokeBuilder2.buildStrokeMesh produces vertex data that is loaded into a StrokeMesh tagged with
 * the texture's id and cached in strokeMesh. The cache is rebuilt only when absent or dirty, and
 * each draw renders it in the path color inside a blending-enabled section; release frees it.
 */
package com.torrolio.path;

import android.opengl.GLES20;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Curves;
import com.torrolio.scene.Scene;
import com.torrolio.stroke.StrokeBuilder2;
import com.torrolio.stroke.StrokeMesh;
import com.torrolio.a.texture.TextureEntry;

import java.util.ArrayList;
import java.util.List;

public class TexturedStroke extends PointPath {

    StrokeMesh strokeMesh;
    TextureEntry texture;

    public TexturedStroke(ArrayList<Point> points, TextureEntry texture) {
        super(points);
        this.texture = texture;
    }

    @Override
    public void draw(Scene scene) {
        List<Point> sp;
        VertexData vd;

        int size = this.points.size();
        StrokeMesh oldMesh = null;
        // Fewer than two points returns before blending is enabled, so GL state is untouched.
        if (size < 2) return;

        if (strokeMesh == null || this.dirty) {
            dirty = false;

            if(this.style == LineStyle.DASHED){

            }

            // Создаем сглаженный путь учитывая переменную ширину
            sp = Curves.smoothPathVariableWidth(this.points, this.width);

            // Используем StrokeBuilder2 для создания меша
            vd = StrokeBuilder2.buildStrokeMesh(sp, this.width, this.color);

            StrokeMesh newMesh;
            // Only the vertex count is checked; a mesh is built even when the index count is zero.
            if (vd != null && vd.vertexCount > 0) {
                newMesh = new StrokeMesh();
                // The texture id is copied now, so a later change to the entry's id shows only
                // after a rebuild.
                newMesh.loadGeometry(vd);

                // Устанавливаем id текстуры из TextureEntry
                newMesh.textureId = texture.id;

                // The previous mesh is released after the swap, so strokeMesh never holds a released
                // mesh.
                oldMesh = strokeMesh;
                strokeMesh = newMesh;
            }
        }

        // Рендеринг с поддержкой прозрачности
        GLES20.glEnable(GLES20.GL_BLEND);
        // Straight, non-premultiplied alpha blending, unlike the premultiplied blend TexturedPath
        // uses.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (strokeMesh != null) {
            strokeMesh.draw(scene, scene.coords, this.color);
        }

        // Освобождаем предыдущий меш
        if (oldMesh != null) oldMesh.release();

        // Выключаем блендинг
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        if(strokeMesh!=null) {
            strokeMesh.release();
            strokeMesh = null;
        }
    }
}
