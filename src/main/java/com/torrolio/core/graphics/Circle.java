/*
 * Models an ellipse as a Shape whose point list is a 64-point outline sampled from a center and
 * two radii. Its bounds are set directly to the center plus or minus each radius. The constructor
 * and setCircle share the same order of steps: store the geometry, rebuild the outline, then set
 * the bounds.
 */
package com.torrolio.core.graphics;

import java.util.ArrayList;

public class Circle extends Shape
{
	private Point circleCenter = null;
	private float radiusX = 0;
	private float radiusY = 0;

	public Circle(Point newCenter, float newRadiusX, float newRadiusY) 
	{
		this.circleCenter = newCenter;
		this.radiusX = newRadiusX;
		this.radiusY = newRadiusY;

		// Must run after the center and radii are assigned, since circlePoints reads them.
		rebuildPoints();

		this.maxX = this.circleCenter.getX() + this.radiusX;
		this.minX = this.circleCenter.getX() - this.radiusX;
		this.maxY = this.circleCenter.getY() + this.radiusY;
		this.minY = this.circleCenter.getY() - this.radiusY;
	}
	
    public Circle(Circle circle)
    {
    	super(circle);
    	// The center gets its own Point so that translating the copy leaves the original's center
    	// alone; the outline and bounds come from the Shape copy constructor.
    	this.circleCenter = new Point (circle.circleCenter);
    	this.radiusX = circle.radiusX;
        this.radiusY = circle.radiusY;
    }

	@Override
	public Point getCenter() 
	{
		return circleCenter;
	}

	@Override
	public void updateBounds2()
	{
		super.updateBounds2();
	}

	public float getRadiusX() 
	{
		return radiusX;
	}
	
	public float getRadiusY() 
	{
		return radiusY;
	}
	
	public int getRoundedRadiusX() 
	{
		return Math.round(getRadiusX());
	}
	
	public int getRoundedRadiusY() 
	{
		return Math.round(getRadiusY());
	}
	
	@Override
	public void translate(float tx, float ty)
	{
		super.translate(tx, ty);

		// translate the center as well
		this.circleCenter.movePoint(tx, ty);
	}

	public void setCircle(Point newCenter, float newRadiusX, float newRadiusY)
	{
		this.circleCenter = newCenter;
		this.radiusX = newRadiusX;
		this.radiusY = newRadiusY;

		rebuildPoints();

		this.maxX = this.circleCenter.getX() + this.radiusX;
		this.minX = this.circleCenter.getX() - this.radiusX;
		this.maxY = this.circleCenter.getY() + this.radiusY;
		this.minY = this.circleCenter.getY() - this.radiusY;
	}

	private void rebuildPoints()
    {
        this.points.clear();
        this.points.addAll(circlePoints(64));
    }

    private ArrayList<Point> circlePoints(int numPoints)
    {
        ArrayList<Point> circlePoints = new ArrayList<>(numPoints);
        float theta = 0;
        // Point i sits at angle i times 2π/numPoints. With 64 points and radii 10 and 5 around
        // (0,0), point 0 is (10, 0) and point 16 lies near (0, 5).
        for (int i = 0; i < numPoints; i++)
        {
            float x = this.circleCenter.getX() + radiusX * (float) Math.cos(theta);
            float y = this.circleCenter.getY() + radiusY * (float) Math.sin(theta);
            Point p = new Point(x, y);
            circlePoints.add(p);
            theta += (2 * Math.PI) / numPoints;
        }
        return circlePoints;
    }
}
