/*
 * Turns a polyline into an indexed triangle mesh in which each vertex is six floats: x, y, red,
 * green, blue and alpha. The stroke methods walk consecutive point pairs and build a StrokeOutline
 * for each pair. All but strokeSimple add a start cap and opening quad for the first usable pair,
 * shape each join with a StrokeBuilder, and finish with the last segment's end quad and end cap.
 * addPoint hands out vertex ids in append order and addTriangle reads them back, so a point has to
 * be appended before any triangle names it. strokeClosed walks the points in reverse and splits
 * its triangles into two index lists; strokeSimple builds neither caps nor join fans.
 */
package com.torrolio.stroke;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Point;
import com.torrolio.path.MeshData;
import com.torrolio.path.VertexData;

import java.util.ArrayList;
import java.util.List;

public class StrokeMesher
{
  /**
   * Uses one uniform half width for every segment and join and reads no per-point widths. An empty
   * list throws at get(0), and a single point leaves the loop unrun and returns empty vertex and
   * index arrays.
   */
  public static VertexData strokeMiter(List<Point> pointList, float width, Color color)
  {
    // A null color falls back to Color.TRANSPARENT, so the packing loop can read its channels.
    color = color == null ? Color.TRANSPARENT : color;

    float halfWidth = width / 2.0f;

    List<Point> vertexList = new ArrayList<>();
    List<Short> indexList = new ArrayList<>();

    StrokeOutline prevStroke = null;
    StrokeOutline stroke = null;

    int pointCount = pointList.size();
    Point prevPoint = pointList.get(0);

    // The feather width is a third of width, e.g. 6 for width 18, and every join receives it.
    float featherWidth = width / 3.0f;

    Quad prevQuad = null;
    // Running vertex count. Before each append it equals vertexList.size(), so the ids handed out are
    // consecutive.
    int pointId = 0;

    for(int i=1; i<pointCount; i++)
    {
      Point point = pointList.get(i);

      stroke = new StrokeOutline();

      // A pair that fails to build is dropped: prevPoint stays put, so the next point is measured
      // from the same start. stroke reverts to prevStroke, so the check after the loop sees only
      // built segments.
      if(!stroke.buildFeatheredWidthSegment(prevPoint, point, halfWidth, halfWidth))
      {
        stroke = prevStroke;
        point = prevPoint;

        continue;
      }

      // prevStroke is still null only for the first pair that built, which gets the start cap and
      // opens the strip with its start quad.
      if(prevStroke == null)
      {
        stroke.buildStartFeatherCap();
        pointId += appendPoints(vertexList, pointId, stroke.getStartCap());

        addCapIndices(indexList, stroke.getStartCap());

        prevQuad = stroke.startQuad;

        pointId += appendQuad(vertexList, pointId, prevQuad);
      }
      else
      {
        // The join is shaped from the previous and current outlines, and exactly one of the three
        // branches below consumes it.
        StrokeBuilder joiner = new StrokeBuilder();
        joiner.buildJoin(prevStroke, stroke, halfWidth, featherWidth);

        if(joiner.degenerate)
        {
          // Degenerate join: a single cross-section bridges the two segments, with no fan.
          pointId += appendQuad(vertexList, pointId, joiner.current);

          addQuadIndices(indexList, prevQuad, joiner.current);

          prevQuad = joiner.current;
        }
        else if(joiner.clipped)
        {
          // Clipped join: the previous segment is closed with its own end quad and the join points
          // are fanned around innerPoint. The new segment then restarts from its start quad, which
          // the next bridge attaches to.
          pointId += appendQuad(vertexList, pointId, prevStroke.endQuad);

          addQuadIndices(indexList, prevQuad, prevStroke.endQuad);

          pointId += appendPoints(vertexList, pointId, joiner.points);
          pointId += addPoint(vertexList, pointId, joiner.outerPoint);
          pointId += addPoint(vertexList, pointId, joiner.innerPoint);

          addFanIndices(indexList, joiner.innerPoint, joiner.points);

          pointId += appendQuad(vertexList, pointId, stroke.startQuad);

          prevQuad = stroke.startQuad;
        }
        else
        {
          // Regular join: the strip runs into leftEdge and continues from rightEdge.
          // addQuadIndices reads the ids stamped by addPoint, so the corners of both edges must be
          // among points appended here or earlier.
          pointId += appendPoints(vertexList, pointId, joiner.points);
          pointId += addPoint(vertexList, pointId, joiner.outerPoint);
          pointId += addPoint(vertexList, pointId, joiner.innerPoint);

          addQuadIndices(indexList, prevQuad, joiner.leftEdge);

          addFanIndices(indexList, joiner.innerPoint, joiner.points);

          prevQuad = joiner.rightEdge;
        }

        prevStroke = stroke;
      }

      // prevPoint advances only after a pair has built, and it becomes the vertex shared by the
      // next join.
      prevStroke = stroke;
      prevPoint = point;
    }

    // stroke is non-null once any pair has built, and prevStroke then equals it. Its end quad
    // closes the strip before the end cap is built and appended.
    if(stroke != null)
    {
      pointId += appendQuad(vertexList, pointId, prevStroke.endQuad);

      addQuadIndices(indexList, prevQuad, prevStroke.endQuad);

      prevStroke.buildEndFeatherCap();
      pointId += appendPoints(vertexList, pointId, prevStroke.getEndCap());

      addCapIndices(indexList, prevStroke.getEndCap());
    }

    /*
     * Prepare Output
     */

    VertexData result = new VertexData();

    // Vertex i occupies floats 6i to 6i+5, so vertex 3 fills entries 18 to 23 with x, y, r, g, b,
    // a.
    int vertexCount = vertexList.size();

    result.vertices = new float[vertexCount * 6];
    result.vertexCount = vertexCount;

    for(int i = 0; i < vertexCount; i++)
    {
      int offset = i * 6;
      result.vertices[offset]   = vertexList.get(i).x;
      result.vertices[offset+1] = vertexList.get(i).y;
      result.vertices[offset+2] = color.red;
      result.vertices[offset+3] = color.green;
      result.vertices[offset+4] = color.blue;

      // Feather vertices get alpha 0 and body vertices get color.alpha, so alpha interpolates down
      // to zero across each feather strip.
      if(vertexList.get(i).isFeather)
        result.vertices[offset+5] = 0.0f;
      else
        result.vertices[offset+5] = color.alpha;
    }

    int indCount = indexList.size();

    result.indices = new short[indCount];
    result.indexCount = indCount;

    for(int i=0; i<indCount; i++)
      result.indices[i] = indexList.get(i).shortValue();

    return result;
  }

