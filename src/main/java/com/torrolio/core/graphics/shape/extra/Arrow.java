/*
 * Two-valued enum whose map gives A for exactly "A" and B for any other string.
 */
package com.torrolio.core.graphics.shape.extra;

public enum Arrow {
	A,
	B;
	
	public static Arrow map(String b) {
		return (b.equals("A"))? 
				A : B;
	}
}
