/*
 * Adds a point-containment test to a point-based rectangle that accounts for its rotation.
 */
package com.torrolio.core.graphics;

import com.torrolio.core.graphics.geometry.Geometry;

public class Rectangle extends PointShape
{
	public Rectangle()
	{
		
	}
	
	public Rectangle (Rectangle rectangle)
    {
    	super(rectangle);
    }
	
	@Override
    public boolean contains(Point point)
    {
        // The rotation is truncated to an int, so turns smaller than one unit skip this step.
        // Otherwise the point is rotated back about the center, so the test can use the unrotated
        // corners.
        if ((int)(this.rotation) != 0)
        {
            point = Point.rotatePoint(this.center, -(this.rotation), point);
        }
        return Geometry.containsPoint(point, super.getPoints());
    }
}