  /**
   * Runs the same pipeline as strokeMiter but with per-point widths. Each segment is built from
   * half of its two endpoint widths, and each join takes half and a third of the shared point's
   * width.
   */
  public static VertexData strokeBevel(List<Point> pointList, float width, Color color)
  {
    color = color == null ? Color.TRANSPARENT : color;

    float halfWidth = width / 2.0f;

    List<Point> vertexList = new ArrayList<>();
    List<Short> indexList = new ArrayList<>();

    StrokeOutline prevStroke = null;
    StrokeOutline stroke = null;

    int pointCount = pointList.size();
    Point prevPoint = pointList.get(0);

    float featherWidth = width / 4.0f;

    Quad prevQuad = null;

    int pointId = 0;
    for(int i=1; i<pointCount; i++)
    {
      Point point = pointList.get(i);

      stroke = new StrokeOutline();

      // The half widths can differ at the two ends: widths 4 and 8 give 2 at prevPoint and 4 at
      // point.
      if(!stroke.buildFeatheredWidthSegment(prevPoint, point, prevPoint.width / 2.0f, point.width / 2.0f))
      {
        stroke = prevStroke;
        point = prevPoint;

        continue;
      }

      if(prevStroke == null)
      {
        stroke.buildStartFeatherCap();
        pointId += appendPoints(vertexList, pointId, stroke.getStartCap());

        addCapIndices(indexList, stroke.getStartCap());

        prevQuad = stroke.startQuad;

        pointId += appendQuad(vertexList, pointId, prevQuad);
      }
      else
      {
        StrokeBuilder joiner = new StrokeBuilder();
        // prevPoint here is the vertex shared by prevStroke and stroke, so its width sets the size
        // of the join.
        joiner.buildJoin(prevStroke, stroke, prevPoint.width / 2.0f, prevPoint.width / 3.0f);

        if(joiner.degenerate)
        {
          pointId += appendQuad(vertexList, pointId, joiner.current);

          addQuadIndices(indexList, prevQuad, joiner.current);

          prevQuad = joiner.current;
        }
        else if(joiner.clipped)
        {
          pointId += appendQuad(vertexList, pointId, prevStroke.endQuad);

          addQuadIndices(indexList, prevQuad, prevStroke.endQuad);

          pointId += appendPoints(vertexList, pointId, joiner.points);
          pointId += addPoint(vertexList, pointId, joiner.outerPoint);
          pointId += addPoint(vertexList, pointId, joiner.innerPoint);

          addFanIndices(indexList, joiner.innerPoint, joiner.points);

          pointId += appendQuad(vertexList, pointId, stroke.startQuad);

          prevQuad = stroke.startQuad;
        }
        else
        {
          pointId += appendPoints(vertexList, pointId, joiner.points);
          pointId += addPoint(vertexList, pointId, joiner.outerPoint);
          pointId += addPoint(vertexList, pointId, joiner.innerPoint);

          addQuadIndices(indexList, prevQuad, joiner.leftEdge);

          addFanIndices(indexList, joiner.innerPoint, joiner.points);

          prevQuad = joiner.rightEdge;
        }

        prevStroke = stroke;
      }

      prevStroke = stroke;
      prevPoint = point;
    }

    if(stroke != null)
    {
      pointId += appendQuad(vertexList, pointId, prevStroke.endQuad);

      addQuadIndices(indexList, prevQuad, prevStroke.endQuad);

      prevStroke.buildEndFeatherCap();
      pointId += appendPoints(vertexList, pointId, prevStroke.getEndCap());

      addCapIndices(indexList, prevStroke.getEndCap());
    }

    /*
     * Prepare Output
     */

    VertexData result = new VertexData();

    int vertexCount = vertexList.size();

    result.vertices = new float[vertexCount * 6];
    result.vertexCount = vertexCount;

    for(int i = 0; i < vertexCount; i++)
    {
      int offset = i * 6;

      result.vertices[offset]   = vertexList.get(i).x;
      result.vertices[offset+1] = vertexList.get(i).y;
      result.vertices[offset+2] = color.red;
      result.vertices[offset+3] = color.green;
      result.vertices[offset+4] = color.blue;

      if(vertexList.get(i).isFeather)
        result.vertices[offset+5] = 0.0f;
      else
        result.vertices[offset+5] = color.alpha;
    }

    int indCount = indexList.size();

    result.indices = new short[indCount];
    result.indexCount = indCount;

    for(int i=0; i<indCount; i++)
      result.indices[i] = indexList.get(i).shortValue();

    return result;
  }

