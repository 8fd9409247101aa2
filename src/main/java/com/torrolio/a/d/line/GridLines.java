/*
 * Builds a square grid of line segments once, at construction, and draws it with OpenGL ES 2.0
 * line primitives. The constructor fills points with start and end pairs, horizontal lines first
 * and vertical lines after, and counts the horizontal ones. On first use, draw packs the points
 * into a float buffer and makes one GL_LINES call with the scene's line program and the path's
 * colour and width. setDrawAll chooses whether the vertical lines are drawn too.
 */
package com.torrolio.a.d.line;

import android.opengl.GLES20;

import com.torrolio.path.BasePath;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.scene.Scene;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class GridLines extends BasePath {

    /**
     * Spacing between neighbouring grid lines in scene units; it is read only by the constructor,
     * so changing it later does not move existing grids.
     */
    public static float cellSize = 40;
    public static float margin = 20;

    private FloatBuffer vertexBuffer;
    private LineStyle lineStyle = LineStyle.SOLID;

    private int vertexCount = 0;
    private boolean dirty2 = false;
    private ArrayList<Point> points = new ArrayList<>();
    private int cachedSize = 0;
    /**
     * When false, draw stops after the first lineCount*2 vertices, which are exactly the
     * horizontal lines.
     */
    private boolean drawAll = true;
    private int lineCount=0;
    private int borderCount=0;

    private ArrayList<Float> widths = new ArrayList<>();

    public GridLines(float width, float height, float scale, Color color) {

        this.setColor(color);
        this.setFillColor(color);
        // Starts at -1 so the grid begins one cell before the origin; with height 100, scale 1 and
        // cellSize 40 the bound is 2.5, giving i = -1..2 and horizontal lines at y = -40, 0, 40
        // and 80.
        for (int i = -1; i < ((height * scale) / GridLines.cellSize); i++) {

            this.points.add(new Point(-GridLines.cellSize, i * GridLines.cellSize));
            this.points.add(new Point(width * scale, i * GridLines.cellSize));
            lineCount++;

        }
        // Vertical lines are appended after every horizontal line, which keeps the horizontal
        // lines as a prefix of points that draw can cut off.
        for(int i=-1;i<(width*scale)/GridLines.cellSize;i++){

            this.points.add(new Point(i * GridLines.cellSize, -GridLines.cellSize));
            this.points.add(new Point(i * GridLines.cellSize, height * scale));

        }



    }

    public GridLines setDrawAll(boolean b) {

        this.drawAll = b;

        return this;

    }

    @Override
    public void release() {

    }

    @Override
    public void draw(Scene scene) {


        int total = this.points.size();


        if (total < 2) {
            return;
        }


        // Rebuilds when no buffer exists or the point count changed; since only the constructor
        // adds points, the buffer is built on the first draw and then reused.
        if (this.vertexBuffer == null || this.dirty2 || this.cachedSize != total) {


            ArrayList<Point> points = this.points;

            int count = points.size();
            float[] vertices = new float[count * 2];
            for (int i = 0; i < count; i++) {

                vertices[i * 2] = points.get(i).getX();
                vertices[i * 2 + 1] = points.get(i).getY();


            }


            // Four bytes per float; GL reads vertex data from this client-side buffer, so it must
            // be direct and in the platform's byte order.
            ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
            bb.order(ByteOrder.nativeOrder());

            this.vertexBuffer = bb.asFloatBuffer();
            this.vertexBuffer.put(vertices);
            ((Buffer) this.vertexBuffer).position(0);
            this.dirty2 = false;
            this.cachedSize = total;
            this.vertexCount = count;
        }

        float[] fillColor = new float[]{this.color.red, this.color.green, this.color.blue, this.color.alpha};

        GLES20.glUseProgram(scene.lines.program);

        ((Buffer) this.vertexBuffer).position(0);
        GLES20.glEnableVertexAttribArray(scene.lines.positionLocation);
        // Two tightly packed floats (x, y) per vertex, read from the buffer's current position,
        // which is why the buffer is rewound just before.
        GLES20.glVertexAttribPointer(scene.lines.positionLocation, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);

        GLES20.glUniformMatrix4fv(scene.lines.mvpLocation, 1, false, scene.coords, 0);

        // Source-over alpha blending lets translucent grid colours mix with what is already drawn;
        // blending is switched off again at the end.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);


        float[] lineColor = new float[]{this.getColor().red, this.getColor().green, this.getColor().blue, this.getColor().alpha};

        GLES20.glLineWidth(this.getWidth());
        GLES20.glUniform4fv(scene.lines.colorLocation, 1, lineColor, 0);

        // GL_LINES joins each consecutive pair of vertices, matching the start and end pairs added
        // by the constructor.
        if(this.drawAll)
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, this.vertexCount);
        else
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, this.lineCount * 2);




        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(scene.lines.positionLocation);


    }



}
