/*
 * Turns a polyline into a coloured triangle mesh for a stroke, in open, closed or paired-segment
 * (gap) form. buildStroke sizes the arrays through MeshWriter.sizeFor and builds a StrokeOutline
 * for each pair of consecutive points. MeshWriter then appends vertices of six floats each (x, y,
 * r, g, b, a) and the index triples that stitch them together. Index writers run before or between
 * the vertex writers and refer ahead to vertices not yet written, so the call order in buildStroke
 * fixes the layout. intersectSegments and normalize are standalone geometry helpers.
 */
package com.torrolio.stroke;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Point;
import com.torrolio.path.VertexData;

import java.util.ArrayList;

public class StrokeBuilder3 {

    /**
     * Static helpers that fill flat vertex and index arrays at given offsets; each returns how
     * many vertices or indices it wrote, so callers can advance their cursors.
     */
    static class MeshWriter {
        /**
         * Gives the capacity buildStroke allocates. Gap mode reserves 12 vertices and 42 indices
         * per point pair, and an odd last point is ignored. Open mode with n points, when no
         * segment is skipped, needs 2 + 4 vertices at the start, 4 per inner join, and 4 + 2 at
         * the end, so 4n + 4 vertices and 18(n - 1) + 24 indices; n = 3 gives 16 and 60. Closed
         * mode reserves 4n and 18n.
         */
        public static void sizeFor(int pointCount, boolean isClosed, boolean isGap, VertexData vertexData) {
            if (isGap) {
                int segmentCount = pointCount / 2;
                vertexData.vertexCount = segmentCount * 12;
                vertexData.indexCount = segmentCount * 7 * 6;
            } else if (isClosed) {
                vertexData.vertexCount = pointCount * 4;
                vertexData.indexCount = pointCount * 3 * 6;
            } else {
                vertexData.vertexCount = pointCount * 4 + 4;
                vertexData.indexCount = (pointCount - 1) * 3 * 6 + 4 * 6;
            }
        }

        /**
         * Four triangles over the six vertices from vertexOffset: the two segment-start points at
         * +0 and +1 and the start quad written right after them at +2 to +5. Returns the 12
         * indices written.
         */
        public static int writeBevelIndices(short[] indices, int indexOffset, int vertexOffset) {
            indices[indexOffset++] = (short)vertexOffset;
            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(vertexOffset + 3);
            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(vertexOffset + 3);
            indices[indexOffset++] = (short)(vertexOffset + 4);
            indices[indexOffset++] = (short)vertexOffset;
            indices[indexOffset++] = (short)(vertexOffset + 2);
            indices[indexOffset++] = (short)(vertexOffset + 3);
            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(vertexOffset + 4);
            indices[indexOffset++] = (short)(vertexOffset + 5);

            return 12;
        }

        /**
         * Counterpart of the bevel at the stroke end. It reaches back to the end quad at
         * vertexOffset - 4 to - 1 and forward to the two segment-end points written next at +0 and
         * +1.
         */
        public static int writeCapIndices(short[] indices, int indexOffset, int vertexOffset) {
            indices[indexOffset++] = (short)(vertexOffset - 3);
            indices[indexOffset++] = (short)(vertexOffset - 2);
            indices[indexOffset++] = (short)(vertexOffset);
            indices[indexOffset++] = (short)(vertexOffset - 2);
            indices[indexOffset++] = (short)(vertexOffset);
            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(vertexOffset - 4);
            indices[indexOffset++] = (short)(vertexOffset - 3);
            indices[indexOffset++] = (short)(vertexOffset);
            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(vertexOffset - 2);
            indices[indexOffset++] = (short)(vertexOffset - 1);

            return 12;
        }

