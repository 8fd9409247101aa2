/*
 * Computes the four corners of a join between two consecutive stroke outlines and stores them in
 * quad.
 */
package com.torrolio.stroke;

class JoinUpdater {
    Quad quad = new Quad();
    boolean flipped = false;
    boolean closed = false;

    /**
     * Each corner starts as a copy of from's end corner. That copy is then passed as the output
     * point to intersectSegments, along with the matching corner edge of from (start to end) and
     * of to. All four corners are handled the same way and independently of each other.
     */
    public void update(StrokeOutline from, StrokeOutline to) {
        quad.cornerB = from.endQuad.cornerB.copy();
        quad.cornerA = from.endQuad.cornerA.copy();
        quad.cornerC = from.endQuad.cornerC.copy();
        quad.cornerD = from.endQuad.cornerD.copy();

        StrokeBuilder3.intersectSegments(from.startQuad.cornerB, from.endQuad.cornerB, to.startQuad.cornerB, to.endQuad.cornerB, quad.cornerB);
        StrokeBuilder3.intersectSegments(from.startQuad.cornerA, from.endQuad.cornerA, to.startQuad.cornerA, to.endQuad.cornerA, quad.cornerA);
        StrokeBuilder3.intersectSegments(from.startQuad.cornerC, from.endQuad.cornerC, to.startQuad.cornerC, to.endQuad.cornerC, quad.cornerC);
        StrokeBuilder3.intersectSegments(from.startQuad.cornerD, from.endQuad.cornerD, to.startQuad.cornerD, to.endQuad.cornerD, quad.cornerD);
    }
}
