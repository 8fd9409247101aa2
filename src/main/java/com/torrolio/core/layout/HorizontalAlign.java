/*
 * Horizontal placement of content in a box: left, centered or right.
 */
package com.torrolio.core.layout;

public enum HorizontalAlign {
	LEFT,
	CENTER,
	RIGHT
}
