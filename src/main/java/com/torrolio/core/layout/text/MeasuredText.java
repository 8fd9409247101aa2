package com.torrolio.core.layout.text;

/**
 * Plain holder pairing a string with its measured size and font.
 */
public class MeasuredText {
	public String text;
	public float width;
	public float height;
	public FontSpec font;
}
