/*
 * Turns a polyline into a textured triangle mesh for a stroke. Points are walked from last to
 * first, each pair with nonzero length becomes a StrokeSegment, and StrokeJoin computes the left
 * and right offset points where consecutive segments meet. Each join emits a quad of four
 * StrokeVertex entries plus six indices, and a closing quad reaches the end offsets of the last
 * valid segment. The vertices are then flattened into VertexData as x, y, u, v floats next to a
 * short index array.
 */
package com.torrolio.stroke;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Point;
import com.torrolio.path.VertexData;

import java.util.ArrayList;
import java.util.List;

public class StrokeBuilder2 {
    /**
     * Precondition: points must be non-empty, since the walk starts at points.get(size - 1). With
     * a single point, or only zero-length steps, no segment is accepted and the mesh has zero
     * vertices and indices.
     */
    public static VertexData buildStrokeMesh(List<Point> points, float strokeWidth, Color color) {
        Color c = color != null ? color : Color.TRANSPARENT;
        float w = strokeWidth / 2;
        int i = points.size();
        Point start = null, end = null;
        StrokeSegment segment = null;
        StrokeSegment prevSegment = null;
        StrokeJoin join = new StrokeJoin();
        int beginIndex = 0;
        ArrayList<StrokeVertex> strip = new ArrayList<>();
        ArrayList<Short> stripIndices = new ArrayList<>();
        int k = 0;

        Point prevPoint = points.get(i - 1);
        Point vertex;
        for (int j = i - 2; j > -1; j--) {
            vertex = points.get(j);
            segment = new StrokeSegment();
            //a segment is valid |p0p1| is not 0
            if (segment.setSegment(prevPoint, vertex, strokeWidth)) {
                if (prevSegment != null) {
                    //begin join code p0, p1 of the current segment is an intersect between
                    join.computeJoin(prevSegment, segment, strokeWidth, strokeWidth);
                    // u counts accepted segments before this one, modulo 1000; e.g. the third
                    // accepted segment gives u = 2, so the quad's edges get texture u values
                    // 2/1002 and 3/1002.
                    float u = beginIndex % 1000;
                    strip.add(new StrokeVertex(start.x, start.y, u / 1002.0f, 0.2f));
                    strip.add(new StrokeVertex(end.x, end.y, u / 1002.0f, 0.8f));
                    start = join.left.point;
                    end = join.right.point;
                    strip.add(new StrokeVertex(start.x, start.y, (1.0f + u) / 1002.0f, 0.2f));
                    strip.add(new StrokeVertex(end.x, end.y, (u + 1.0f) / 1002.0f, 0.8f));
                    k += 4;
                    // Two triangles for the quad
                    stripIndices.add((short) (k - 4));
                    stripIndices.add((short) (k - 3));
                    stripIndices.add((short) (k - 2));
                    stripIndices.add((short) (k - 3));
                    stripIndices.add((short) (k - 2));
                    stripIndices.add((short) (k - 1));
                } else {
                    // The first valid segment emits no geometry; it only seeds start and end with
                    // its starting offsets for the next quad or the closing one.
                    start = segment.startLeft.point;
                    end = segment.startRight.point;
                }

                beginIndex++;
                prevSegment = segment;
                // prevPoint advances only on a valid segment, so a zero-length step is skipped and
                // the next point is measured from the same anchor.
                prevPoint = vertex;
            }
        }
        // Compose final batches and vertices for both strip
        if (prevSegment != null) {
            strip.add(new StrokeVertex(start.x, start.y, 0.8f, 0.2f));
            strip.add(new StrokeVertex(end.x, end.y, 0.8f, 0.8f));
            Point endLeft = prevSegment.endLeft.point;
            Point endRight = prevSegment.endRight.point;
            strip.add(new StrokeVertex(endLeft.x, endLeft.y, 1f, 0.2f));
            strip.add(new StrokeVertex(endRight.x, endRight.y, 1f, 0.8f));
            // k is not advanced by the closing quad, so last equals the vertex count after these
            // four vertices; with one valid segment k is 0 and indices 0 to 3 form the only quad.
            int last = k + 4;
            stripIndices.add((short) (last - 4));
            stripIndices.add((short) (last - 3));
            stripIndices.add((short) (last - 2));
            stripIndices.add((short) (last - 3));
            stripIndices.add((short) (last - 2));
            stripIndices.add((short) (last - 1));
        }


        VertexData meshData = new VertexData();
        int vertexCount = strip.size();
        float vertices[] = new float[vertexCount * 4];
        for (int j = 0; j < vertexCount; j++) {
            vertices[j * 4] = strip.get(j).point.x;
            vertices[j * 4 + 1] = strip.get(j).point.y;
            vertices[j * 4 + 2] = strip.get(j).u;
            vertices[j * 4 + 3] = strip.get(j).v;
        }
        meshData.vertices = vertices;
        meshData.vertexCount = vertexCount;
        int indexCount = stripIndices.size();
        meshData.indices = new short[indexCount];
        meshData.indexCount = indexCount;

        for (int j = 0; j < indexCount; j++) {
            meshData.indices[j] = stripIndices.get(j);
        }


        return meshData;
    }
}
