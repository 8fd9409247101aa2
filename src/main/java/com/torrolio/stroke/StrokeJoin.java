/*
 * Links two consecutive segments: the second segment's start corners are set from the first
 * segment's end corners, and the join's left and right vertices are then chosen by turn direction.
 */
package com.torrolio.stroke;

public class StrokeJoin
{
  public StrokeVertex left, right;

  public void computeJoin(StrokeSegment segmentA, StrokeSegment segmentB, float halfWidth, float featherWidth)
  {
    segmentB.startRight.point.setPoint(segmentA.endRight.point);
    segmentB.startLeft.point.setPoint(segmentA.endLeft.point);

    left = segmentA.endLeft;
    right = segmentA.endRight;

    // sign of the cross product of both directions gives the turn direction
    boolean rightTurn = segmentB.direction.y * segmentA.direction.x -
      segmentA.direction.y * segmentB.direction.x > 0 ? false : true;

    // A zero cross product, from parallel directions, counts as a right turn.
    if(rightTurn)
    {
      left = segmentA.endLeft;
      this.right = segmentB.startRight;
    }
    else
    {
      left = segmentB.startLeft;
      this.right = segmentA.endRight;
    }
  }
}
