/*
 * Classifies how the last two strokes of a sequence meet. detect first rejects too few strokes,
 * strokes under two points, overlong strokes and strokes of very different length. It then
 * branches on the segment-intersection test: a crossing near the middle of both strokes is
 * labelled PLUS or CROSS from their chord orientations, while strokes that do not cross are tested
 * for PARALLEL by angles at their chord midpoints. Each early exit returns the NONE result built
 * first, whose point is null.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.geometry.Geometry.Orientation;
import com.torrolio.core.graphics.shape.Polyline;

public class JunctionDetector {

  /**
   * Only the last two entries of strokes are compared, and the returned Junction is never null.
   */
  public static Junction detect(Polyline[] strokes, float strokeWidth) {
    Junction junction = new Junction(Junction.Kind.NONE, null);
    if (strokes.length < 2) {
      return junction;
    }

    Polyline current = strokes[strokes.length - 1];
    Polyline previous = strokes[strokes.length - 2];
    if (current.getPoints().size() < 2
        || previous.getPoints().size() < 2) {
      return junction;
    }

    Point intersection = new Point(0, 0);
    Point currentFirst = current.getPoints().get(0);
    Point currentLast = current.getPoints().get(current.getPoints().size() - 1);
    Point previousFirst = previous.getPoints().get(0);
    Point previousLast = previous.getPoints().get(previous.getPoints().size() - 1);
    double currentLength = Geometry.getPathLength(current.getPoints());
    double previousLength = Geometry.getPathLength(previous.getPoints());
    // Path lengths, not chords, are compared: 60 against 100 gives 0.6 and passes the range check
    // below, while 30 against 100 gives 0.3 and ends the test.
    double lengthRatio = (double)currentLength / (double)previousLength;
    // A stroke longer than 350 stroke widths ends the test; with a stroke width of 2 that limit is
    // a path length of 700.
    if (currentLength > 100 * 3.5f * strokeWidth || previousLength > 100 * 3.5f * strokeWidth) {
      return junction;
    }
    if (lengthRatio < 0.35 || lengthRatio > 2.1) {
      return junction;
    }

    if (Geometry.intersectSegments(current, previous, intersection)) {
      // Both ratios are straight-line distances over the stroke's chord: ratio1 is measured from
      // the current stroke's start, ratio2 from the previous stroke's end. A crossing 50 along a
      // 100-long chord gives 0.5 and passes the check below; one at 10 gives 0.1 and keeps NONE.
      double ratio1 = (double)Geometry.distance(currentFirst, intersection)  / (double)Geometry.distance(currentFirst, currentLast);
      double ratio2 = (double)Geometry.distance(previousLast, intersection) / (double)Geometry.distance(previousFirst, previousLast);

      if (ratio1 > 0.22 && ratio1 < 0.8 && ratio2 > 0.22 && ratio2 < 0.8) {
        final Orientation currOrientation = Geometry.getOrientation(currentFirst, currentLast);
        final Orientation prevOrientation = Geometry.getOrientation(previousFirst, previousLast);

        // Branches run in order and the first match wins. PLUS needs one stroke exactly Vertical
        // or Horizontal and the other in the opposite direction or one of its Forward or Backward
        // variants. CROSS needs one exactly Forward or Backward and the other its opposite or one
        // of that opposite's Horizontal or Vertical variants. Other pairs, such as two Vertical
        // strokes, stay NONE.
        if (currOrientation.equals(Orientation.Vertical) && (prevOrientation.equals(Orientation.Horizontal) || prevOrientation.equals(Orientation.HorizontalBackward) || prevOrientation.equals(Orientation.HorizontalForward))) {
          junction = new Junction(Junction.Kind.PLUS, intersection);
        } else if (currOrientation.equals(Orientation.Horizontal) && (prevOrientation.equals(Orientation.Vertical) || prevOrientation.equals(Orientation.VerticalBackward) || prevOrientation.equals(Orientation.VerticalForward))) {
          junction = new Junction(Junction.Kind.PLUS, intersection);
        } else if (prevOrientation.equals(Orientation.Vertical) && (currOrientation.equals(Orientation.Horizontal) || currOrientation.equals(Orientation.HorizontalBackward) || currOrientation.equals(Orientation.HorizontalForward))) {
          junction = new Junction(Junction.Kind.PLUS, intersection);
        } else if (prevOrientation.equals(Orientation.Horizontal) && (currOrientation.equals(Orientation.Vertical) || currOrientation.equals(Orientation.VerticalBackward) || currOrientation.equals(Orientation.VerticalForward))) {
          junction = new Junction(Junction.Kind.PLUS, intersection);
        } else if (currOrientation.equals(Orientation.Forward) && (prevOrientation.equals(Orientation.Backward) || prevOrientation.equals(Orientation.HorizontalBackward) || prevOrientation.equals(Orientation.VerticalBackward))) {
          junction = new Junction(Junction.Kind.CROSS, intersection);
        } else if (currOrientation.equals(Orientation.Backward) && (prevOrientation.equals(Orientation.Forward) || prevOrientation.equals(Orientation.VerticalForward) || prevOrientation.equals(Orientation.HorizontalForward))) {
          junction = new Junction(Junction.Kind.CROSS, intersection);
        } else if (prevOrientation.equals(Orientation.Forward) && (currOrientation.equals(Orientation.Backward) || currOrientation.equals(Orientation.HorizontalBackward) || currOrientation.equals(Orientation.VerticalBackward))) {
          junction = new Junction(Junction.Kind.CROSS, intersection);
        } else if (prevOrientation.equals(Orientation.Backward) && (currOrientation.equals(Orientation.Forward) || currOrientation.equals(Orientation.VerticalForward) || currOrientation.equals(Orientation.HorizontalForward))) {
          junction = new Junction(Junction.Kind.CROSS, intersection);
        }
      }
    } else {
      // angleAt is given each stroke's start, its chord midpoint and the other stroke's chord
      // midpoint.
      Point currMid = Geometry.midpoint(currentFirst, currentLast);
      Point prevMid = Geometry.midpoint(previousFirst, previousLast);
      double initialMatch = Geometry.angleAt(currentFirst, currMid, prevMid);
      double conMatch = Geometry.angleAt(previousFirst, prevMid, currMid);
      // Both angles must lie strictly between the same two bounds; a PARALLEL result carries both
      // strokes and a null point.
      if (initialMatch < 2.748893571891069 && initialMatch > 0.39269908169872414 && conMatch < 2.748893571891069 && conMatch > 0.39269908169872414) {
         junction = new Junction(Junction.Kind.PARALLEL, current, previous);
      }
    }
    return junction;
  }
}
