package com.torrolio.core.layout.text;

/**
 * Plain holder pairing a string with its measured size, position and font.
 */
public class MeasuredText {
	public String text;
	public float width;
	public float height;
	public float x;
	public float y;
	public FontSpec font;
}
