/*
 * Triangulates a simple polygon, given as packed x,y floats, by ear clipping and returns index
 * triples into its vertex list. earClip keeps the vertex numbers in a shrinking ring called
 * remaining, ordered so the polygon's signed area is negative. It scores each corner's turn in
 * ears, then repeatedly cuts one ear and rescores only the two neighbours of the cut. The ring,
 * scores, triangle buffer and coords are instance state, so one instance must not run two
 * triangulations at once.
 */
package com.torrolio.stroke;

import com.torrolio.path.VertexData;

public class EarClipper {
  short remaining[];
  int ears[];
  int vertexCount = 0;
  int triangleCount = 0;
  short triangles[];
  float coords[];
  private VertexData result = new VertexData();

  public EarClipper() {

  }

  /**
   * Wraps the earClip output in a new VertexData. Here vertexCount is the number of floats, not
   * points, which matches how MeshRenderer.upload sizes and copies its buffer.
   */
  public VertexData triangulate(float polyCoords[]) {
    VertexData vertexData = new VertexData();
    vertexData.vertices = polyCoords;
    vertexData.indices = earClip(polyCoords, 0, polyCoords.length);
    vertexData.indexCount = vertexData.indices.length;
    vertexData.vertexCount = polyCoords.length;
    return vertexData;
  }

  public short[] earClip(float[] coords, int off, int len) {

    result.vertices = coords;

    vertexCount = len / 2;
    this.coords = coords;
    remaining = new short[vertexCount];
    // Vertex numbers are stored as shorts, so ring entries stay exact only up to 32767 vertices.
    // When the area test says the input is not clockwise, the ring is filled back to front so the
    // rest of the code sees one winding.
    if (isClockwise(coords, off, len)) {
      for (short i = 0; i < vertexCount; i++) {
        remaining[i] = i;
      }
    } else {
      for (short i = 0; i < vertexCount; i++) {
        // reverse the winding order
        remaining[i] = (short) (vertexCount - 1 - i);
      }
    }

    ears = new int[vertexCount];
    for (int i = 0, n = vertexCount; i < n; i++) {
      // With the ring in this winding, orientation gives 1 at a convex corner, -1 at a reflex one
      // and 0 where the three points are collinear.
      ears[i] = earScore(i);
    }

    // n vertices always give n - 2 triangles: one per cut while more than three remain, plus the
    // last three. Math.max keeps the array empty when there are fewer than three points, and then
    // neither loop below runs.
    triangles = new short[Math.max(0, vertexCount - 2) * 3];
    triangleCount = 0;

    while (vertexCount > 3) {
      int i = findEar();
      cutEar(i);
      int before = prevIndex(i);
      // After cutEar, the vertex that followed the ear has slid into slot i; if the ear was the
      // last slot, its follower is slot 0. For example, cutting slot 4 of five leaves four, so
      // before is 3 and after is 0.
      int after = i == vertexCount ? 0 : i;
      ears[before] = earScore(before);
      ears[after] = earScore(after);
    }
    if (vertexCount == 3) {
      triangles[triangleCount++] = remaining[0];
      triangles[triangleCount++] = remaining[1];
      triangles[triangleCount++] = remaining[2];
    }
    return triangles;
  }

  private int earScore(int i) {
    int a = remaining[prevIndex(i)] * 2;
    int b = remaining[i] * 2;
    int c = remaining[nextIndex(i)] * 2;
    int score = orientation(coords[a], coords[a + 1], coords[b],
        coords[b + 1], coords[c], coords[c + 1]);
    return score;
  }

  /**
   * Prefers a true ear, then any corner that is not reflex, then slot 0, so every pass cuts
   * something and the loop ends even on degenerate input.
   */
  private int findEar() {
    int i, n;
    // find a single valid ear
    for (i = 0, n = vertexCount; i < n; i++) {
      if (isEar(i)) {
        return i;
      }
    }
    // if we didn't find one, find one that isn't "bad"
    for (i = 0, n = vertexCount; i < n; i++) {
      if (ears[i] != -1) {
        return i;
      }
    }
    // no usable vertex left, so return the first one
    return 0;
  }

  /**
   * A corner is an ear when it is not reflex and no other ring vertex lies inside or on its
   * triangle; convex vertices (score 1) are skipped in that test.
   */
  private boolean isEar(int i) {
    if (ears[i] == -1)
      return false;
    int before = prevIndex(i);
    int after = nextIndex(i);
    int a = remaining[before] * 2;
    int b = remaining[i] * 2;
    int c = remaining[after] * 2;

    float ax = coords[a];
    float ay = coords[a + 1];
    float bx = coords[b];
    float by = coords[b + 1];
    float cx = coords[c];
    float cy = coords[c + 1];

    for (int j = nextIndex(after); j != before; j = nextIndex(j)) {
      if (ears[j] == 1) {
        continue;
      }
      int p = remaining[j] * 2;
      float px = coords[p];
      float py = coords[p + 1];
      // All three signs are non-negative exactly when p lies inside triangle a, b, c or on its
      // edge, for this winding, and that rules the ear out.
      if (orientation(cx, cy, ax, ay, px, py) >= 0
          && orientation(ax, ay, bx, by, px, py) >= 0
          && orientation(bx, by, cx, cy, px, py) >= 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Emits the triangle around slot i, then closes the gap in both ring arrays. Shifting up to the
   * array end rather than vertexCount only moves entries that lie past the live part.
   */
  private void cutEar(int i) {
    triangles[triangleCount++] = remaining[prevIndex(i)];
    triangles[triangleCount++] = remaining[i];
    triangles[triangleCount++] = remaining[nextIndex(i)];
    // shift the following vertices down over this one
    System.arraycopy(remaining, i + 1, remaining, i, remaining.length - 1 - i);
    System.arraycopy(ears, i + 1, ears, i, remaining.length - 1 - i);
    vertexCount--;
  }

  /**
   * Ring neighbours wrap using the current vertexCount, so they follow the ring as it shrinks.
   */
  private int prevIndex(int i) {
    return (i == 0 ? vertexCount : i) - 1;
  }

  private int nextIndex(int i) {
    return (i + 1) % vertexCount;
  }

  /**
   * Shoelace sum of x1*y2 - y1*x2 over each edge, plus the closing edge back to coords[0],
   * coords[1]; a negative total counts as clockwise. For example, (0,0),(0,1),(1,1),(1,0) gives 0
   * - 1 - 1 + 0 = -2. Two or fewer floats give false.
   */
  private static boolean isClockwise(float[] coords, int off, int len) {
    boolean clockwise = false;
    if (len > 2) {
      float area = 0;
      for (int i = off, n = off + len - 3; i < n; i += 2) {
        float x1 = coords[i];
        float y1 = coords[i + 1];
        float x2 = coords[i + 2];
        float y2 = coords[i + 3];
        area += (x1 * y2) - (y1 * x2);
      }
      // wrap around the horn
      float x1 = coords[len - 2];
      float y1 = coords[len - 1];
      float x2 = coords[0];
      float y2 = coords[1];
      area = area + (x1 * y2) - (y1 * x2);
      clockwise = area < 0;
    }
    return clockwise;
  }

  /**
   * Sign of the negated cross product of b - a and c - a, as -1, 0 or 1.
   */
  private static int orientation(float ax, float ay, float bx, float by,
      float cx, float cy) {
    return (int) Math.signum((cy - by) * ax + (ay - cy) * bx + (by - ay)
        * cx);
  }
}
