package com.torrolio.core.layout.text;

/**
 * Measures text for one font: the line height and a string's width.
 */
public interface TextMeasurer {
	public float getHeight ();

	public float getWidth(String text);
}
