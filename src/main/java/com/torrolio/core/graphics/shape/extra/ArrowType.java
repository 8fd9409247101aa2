/*
 * Lists arrow-head kinds and, in a static block, fills a public map from each exact constant name
 * to its constant.
 */
package com.torrolio.core.graphics.shape.extra;

import java.util.HashMap;

public enum ArrowType {
	LINE, 
	DIAMOND, TRIANGLE,
	CIRCLE,
	SDIAMOND, STRIANGLE,
	SCIRCLE, ZEROMORE,
	ONEMORE, ONEONE,
	ZEROONE,
	NONE,
	LINE2,
	OPENCLOSE;

	public static HashMap<String, ArrowType> map = 
			new HashMap<String, ArrowType>();
	
	static {
		ArrowType [] arr = ArrowType.values();
		for (ArrowType a : arr) {
			map.put(a.name(), a);
		}
	}
}