  /**
   * Works like strokeBevel, but segments come from buildWidthSegment rather than
   * buildFeatheredWidthSegment, while the caps still use the feather cap builders.
   */
  public static VertexData strokeRound(List<Point> pointList, float width, Color color)
  {
    color = color == null ? Color.TRANSPARENT : color;

    float halfWidth = width / 2.0f;

    List<Point> vertexList = new ArrayList<>();
    List<Short> indexList = new ArrayList<>();

    StrokeOutline prevStroke = null;
    StrokeOutline stroke = null;

    int pointCount = pointList.size();
    Point prevPoint = pointList.get(0);

    float featherWidth = width / 4.0f;

    Quad prevQuad = null;

    int pointId = 0;
    for(int i=1; i<pointCount; i++)
    {
      Point point = pointList.get(i);

      stroke = new StrokeOutline();

      if(!stroke.buildWidthSegment(prevPoint, point, prevPoint.width / 2.0f, point.width / 2.0f))
      {
        stroke = prevStroke;
        point = prevPoint;

        continue;
      }

      if(prevStroke == null)
      {
        stroke.buildStartFeatherCap();
        pointId += appendPoints(vertexList, pointId, stroke.getStartCap());

        addCapIndices(indexList, stroke.getStartCap());

        prevQuad = stroke.startQuad;

        pointId += appendQuad(vertexList, pointId, prevQuad);
      }
      else
      {
        StrokeBuilder joiner = new StrokeBuilder();
        joiner.buildJoin(prevStroke, stroke, prevPoint.width / 2.0f, prevPoint.width / 3.0f);

        if(joiner.degenerate)
        {
          pointId += appendQuad(vertexList, pointId, joiner.current);

          addQuadIndices(indexList, prevQuad, joiner.current);

          prevQuad = joiner.current;

        }
        else if(joiner.clipped)
        {
          pointId += appendQuad(vertexList, pointId, prevStroke.endQuad);

          addQuadIndices(indexList, prevQuad, prevStroke.endQuad);

          pointId += appendPoints(vertexList, pointId, joiner.points);
          pointId += addPoint(vertexList, pointId, joiner.outerPoint);
          pointId += addPoint(vertexList, pointId, joiner.innerPoint);

          addFanIndices(indexList, joiner.innerPoint, joiner.points);

          pointId += appendQuad(vertexList, pointId, stroke.startQuad);

          prevQuad = stroke.startQuad;
        }
        else
        {
          pointId += appendPoints(vertexList, pointId, joiner.points);
          pointId += addPoint(vertexList, pointId, joiner.outerPoint);
          pointId += addPoint(vertexList, pointId, joiner.innerPoint);

          addQuadIndices(indexList, prevQuad, joiner.leftEdge);

          addFanIndices(indexList, joiner.innerPoint, joiner.points);

          prevQuad = joiner.rightEdge;
        }

        prevStroke = stroke;
      }

      prevStroke = stroke;
      prevPoint = point;
    }

    if(stroke != null)
    {
      pointId += appendQuad(vertexList, pointId, prevStroke.endQuad);

      addQuadIndices(indexList, prevQuad, prevStroke.endQuad);

      prevStroke.buildEndFeatherCap();
      pointId += appendPoints(vertexList, pointId, prevStroke.getEndCap());

      addCapIndices(indexList, prevStroke.getEndCap());
    }

    /*
     * Prepare Output
     */

    VertexData result = new VertexData();

    int vertexCount = vertexList.size();

    result.vertices = new float[vertexCount * 6];
    result.vertexCount = vertexCount;

    for(int i = 0; i < vertexCount; i++)
    {
      int offset = i * 6;

      result.vertices[offset]   = vertexList.get(i).x;
      result.vertices[offset+1] = vertexList.get(i).y;
      result.vertices[offset+2] = color.red;
      result.vertices[offset+3] = color.green;
      result.vertices[offset+4] = color.blue;

      if(vertexList.get(i).isFeather)
        result.vertices[offset+5] = 0.0f;
      else
        result.vertices[offset+5] = color.alpha;
    }

    int indCount = indexList.size();

    result.indices = new short[indCount];
    result.indexCount = indCount;

    for(int i=0; i<indCount; i++)
      result.indices[i] = indexList.get(i).shortValue();

    return result;
  }