        /**
         * Bridges the quad at vertexOffset..+3 to the next quad at +4..+7 with two triangles per
         * pair of matching edges, three strips in all. It is written just before the first of
         * those quads, and the second quad must follow.
         */
        public static int writeJoinIndices(short[] indices, int indexOffset, int vertexOffset) {
            indices[indexOffset++] = (short)(vertexOffset);
            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(vertexOffset + 4);
            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(vertexOffset + 4);
            indices[indexOffset++] = (short)(vertexOffset + 5);

            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(vertexOffset + 2);
            indices[indexOffset++] = (short)(vertexOffset + 5);
            indices[indexOffset++] = (short)(vertexOffset + 2);
            indices[indexOffset++] = (short)(vertexOffset + 5);
            indices[indexOffset++] = (short)(vertexOffset + 6);

            indices[indexOffset++] = (short)(vertexOffset + 2);
            indices[indexOffset++] = (short)(vertexOffset + 3);
            indices[indexOffset++] = (short)(vertexOffset + 6);
            indices[indexOffset++] = (short)(vertexOffset + 3);
            indices[indexOffset++] = (short)(vertexOffset + 6);
            indices[indexOffset++] = (short)(vertexOffset + 7);

            return 18;
        }
        /**
         * Like writeJoinIndices, but the second quad is the one at absolute vertices 0 to 3. This
         * stitches the closing quad of a closed stroke back to the first quad written, since no
         * quad follows it.
         */
        public static int writeFanIndices(short[] indices, int indexOffset, int vertexOffset) {
            indices[indexOffset++] = (short)(vertexOffset);
            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(0);
            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(0);
            indices[indexOffset++] = (short)(1);

            indices[indexOffset++] = (short)(vertexOffset + 1);
            indices[indexOffset++] = (short)(vertexOffset + 2);
            indices[indexOffset++] = (short)(1);
            indices[indexOffset++] = (short)(vertexOffset + 2);
            indices[indexOffset++] = (short)(1);
            indices[indexOffset++] = (short)(2);

            indices[indexOffset++] = (short)(vertexOffset + 2);
            indices[indexOffset++] = (short)(vertexOffset + 3);
            indices[indexOffset++] = (short)(2);
            indices[indexOffset++] = (short)(vertexOffset + 3);
            indices[indexOffset++] = (short)(2);
            indices[indexOffset++] = (short)(3);

            return 18;
        }

        /**
         * Writes the outline's two start points as two vertices with the stroke's RGB and alpha 0,
         * so both are fully transparent.
         */
        public static int writeSegment(float[] vertices, int vertexOffset, StrokeOutline outln, Color color) {
            int coordOffset = vertexOffset * 6;
            Color tr = new Color(null, color.red, color.green, color.blue, 0f);
            writePoint(vertices, coordOffset, outln.startUpper, tr);
            writePoint(vertices, coordOffset + 6, outln.startLower, tr);

            return 2;
        }

        public static int writeSegmentEnd(float[] vertices, int vertexOffset, StrokeOutline outln, Color color) {
            int coordOffset = vertexOffset * 6;
            Color tr = new Color(null, color.red, color.green, color.blue, 0f);
            writePoint(vertices, coordOffset, outln.endUpper, tr);
            writePoint(vertices, coordOffset + 6, outln.endLower, tr);

            return 2;
        }

        /**
         * Corners A and D get the alpha-0 copy of the colour and B and C get the full colour, so
         * alpha runs 0, full, full, 0 around the quad.
         */
        public static int writeQuad(float[] vertices, int vertexOffset, Quad q, Color color) {
            Color tr = new Color(null, color.red, color.green, color.blue, 0f);
            int coordOffset = vertexOffset * 6;
            vertices[coordOffset] = q.cornerA.x;
            vertices[coordOffset + 1] = q.cornerA.y;
            writeColor(vertices, coordOffset + 1, tr);
            coordOffset += 6;
            vertices[coordOffset] = q.cornerB.x;
            vertices[coordOffset + 1] = q.cornerB.y;
            writeColor(vertices, coordOffset + 1, color);
            coordOffset += 6;
            vertices[coordOffset] = q.cornerC.x;
            vertices[coordOffset + 1] = q.cornerC.y;
            writeColor(vertices, coordOffset + 1, color);
            coordOffset += 6;
            vertices[coordOffset] = q.cornerD.x;
            vertices[coordOffset + 1] = q.cornerD.y;
            writeColor(vertices, coordOffset + 1, tr);

            return 4;
        }

        /**
         * x and y go at offset and offset + 1. writeColor is passed offset + 1 and adds 1 itself,
         * so r, g, b, a land at offset + 2 to + 5, filling the six-float vertex.
         */
        public static int writePoint(float[] vertices, int offset, Point p, Color color) {
            vertices[offset] = p.x;
            vertices[offset + 1] = p.y;
            writeColor(vertices, offset + 1, color);
            return 1;
        }

        private static void writeColor(float vertices[], int offset, Color color) {
            vertices[offset + 1] = color.red;
            vertices[offset + 2] = color.green;
            vertices[offset + 3] = color.blue;
            vertices[offset + 4] = color.alpha;
        }

    }

