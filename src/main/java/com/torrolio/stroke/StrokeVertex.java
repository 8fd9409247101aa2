/*
 * A stroke corner: a fresh Point at (x, y) plus the given u and v values.
 */
package com.torrolio.stroke;

import com.torrolio.core.graphics.Point;

public class StrokeVertex
{
  public Point point;
  public float u, v;

  public StrokeVertex(float x, float y, float u, float v)
  {
    point = new Point();
    point.x = x;
    point.y = y;

    this.u = u;
    this.v = v;
  }
}
