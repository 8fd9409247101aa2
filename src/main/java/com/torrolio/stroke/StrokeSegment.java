/*
 * Builds a segment's four corners by pushing both endpoints halfWidth along the unit normal, or
 * returns false without corners when the direction fails to normalize.
 */
package com.torrolio.stroke;

import com.torrolio.core.graphics.Point;

public class StrokeSegment
{
  public StrokeVertex startLeft, startRight, endLeft, endRight;
  public Point direction;

  private Point normal;

  public boolean setSegment(Point start, Point end, float halfWidth)
  {
    direction = new Point(end.x - start.x, end.y - start.y);

    if(!StrokeBuilder3.normalize(direction))
      return false;

    // Direction (1,0) gives normal (0,-1), so start (0,0) with halfWidth 2 yields left corner
    // (0,-2) and right corner (0,2).
    normal = new Point(direction.y, -direction.x);

    float xOffsetWidth = normal.x * halfWidth;
    float yOffsetWidth = normal.y * halfWidth;

    startLeft = new StrokeVertex(start.x + xOffsetWidth, start.y + yOffsetWidth, 0.0f, 1.0f);
    startRight = new StrokeVertex(start.x - xOffsetWidth, start.y - yOffsetWidth, 0.0f, 0.0f);
    endLeft = new StrokeVertex(end.x + xOffsetWidth, end.y + yOffsetWidth, 1.0f, 1.0f);
    endRight = new StrokeVertex(end.x - xOffsetWidth, end.y - yOffsetWidth, 1.0f, 0.0f);

    return true;
  }
}