    public static VertexData buildStroke(ArrayList<Point> pointList, boolean isGap, float lineWidth, boolean isClosed,
            Color color) {
        // A null colour becomes Palette.TRANSPARENT so the writers can read its channels.
        if (color == null) {
            color = Palette.TRANSPARENT;
        }
        int i;
        float halfStrokeWidth = lineWidth / 2;
        VertexData vertexData = new VertexData();
        MeshWriter.sizeFor(pointList.size(), isClosed, isGap, vertexData);
        // skipCount stays 0, so the loops below start at the first point.
        int skipCount = 0;
        // Both sizes are zero only in gap mode with fewer than two points or in closed mode with
        // no points; then the result is null. Open mode always reserves at least 4 vertices, so an
        // empty open list yields a non-null VertexData whose counts end at 0.
        if (vertexData.vertexCount == 0 && vertexData.indexCount == 0) {
            vertexData = null;
        } else {
            float[] vertices = new float[vertexData.vertexCount * 6];
            short[] indices = new short[vertexData.indexCount];
            int indexOffset = 0;
            int vertexOffset = 0;
            int pointCount = pointList.size();
            if (isGap) {
                for (i = 0; i < pointCount - 1; i++) {
                    if (i % 2 == 0) {
                        StrokeOutline smallOutline = new StrokeOutline();
                        // Pairs are (0,1), (2,3) and so on; a pair whose segment fails to build
                        // writes nothing. From vertex v the order is: bevel indices at v, segment
                        // start at v and v+1, join indices at v+2, start quad at v+2 to v+5, end
                        // quad at v+6 to v+9, cap indices at v+10, and segment end at v+10 and
                        // v+11. That is the 12 vertices and 42 indices sizeFor reserves.
                        if (smallOutline.buildSegment(pointList.get(i), pointList.get(i + 1), halfStrokeWidth)) {
                            smallOutline.buildStartCap();
                            smallOutline.buildEndCap();
                            indexOffset += MeshWriter.writeBevelIndices(indices, indexOffset, vertexOffset);
                            vertexOffset += MeshWriter.writeSegment(vertices, vertexOffset, smallOutline, color);
                            indexOffset += MeshWriter.writeJoinIndices(indices, indexOffset, vertexOffset);
                            vertexOffset += MeshWriter.writeQuad(vertices, vertexOffset, smallOutline.startQuad, color);
                            vertexOffset += MeshWriter.writeQuad(vertices, vertexOffset, smallOutline.endQuad, color);
                            indexOffset += MeshWriter.writeCapIndices(indices, indexOffset, vertexOffset);
                            vertexOffset += MeshWriter.writeSegmentEnd(vertices, vertexOffset, smallOutline, color);
                        }
                    }
                }
            } else if (isClosed) {
                Point lastPt = null;
                // Closed strokes are only built from three or more points.
                if (pointCount > 2) {
                    StrokeOutline firstOutline = null;
                    StrokeOutline prevOutline = null;
                    for (i = skipCount; i < pointCount; i++) {
                        Point thisPoint = pointList.get(i);
                        if (lastPt != null) {
                            StrokeOutline thisOutline = new StrokeOutline();
                            if (thisOutline.buildSegment(lastPt, thisPoint, halfStrokeWidth)) {
                                if (firstOutline == null) {
                                    // The first built segment only records itself; its geometry
                                    // comes from the join quad it forms with the next segment.
                                    firstOutline = prevOutline = thisOutline;
                                } else {
                                    JoinUpdater updater = new JoinUpdater();
                                    updater.update(prevOutline, thisOutline);
                                    // The join indices are written first, so they link this quad
                                    // to whichever quad is written next.
                                    indexOffset += MeshWriter.writeJoinIndices(indices, indexOffset, vertexOffset);
                                    vertexOffset += MeshWriter.writeQuad(vertices, vertexOffset, updater.quad, color);
                                    prevOutline = thisOutline;
                                }
                            } else {
                                // When a segment fails to build, the current point is dropped and
                                // the next segment starts again from lastPt.
                                thisPoint = lastPt;
                            }
                        }
                        lastPt = thisPoint;
                    }
                    if (prevOutline != null && firstOutline != null) {
                        JoinUpdater updater = new JoinUpdater();
                        // Closing join from the last segment back to the first. The previous join
                        // indices already point at this quad, and the fan indices stitch it
                        // forward to vertices 0 to 3.
                        updater.update(prevOutline, firstOutline);
                        indexOffset += MeshWriter.writeFanIndices(indices, indexOffset, vertexOffset);
                        vertexOffset += MeshWriter.writeQuad(vertices, vertexOffset, updater.quad, color);
                    }
                }
            } else {
                Point lastPt = null;
                if (pointCount > 1) {
                    StrokeOutline firstOutline = null;
                    StrokeOutline prevOutline = null;
                    for (i = skipCount; i < pointCount; i++) {
                        Point thisPoint = pointList.get(i);
                        if (lastPt != null) {
                            StrokeOutline thisOutline = new StrokeOutline();
                            if (thisOutline.buildSegment(lastPt, thisPoint, halfStrokeWidth)) {
                                if (firstOutline == null) {
                                    firstOutline = prevOutline = thisOutline;
                                    // The first segment gets a start cap: bevel indices, its two
                                    // start points, then join indices linking the start quad to
                                    // the next quad written.
                                    thisOutline.buildStartCap();
                                    indexOffset += MeshWriter.writeBevelIndices(indices, indexOffset, vertexOffset);
                                    vertexOffset += MeshWriter.writeSegment(vertices, vertexOffset, thisOutline, color);
                                    indexOffset += MeshWriter.writeJoinIndices(indices, indexOffset, vertexOffset);
                                    vertexOffset += MeshWriter.writeQuad(vertices, vertexOffset, thisOutline.startQuad,
                                            color);
                                } else {
                                    JoinUpdater updater = new JoinUpdater();
                                    updater.update(prevOutline, thisOutline);
                                    indexOffset += MeshWriter.writeJoinIndices(indices, indexOffset, vertexOffset);
                                    vertexOffset += MeshWriter.writeQuad(vertices, vertexOffset, updater.quad, color);
                                    prevOutline = thisOutline;
                                }
                            } else {
                                thisPoint = lastPt;
                            }
                        }
                        lastPt = thisPoint;
                    }
                    if (prevOutline != null) {
                        // The end quad lands where the last join indices already point, and the
                        // cap indices then look back at it and forward to the two end points.
                        prevOutline.buildEndCap();
                        vertexOffset += MeshWriter.writeQuad(vertices, vertexOffset, prevOutline.endQuad, color);
                        indexOffset += MeshWriter.writeCapIndices(indices, indexOffset, vertexOffset);
                        vertexOffset += MeshWriter.writeSegmentEnd(vertices, vertexOffset, prevOutline, color);
                    }
                }
            }

            vertexData.vertices = vertices;
            vertexData.indices = indices;
            // The counts are replaced by what was actually written. They can be below the
            // allocated sizes, in closed mode or when segments are skipped, while the arrays keep
            // their allocated length.
            vertexData.vertexCount = vertexOffset;
            vertexData.indexCount = indexOffset;
        }

        return vertexData;
    }

