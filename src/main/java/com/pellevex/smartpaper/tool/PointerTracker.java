/*
 * Follows one pointer's last position and distance moved, with two running windows besides the
 * total. Each update adds the step length to a segment sum capped below threshold times scale and
 * to a tracking sum capped below 6. While a sum stays under its cap its flag is true; a step that
 * would reach the cap resets the sum to 0 and clears the flag.
 */
package com.pellevex.smartpaper.tool;

import com.torrolio.core.graphics.Point;
import com.torrolio.stroke.Geometry;

public class PointerTracker
{
	private Point lastPoint = null;
	private float totalDistance = 0;
	public int index = -1;

	private float thresholdDistance = 0;
	private boolean withinSegmentThreshold = false;
	
	private float accumulatedDistance = 0;
	private boolean withinTrackingThreshold = false;
	
	private float scale = 1;
	
	public float lastDistance = 0;
	public long downTime = -1;
	public long moveTime = -1;
	public float threshold = 1.2f;

	public PointerTracker(Point lastPoint)
	{
		this.lastPoint = lastPoint;
	}
	
	public PointerTracker(Point lastPoint, float scale)
	{
		this.lastPoint = lastPoint;
		this.scale = scale;
	}

	public Point getPoint()
	{
		return lastPoint;
	}

	public PointerTracker update(Point point)
	{
		// With no previous point the first update only records the position.
		if (lastPoint != null)
		{
			float distance = Geometry.distance(lastPoint, point);
			lastDistance = distance;
			// E.g. threshold 1.2 and scale 2 give a cap of 2.4: steps of 1.0 leave sums 1.0 and
			// 2.0, and a third would make 3.0, so the sum resets.
			if (thresholdDistance + distance < threshold * scale)
			{
				thresholdDistance += distance;
				withinSegmentThreshold = true;
			}
			else
			{
				thresholdDistance = 0;
				withinSegmentThreshold = false;
			}
			if (accumulatedDistance + distance < 6)
			{
				accumulatedDistance += distance;
				withinTrackingThreshold = true;
			}
			else
			{
				accumulatedDistance = 0;
				withinTrackingThreshold = false;
			}
			totalDistance += distance;
		}
		lastPoint = point;
		return this;
	}
	
	public boolean isWithinSegmentThreshold()
	{
		return withinSegmentThreshold;
	}

	public boolean isWithinTrackingThreshold()
	{
		return withinTrackingThreshold;
	}

	public float getTotalDistance()
	{
		return totalDistance;
	}

	public float getScale()
	{
		return scale;
	}
}
