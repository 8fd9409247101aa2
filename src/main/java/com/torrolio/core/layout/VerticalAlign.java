/*
 * Vertical placement of a band of lines: top, centered or bottom.
 */
package com.torrolio.core.layout;

public enum VerticalAlign {
	TOP,
	CENTER,
	BOTTOM
}
