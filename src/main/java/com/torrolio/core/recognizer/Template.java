/*
 * Holds one template as a public, mutable record: its Kind and Shape, optional corners, a Role,
 * and geometric measures such as origin, extreme points, size, center, length and a curvy flag.
 * Nothing here computes those measures; they keep their zero defaults until other code assigns
 * them.
 */
package com.torrolio.core.recognizer;

import com.torrolio.core.gesture.Corner;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Shape;

import java.util.ArrayList;

/**
 * Separate from the gesture package's Template. Both constructors set the same zero defaults and
 * Role.None. points is never set here, and corners stays null unless the second constructor
 * is used.
 */
public class Template {
  /**
   * Each constructor gives every Point field its own Point(0, 0), so changing one in place never
   * alters another.
   */
  public Point origin;
  public Point minPoint;
  public Point maxPoint;
  public float length;
  public boolean curvy;
  public Role role;
  public float width;
  public float height;
  public Shape shape;
  public Point center;
  public Kind kind;
  public ArrayList<Point> points;
  public ArrayList<Corner> corners;

  public Template(Kind kind, Shape shape) {
    this.origin = new Point(0, 0);
    this.minPoint = new Point(0, 0);
    this.maxPoint = new Point(0, 0);
    this.length = 0.0f;
    this.curvy = false;
    this.role = Role.None;
    this.width = 0.0f;
    this.height = 0.0f;
    this.center = new Point(0, 0);

    this.kind = kind;
    this.shape = shape;
  }

  /**
   * The corners list is stored by reference, so later changes to the caller's list show through
   * this template.
   */
  public Template(Kind kind, Shape shape, ArrayList<Corner> corners) {
    this.origin = new Point(0, 0);
    this.minPoint = new Point(0, 0);
    this.maxPoint = new Point(0, 0);
    this.length = 0.0f;
    this.curvy = false;
    this.role = Role.None;
    this.width = 0.0f;
    this.height = 0.0f;
    this.center = new Point(0, 0);

    this.kind = kind;
    this.shape = shape;
    this.corners = corners;
  }

  public enum Role {
    Vertical,
    Horizonal,
    OpenBracket,
    CloseBracket,
    GoalPost,
    None
  }

  public enum Kind {
    Line,
    Color,
    Shape,
    Arrow,
    SingleElbow,
    DoubleElbow,
    InspectZ,
    Stair
  }
}
