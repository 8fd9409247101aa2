/*
 * Enumerates relation kinds, each with a fixed integer code from 1 to 5 that can be looked up
 * through BY_CODE.
 */
package com.torrolio.core.graphics;

import java.util.HashMap;

public enum RelationType {

	NEIGHBOR(1),
	PARENT_CHILD(2),
	CONTAINED_WITHIN(3),
	TYPEOF(4),
	OTHER(5)
	;
	
	private final int code;

    public static HashMap<Integer, RelationType> BY_CODE = new HashMap<>();
    
	static {
        // Runs after all constants exist; looking up an unknown code returns null.
        for (RelationType type : values()) {
            BY_CODE.put(type.getCode(), type);
        }
    }
	
	public int getCode() {
		return code;
	}

	private RelationType(int code) {
		this.code = code;
	}
}
