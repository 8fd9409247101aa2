package com.torrolio.core.layout.flow;

/**
 * Tuning values for line detection in Block. They are public mutable statics, read whenever used,
 * so changes apply to the next pass.
 */
public class LineConstants {

	// Spans shorter than this fraction of the tallest span or line are discarded as noise.
	public static float minRatio = 0.20f;
	//
	// A span ends where the histogram falls below this fraction of its peak; its start is
	// moved to the first bin that reaches the same level.
	public static float peakRatio = 0.50f;
	//
	// A stroke above a line's center is assigned to that line when its distance from the
	// center is below the line's length times this factor.
	public static float spacingFactor = 2.0f;
	//
	public static float reserveRatio = 0.40f;
	//
	public static float unitScale = 1.0f;
	//
	// When the histogram grows, this fraction of the covered height is added above and below.
	public static float extentRatio = 0.25f;
	//
	// Fraction of the page width used as horizontal padding when building line blocks.
	public static float edgeRatio = 0.05f;
	//
	public static int countLimit = 5;
	//
	public static int sizeLimit = 100;
	//
	public static float thresholdRatio = 0.60f;
	//
	public static long timeoutMillis = 4000L;
	//
	public static int retryCount = 10;
	//
	// Line.layoutWords starts a line's first word this far right of the line's left edge, unless
	// the word already lies within snapDistance of that point.
	public static float indent = 10.0f;
	public static float snapDistance = 20.0f;
	//
	// Line.splitWords starts a new word at an empty run longer than the mean stroke width times
	// this factor.
	public static float wordGapFactor = 1.0f;

}
