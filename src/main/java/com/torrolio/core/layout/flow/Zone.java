package com.torrolio.core.layout.flow;

/**
 *
 * A vertical range of the histogram (along the y-axis) together with its peak strength.
 *
 */
public class Zone {

	public int start = 0;
	public int end = 0;
	public int length = 0;
	public int center = 0;
	public int strength = -1;

	/**
	 * Both ends are inclusive: start 10 and end 19 give length 10 and center 15 (14.5 rounded up).
	 */
	Zone(int start, int end, int strength) {
		this.start = start;
		this.end = end;
		this.length = this.end - this.start + 1;
		this.center = Math.round((this.start + this.end) / 2.0f);
		this.strength = strength;
	}

	void shift(float x, float y) {
		this.start += y;
		this.end += y;
		this.center += y;
	}
}
