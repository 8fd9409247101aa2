package com.torrolio.stroke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Point;
import com.torrolio.path.DrawDefaults;
import com.torrolio.path.VertexData;

import java.util.ArrayList;

import org.junit.Test;

public class StrokeBuilder3Test {

    private static ArrayList<Point> points(float... xy) {
        ArrayList<Point> list = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) list.add(new Point(xy[i], xy[i + 1]));
        return list;
    }

    @Test
    public void meshFollowsThePointsAndTheWidth() {
        // An L of two segments, 4 wide: 2 start points, start quad, one join quad, end quad, 2 end points.
        VertexData mesh = StrokeBuilder3.buildStroke(points(0, 0, 40, 0, 40, 30), false, 4f, false, Color.BLACK);
        assertEquals(16, mesh.vertexCount);
        assertEquals(60, mesh.indexCount);
        for (int i = 0; i < mesh.indexCount; i++) assertTrue(mesh.indices[i] < mesh.vertexCount);

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < mesh.vertexCount; i++) {
            minX = Math.min(minX, mesh.vertices[i * 6]);
            maxX = Math.max(maxX, mesh.vertices[i * 6]);
            minY = Math.min(minY, mesh.vertices[i * 6 + 1]);
            maxY = Math.max(maxY, mesh.vertices[i * 6 + 1]);
        }
        // Sides reach half the width plus half the feather; the ends reach one feather along the line.
        float side = 2f + DrawDefaults.featherWidth / 2f;
        assertEquals(-DrawDefaults.featherWidth, minX, 1e-4);
        assertEquals(-side, minY, 1e-4);
        assertEquals(40 + side, maxX, 1e-4);
        assertEquals(30 + DrawDefaults.featherWidth, maxY, 1e-4);

        // A repeated point makes a zero-length segment, which is skipped.
        VertexData repeated = StrokeBuilder3.buildStroke(points(0, 0, 40, 0, 40, 0, 40, 30), false, 4f, false, Color.BLACK);
        assertEquals(16, repeated.vertexCount);
        assertEquals(60, repeated.indexCount);
    }
}
