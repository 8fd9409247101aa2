package com.torrolio.core.graphics;

/**
 * Fill and stroke colours are exchanged as Color values, and the stroke type as a LineStyle.
 */
public interface Stylable {
	public void setStrokeWidth(float width);

	public void setStrokeType(LineStyle style);

	public void setFillColor(Color color);

	public void setStrokeColor(Color color);

	public LineStyle getStrokeType();

	public float getStrokeWidth();

	public Color getFillColor();

	public Color getStrokeColor();
}
