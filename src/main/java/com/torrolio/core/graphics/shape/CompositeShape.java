/*
 * A group shape that owns a list of child shapes and forwards style changes and transforms to each
 * of them. After a transform, the group's center, width and height are rebuilt as the axis-aligned
 * union of the children's boxes. copy builds a new group from copies of each child.
 */
package com.torrolio.core.graphics.shape;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.shape.extra.NoOpShape;

import java.util.ArrayList;
import java.util.List;

public class CompositeShape extends Shape
{
	/**
	 * getChildren returns this live list. Adding or removing children through it does not refresh
	 * the bounds until a transform or updateBounds runs.
	 */
	protected List<Shape> children = new ArrayList<Shape>();

	public CompositeShape()
	{
		super();
	}

	/**
	 * Holds the same child objects as the given list, not copies.
	 */
	public CompositeShape(List<Shape> children)
	{
		super();
		this.children.addAll(children);
		updateBounds();
	}

	public List<Shape> getChildren()
	{
		return children;
	}

	@Override
	public void setStroke(Color stroke)
	{
		super.setStroke(stroke);
		for (Shape child : children)
		{
			child.setStroke(stroke);
		}
	}

	@Override
	public void setFill(Color fill)
	{
		super.setFill(fill);
		for (Shape child : children)
		{
			child.setFill(fill);
		}
	}

	@Override
	public void setLineStyle(LineStyle lineStyle)
	{
		super.setLineStyle(lineStyle);
		for (Shape child : children)
		{
			child.setLineStyle(lineStyle);
		}
	}

	@Override
	public void setStrokeWidth(float strokeWidth)
	{
		super.setStrokeWidth(strokeWidth);
		for (Shape child : children)
		{
			child.setStrokeWidth(strokeWidth);
		}
	}

	@Override
	public void translate(float dx, float dy)
	{

		for (Shape child : children)
		{
			// The group's center is not shifted directly; updateBounds rebuilds it from the moved
			// children.
			child.translate(dx, dy);
		}

		updateBounds();
	}

	@Override
	public void scaleAbout(Point origin, float kx, float ky)
	{
		for (Shape shape : children)
		{
			// Every child scales about the same origin, so the children keep their layout relative
			// to each other.
			shape.scaleAbout(origin, kx, ky);

		}
		updateBounds();
	}

	@Override
	public void scale(float kx, float ky)
	{
		for (Shape shape : children)
		{
			shape.scale(kx, ky);
		}
		updateBounds();

	}

	/**
	 * Each non-null child that is not a NoOpShape adds two corners, its center minus and plus half
	 * its size, so child rotation is not taken into account. For example, children centered at
	 * (0,0) sized 2x2 and at (10,0) sized 4x2 add (-1,-1), (1,1), (8,-1) and (12,1), which gives
	 * width 13, height 2 and center (5.5,0).
	 */
	protected void updateBounds()
	{
		List<Point> points = new ArrayList<Point>();
		for (Shape child : children)
		{
			if (child != null && !(child instanceof NoOpShape))
			{
				float x = child.getCenter().x - child.getWidth() / 2;
				float y = child.getCenter().y - child.getHeight() / 2;
				points.add(new Point(x, y));
				x = child.getCenter().x + child.getWidth() / 2;
				y = child.getCenter().y + child.getHeight() / 2;
				points.add(new Point(x, y));
			}

		}

		Point[] bounds = Geometry.getBounds(points);
		this.width = bounds[1].getX() - bounds[0].getX();
		this.height = bounds[1].getY() - bounds[0].getY();

		float x = bounds[0].getX() + (this.width / 2);
		float y = bounds[0].getY() + (this.height / 2);

		this.center = new Point(x, y);
	}

	@Override
	public boolean contains(Point point)
	{
		boolean result = false;
		return result;
	}

	@Override
	public Shape copy()
	{
		List<Shape> newChildren = new ArrayList<Shape>();
		// Each child is copied through its own copy, so the copy shares no child with this one.
		for (Shape child : this.children)
		{
			Shape childClone = child.copy();

			newChildren.add(childClone);
		}
		// The new group's bounds come from its constructor, which calls updateBounds.
		Shape newCompositeShape = new CompositeShape(newChildren);

		return newCompositeShape;
	}
}
