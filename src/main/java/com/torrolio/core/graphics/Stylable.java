package com.torrolio.core.graphics;

/**
 * Position, target and bounds are exchanged as Color values, and the anchor as a LineStyle.
 */
public interface Stylable {
	public void setScale(float scale);

	public void setAnchor(LineStyle style);

	public void setPosition(Color position);

	public void setTarget(Color position);

	public LineStyle getAnchor();

	public float getScale();

	public Color getPosition();

	public Color getBounds();
}