  /**
   * Returns MeshData with a second index list. The fan triangles and middle strips go to indices,
   * and the outer strips go to edgeIndices. Alpha also scales with each vertex's width.
   */
  public static MeshData strokeClosed(List<Point> pointList, float width, Color color)
  {
    color = color == null ? Color.TRANSPARENT : color;

    float halfWidth = width / 2.0f;

    List<Point> vertexList = new ArrayList<>();
    List<Short> indexList = new ArrayList<>();
    List<Short> edgeIndexList = new ArrayList<>();

    StrokeOutline prevStroke = null;
    StrokeOutline stroke = null;

    int pointCount = pointList.size();
    // The walk starts at the last point, so the first segment runs from point n-1 to point n-2 and
    // the start cap sits at the last point. An empty list makes get(-1) throw.
    Point prevPoint = pointList.get(pointCount - 1);

    float featherWidth = width / 4.0f;

    Quad prevQuad = null;
    int pointId = 0;

    // i counts down to 0, so each pass builds the segment from the last kept point toward
    // pointList[i].
    for(int i=pointCount-2; i>-1; i--)
    {
      Point point = pointList.get(i);

      stroke = new StrokeOutline();

      if(!stroke.buildFeatheredWidthSegment(prevPoint, point, prevPoint.width / 2.0f, point.width / 2.0f))
      {
        stroke = prevStroke;
        point = prevPoint;

        continue;
      }

      if(prevStroke == null)
      {
        stroke.buildStartFeatherCap();
        pointId += appendPoints(vertexList, pointId, stroke.getStartCap());

        // The split helpers send fan and middle-strip triangles to indexList and outer-strip
        // triangles to edgeIndexList.
        addCapIndicesSplit(indexList, edgeIndexList, stroke.getStartCap());

        prevQuad = stroke.startQuad;

        pointId += appendQuad(vertexList, pointId, prevQuad);
      }
      else
      {
        StrokeBuilder joiner = new StrokeBuilder();
        joiner.buildJoin(prevStroke, stroke, prevPoint.width / 2.0f, prevPoint.width / 3.0f);

        if(joiner.degenerate)
        {
          pointId += appendQuad(vertexList, pointId, joiner.current);

          addQuadIndicesSplit(indexList, edgeIndexList, prevQuad, joiner.current);

          prevQuad = joiner.current;
        }
        else if(joiner.clipped)
        {
          pointId += appendQuad(vertexList, pointId, prevStroke.endQuad);

          addQuadIndicesSplit(indexList, edgeIndexList, prevQuad, prevStroke.endQuad);

          pointId += appendPoints(vertexList, pointId, joiner.points);
          pointId += addPoint(vertexList, pointId, joiner.outerPoint);
          pointId += addPoint(vertexList, pointId, joiner.innerPoint);

          addFanIndicesSplit(indexList, edgeIndexList, joiner.innerPoint, joiner.points);

          pointId += appendQuad(vertexList, pointId, stroke.startQuad);

          prevQuad = stroke.startQuad;
        }
        else
        {
          pointId += appendPoints(vertexList, pointId, joiner.points);
          pointId += addPoint(vertexList, pointId, joiner.outerPoint);
          pointId += addPoint(vertexList, pointId, joiner.innerPoint);

          addQuadIndicesSplit(indexList, edgeIndexList, prevQuad, joiner.leftEdge);

          addFanIndicesSplit(indexList, edgeIndexList, joiner.innerPoint, joiner.points);

          prevQuad = joiner.rightEdge;
        }

        prevStroke = stroke;
      }

      prevStroke = stroke;
      prevPoint = point;
    }

    if(stroke != null)
    {
      pointId += appendQuad(vertexList, pointId, prevStroke.endQuad);

      addQuadIndicesSplit(indexList, edgeIndexList, prevQuad, prevStroke.endQuad);

      prevStroke.buildEndFeatherCap();
      pointId += appendPoints(vertexList, pointId, prevStroke.getEndCap());

      addCapIndicesSplit(indexList, edgeIndexList, prevStroke.getEndCap());
    }

    /*
     * Prepare Output
     */

    MeshData result = new MeshData();

    int vertexCount = vertexList.size();

    result.vertices = new float[vertexCount * 6];
    result.vertexCount = vertexCount;

    for(int i = 0; i < vertexCount; i++)
    {
      int offset = i * 6;
      result.vertices[offset]   = vertexList.get(i).x;
      result.vertices[offset+1] = vertexList.get(i).y;
      result.vertices[offset+2] = color.red;
      result.vertices[offset+3] = color.green;
      result.vertices[offset+4] = color.blue;

      // Body alpha scales with the vertex width relative to width, capped at 1. With alpha 1 and a
      // stroke width of 8, vertex width 4 gives 0.5, and width 16 gives 2, clamped to 1.
      if(vertexList.get(i).isFeather)
        result.vertices[offset+5] = 0.0f;
      else
        result.vertices[offset+5] = Math.min(1.0f, vertexList.get(i).width * color.alpha / width);
    }

    int indCount = indexList.size();

    result.indices = new short[indCount];
    result.indexCount = indCount;

    for(int i=0; i<indCount; i++)
      result.indices[i] = indexList.get(i).shortValue();

    // Edge indices are packed the same way into their own array, and edgeCount holds their number.
    int edgeCount = edgeIndexList.size();

    result.edgeIndices = new short[edgeCount];
    result.edgeCount = edgeCount;

    for(int i = 0; i < edgeCount; i++)
      result.edgeIndices[i] = edgeIndexList.get(i);

    return result;
  }

