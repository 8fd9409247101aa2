/*
 * Mutable font description; without arguments it is sans, style 0, size 14.
 */
package com.torrolio.core.layout.text;

public class FontSpec {
	public String family;
	public int  style;
	public int  size;

	public FontSpec() {
		family = "sans";
		style = 0;
		size = 14;
	}

	public FontSpec(String f, int s, int z) {
		family = f;
		style = s;
		size = z;
	}
}
