/*
 * Placement names; byName maps each constant's name string to the constant and is filled once,
 * when the enum class initializes.
 */
package com.torrolio.core.layout;

import java.util.HashMap;

public enum Placement {

	TOP,
	BOTTOM,
	CENTER,
	LEFT,
	RIGHT,
	OUTTER_LEFT,
	OUTTER_RIGHT,
	OUTTER_BOTTOM,
	OUTTER_TOP,
	START,
	END,
	OUTER_BOTTOM,
	OUTER_LEFT,
	OUTER_RIGHT,
	OUTER_TOP;

	public static HashMap<String, Placement> byName = new HashMap<String, Placement>(Placement.values().length);

	static {
		for (Placement pl : Placement.values())
			byName.put (pl.name(), pl);
	}
}
