/*
 * Base rectangle placed by a top-left Point with a width, height and horizontal alignment;
 * subclasses report through isGap whether it is free space. The edge getters add width or height
 * to the position, so y grows downward.
 */
package com.torrolio.core.layout;

import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Point;

public abstract class Box {

	private Point position = null;
	private float width = 0.0f;
	private float height = 0.0f;

	private HorizontalAlign alignment = HorizontalAlign.LEFT;
	private Object payload = null;

	protected Box() {
	}

	/**
	 * Shares the other box's Point instance rather than copying it.
	 */
	protected Box(Box other) {
		this.position = other.position;
		this.width = other.width;
		this.height = other.height;
		this.alignment = other.alignment;
	}

	protected Box (Point p, float width, float height) {
		this.position = p;
		this.width = width;
		this.height = height;
	}

	public void setAlignment (HorizontalAlign alignment) {
		this.alignment = alignment;
	}
	
	public HorizontalAlign getAlignment () {
		return this.alignment;
	}
	
	public void move(float Vx, float Vy) {
		this.position.movePoint(Vx, Vy);
	}

	public Point getPosition() { return this.position; }
	public float getWidth() { return this.width; }
	public float getLeft() { return this.position.getX(); }
	public float getRight() { return this.position.getX() + this.width; }
	public float getY() { return this.position.getY(); }
	public float getBottom() { return this.position.getY() + this.height; }
	/**
	 * Example: y 40 and height 30 give a center of 55.
	 */
	public float getCenterY() { return this.position.getY() + height/2; }
	public Bounds getBounds() { return new Bounds(this.position, this.width, this.height); }
	
	public abstract boolean isGap();
}
