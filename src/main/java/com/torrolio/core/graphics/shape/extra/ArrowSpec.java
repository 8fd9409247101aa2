/*
 * Pairs an Arrow value with an ArrowType; both public fields start null.
 */
package com.torrolio.core.graphics.shape.extra;

public class ArrowSpec {
	public Arrow arrow = null;
	public ArrowType arrowType = null;
}