  /**
   * Builds a strip without caps. Segments come from buildFeatherSegment with a uniform halfWidth,
   * and each join is reduced to one cross-section from snapshot, bridged to the previous
   * cross-section by six triangles.
   */
  public static VertexData strokeSimple(List<Point> pointList, float width, Color color)
  {
    color = color == null ? Color.TRANSPARENT : color;

    float halfWidth = width / 2.0f;

    List<Point> vertexList = new ArrayList<>();
    List<Short> indexList = new ArrayList<>();

    StrokeOutline prevStroke = null;
    StrokeOutline stroke = null;

    int pointCount = pointList.size();
    Point prevPoint = pointList.get(0);

    float featherWidth = width / 4.0f;

    Quad prevQuad = null;

    int pointId = 0;
    for(int i=1; i<pointCount; i++)
    {
      Point point = pointList.get(i);

      stroke = new StrokeOutline();

      if(!stroke.buildFeatherSegment(prevPoint, point, halfWidth, halfWidth))
      {
        stroke = prevStroke;
        point = prevPoint;

        continue;
      }

      // With no start cap, the first segment only opens the strip with its start quad.
      if(prevStroke == null)
      {
        prevQuad = stroke.startQuad;

        pointId += appendQuad(vertexList, pointId, prevQuad);
      }
      else
      {
        StrokeBuilder joiner = new StrokeBuilder();
        joiner.snapshot(prevStroke, stroke, prevPoint.width / 2.0f, prevPoint.width / 3.0f);

        pointId += appendQuad(vertexList, pointId, joiner.current);

        addQuadIndices(indexList, prevQuad, joiner.current);

        prevQuad = joiner.current;

        prevStroke = stroke;
      }

      prevStroke = stroke;
      prevPoint = point;
    }

    // Closing needs only the last end quad; no end cap is built.
    if(stroke != null)
    {
      pointId += appendQuad(vertexList, pointId, prevStroke.endQuad);

      addQuadIndices(indexList, prevQuad, prevStroke.endQuad);
    }

    /*
     * Prepare Output
     */

    VertexData result = new VertexData();

    int vertexCount = vertexList.size();

    result.vertices = new float[vertexCount * 6];
    result.vertexCount = vertexCount;

    for(int i = 0; i < vertexCount; i++)
    {
      int offset = i * 6;

      result.vertices[offset]   = vertexList.get(i).x;
      result.vertices[offset+1] = vertexList.get(i).y;
      result.vertices[offset+2] = color.red;
      result.vertices[offset+3] = color.green;
      result.vertices[offset+4] = color.blue;

      if(vertexList.get(i).isFeather)
        result.vertices[offset+5] = 0.0f;
      else
        result.vertices[offset+5] = color.alpha;
    }

    int indCount = indexList.size();

    result.indices = new short[indCount];
    result.indexCount = indCount;

    for(int i=0; i<indCount; i++)
      result.indices[i] = indexList.get(i).shortValue();

    return result;
  }