    /**
     * Intersects line p-p2 with line p3-p4. ua_t and ub_t are the numerators of the parameters
     * along each line, and u_b is their shared denominator. Returns 2 when all three are within
     * 0.01 of zero and 0 when only the denominator is; in both cases outPoint is left untouched.
     * Otherwise it sets outPoint and returns 1 if both parameters lie in [0, 1], 3 if only ua is
     * outside, 4 if only ub is outside, and 5 if both are.
     */
    public static int intersectSegments(Point p, Point p2, Point p3, Point p4, Point outPoint) {
        float ua_t = (p4.x - p3.x) * (p.y - p3.y)
                - (p4.y - p3.y) * (p.x - p3.x);
        float ub_t = (p2.x - p.x) * (p.y - p3.y)
                - (p2.y - p.y) * (p.x - p3.x);
        float u_b = (p4.y - p3.y) * (p2.x - p.x)
                - (p4.x - p3.x) * (p2.y - p.y);

        float ua, ub;
        int retVal = 0;

        // The tolerances are absolute, while the numerators and denominator grow with the square
        // of the coordinates, so how strict the tests are depends on scale.
        if (-.01f < ua_t && ua_t < .01f && -.01f < ub_t && ub_t < .01f && -.01f < u_b && u_b < .01f) {
            retVal = 2;
        } else if (-.01f < u_b && u_b < .01f) {
            retVal = 0;
        } else {
            // For p=(0,0), p2=(2,0), p3=(1,-1), p4=(1,1): ua_t = 2, ub_t = 2 and u_b = 4, so ua =
            // ub = 0.5, outPoint = (1,0) and the result is 1.
            ua = ua_t / u_b;
            ub = ub_t / u_b;
            outPoint.x = p.x + ua * (p2.x - p.x);
            outPoint.y = p.y + ua * (p2.y - p.y);

            boolean rangeA = false;
            boolean rangeB = false;

            if (ua < 0 || ua > 1)
                rangeA = true;

            if (ub < 0 || ub > 1)
                rangeB = true;

            if (rangeA && rangeB)
                retVal = 5;
            // intersection point in neither range
            else if (rangeA)
                retVal = 3;
            // intersection point in range 2 but not range 1
            else if (rangeB)
                retVal = 4;
            // intersection point in range 1 but not range 2
            else
                retVal = 1; // intersection point in both ranges
        }
        return retVal;
    }

    /**
     * Scales p in place to unit length and returns true. If its length is 0.05 or less, p is left
     * unchanged and false is returned. For example, (3, 4) has length 5 and becomes (0.6, 0.8).
     */
    public static boolean normalize(Point p) {
        boolean retVal = false;
        float norm = (float) Math.sqrt(p.getX() * p.getX() + p.getY() * p.getY());
        if (norm > .05f) {
            p.setX(p.getX() / norm);
            p.setY(p.getY() / norm);
            retVal = true;
        }
        return retVal;
    }

}
