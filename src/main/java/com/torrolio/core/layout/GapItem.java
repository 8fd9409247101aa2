/*
 * Box that marks free space; isGap is always true.
 */
package com.torrolio.core.layout;

import com.torrolio.core.graphics.Point;

public class GapItem extends Box {

	GapItem(Point p, float width, float height) {
		super(p, width, height);
	}

	@Override
	public boolean isGap() {
		return true;
	}
}