  /**
   * Appends the points in order with consecutive ids starting at offset, and returns how many were
   * added so callers can advance their running id. An empty list adds nothing and returns 0.
   */
  public static int appendPoints(List<Point> pointList, int offset, List<Point> points)
  {
    int i = 0;

    for(Point point : points)
    {
      offset += addPoint(pointList, offset, point);
      ++i;
    }

    return i;
  }

  /**
   * Appends the corners in the order A, B, C, D, so corner A gets id offset and D gets offset+3.
   * Always returns 4.
   */
  public static int appendQuad(List<Point> pointList, int offset, Quad quad)
  {
    offset += addPoint(pointList, offset, quad.cornerA);
    offset += addPoint(pointList, offset, quad.cornerB);
    offset += addPoint(pointList, offset, quad.cornerC);
    offset += addPoint(pointList, offset, quad.cornerD);

    return 4;
  }

  /**
   * Stamps the point with its future list index before adding it. A Point appended twice keeps
   * only its later id, so triangles built afterwards refer to the later copy.
   */
  public static int addPoint(List<Point> pointList, int offset, Point point)
  {
    point.setId(offset);
    pointList.add(point); return 1;
  }

  /**
   * Bridges two four-corner cross-sections with three two-triangle strips, A–B, B–C and C–D,
   * giving six triangles and 18 indices. Both quads must already be appended.
   */
  public static void addQuadIndices(List<Short> indexList, Quad quadA, Quad quadB)
  {
    addTriangle(indexList, quadA.cornerB, quadA.cornerA, quadB.cornerA);
    addTriangle(indexList, quadA.cornerB, quadB.cornerB, quadB.cornerA);

    addTriangle(indexList, quadA.cornerB, quadA.cornerC, quadB.cornerB);
    addTriangle(indexList, quadA.cornerC, quadB.cornerB, quadB.cornerC);

    addTriangle(indexList, quadA.cornerC, quadA.cornerD, quadB.cornerD);
    addTriangle(indexList, quadA.cornerC, quadB.cornerC, quadB.cornerD);
  }

