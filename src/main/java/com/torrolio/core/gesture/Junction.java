/*
 * Records the outcome of a two-stroke junction test: a kind with either its crossing point or,
 * through the second constructor, the two strokes, leaving the other fields null.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Polyline;

public class Junction {
  public enum Kind {
    PLUS,
    CROSS,
    NONE,
    PARALLEL
  }
  
  public Kind kind;
  public Point point;
  public Polyline first;
  public Polyline second;
  
  public Junction(Kind kind, Point point) {
    this.kind = kind;
    this.point = point;
  }
  
  public Junction(Kind kind, Polyline first, Polyline second) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }
}
