/*
 * Measures a line height and the width of a string.
 */
package com.torrolio.core.layout.text;

public interface TextMeasurer {
	public float getLineHeight();

	public float measureText(String text);
}