  /**
   * Builds the same six triangles, sending the middle B–C strip to indexA and the outer A–B and
   * C–D strips to indexB.
   */
  public static void addQuadIndicesSplit(List<Short> indexA, List<Short> indexB, Quad quadA, Quad quadB)
  {
    addTriangle(indexB, quadA.cornerB, quadA.cornerA, quadB.cornerA);
    addTriangle(indexB, quadA.cornerB, quadB.cornerB, quadB.cornerA);

    addTriangle(indexA, quadA.cornerB, quadA.cornerC, quadB.cornerB);
    addTriangle(indexA, quadA.cornerC, quadB.cornerB, quadB.cornerC);

    addTriangle(indexB, quadA.cornerC, quadA.cornerD, quadB.cornerD);
    addTriangle(indexB, quadA.cornerC, quadB.cornerC, quadB.cornerD);
  }

  /**
   * Reads points as pairs (2k, 2k+1). Each step fans origin to two consecutive even entries and
   * adds a two-triangle strip between the two pairs. Six points make three pairs, two steps and
   * six triangles; a trailing odd point is ignored, and fewer than four points add nothing.
   */
  public static void addFanIndices(List<Short> indexList, Point origin, List<Point> points)
  {
    int pointCount = points.size() / 2;
    for(int i=0; i<pointCount-1; i++)
    {
      addTriangle(indexList, origin, points.get(i * 2), points.get(i * 2 + 2));
      addTriangle(indexList, points.get(i * 2), points.get(i * 2 + 2), points.get(i * 2 + 1));
      addTriangle(indexList, points.get(i * 2 + 1), points.get(i * 2 + 2), points.get(i * 2 + 3));
    }
  }

  /**
   * Fan triangles go to indexA and strip triangles go to indexB.
   */
  public static void addFanIndicesSplit(List<Short> indexA, List<Short> indexB, Point origin, List<Point> points)
  {
    int pointCount = points.size() / 2;
    for(int i=0; i<pointCount-1; i++)
    {
      addTriangle(indexA, origin, points.get(i * 2), points.get(i * 2 + 2));
      addTriangle(indexB, points.get(i * 2), points.get(i * 2 + 2), points.get(i * 2 + 1));
      addTriangle(indexB, points.get(i * 2 + 1), points.get(i * 2 + 2), points.get(i * 2 + 3));
    }
  }

  /**
   * Needs at least 32 cap points. Entry 0 is the fan origin over entries 1 to 15, giving 14
   * triangles, and entries 0 to 15 are strip-joined to entries 16 to 31, giving 30 more, 44 in
   * all. A shorter list throws IndexOutOfBoundsException, and the return value is always 0.
   */
  public static int addCapIndices(List<Short> indexList, List<Point> points)
  {
    int pointCount = points.size();

    Point origin = points.get(0);

    for(int i=0; i<14; i++)
      addTriangle(indexList, origin, points.get(i + 1), points.get(i + 2));

    for(int i=0; i<15; i++)
    {
      addTriangle(indexList, points.get(i + 16), points.get(i), points.get(i + 1));
      addTriangle(indexList, points.get(i+1), points.get(i+16), points.get(i+16+1));
    }

    return 0;
  }

  /**
   * Uses the same 32-point layout, with the fan going to indexA and the strip to indexB.
   */
  public static int addCapIndicesSplit(List<Short> indexA, List<Short> indexB, List<Point> points)
  {
    int pointCount = points.size();

    Point origin = points.get(0);

    for(int i=0; i<14; i++)
      addTriangle(indexA, origin, points.get(i + 1), points.get(i + 2));

    for(int i=0; i<15; i++)
    {
      addTriangle(indexB, points.get(i + 16), points.get(i), points.get(i + 1));
      addTriangle(indexB, points.get(i+1), points.get(i+16), points.get(i+16+1));
    }

    return 0;
  }

  /**
   * Appends the three stored ids as shorts. The narrowing cast keeps the low 16 bits, so an id of
   * 32768 becomes -32768. Returns 3.
   */
  public static int addTriangle(List<Short> indexList, Point pointA, Point pointB, Point pointC)
  {
    indexList.add((short)pointA.getId());
    indexList.add((short)pointB.getId());
    indexList.add((short)pointC.getId());

    return 3;
  }
}
