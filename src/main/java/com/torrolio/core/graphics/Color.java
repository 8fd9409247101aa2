/*
 * Holds an RGBA color as four floats from 0 to 1 plus a hex string. It is built either by parsing
 * "#RRGGBB" or "#RRGGBBAA" text or from 0–255 integer channels. The integer getters, toHex and
 * toArgb scale the channels back to 0–255 by truncation.
 */
package com.torrolio.core.graphics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Color 
{
	public String hex;
	public float red;
	public float green;
	public float blue;
	public float alpha;
	
	/**
	 * Accepts only '#' followed by exactly six or eight hex digits, in either case.
	 */
	final static Pattern hexPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$");

	public static final Color BLACK = Color.parse("#000000FF");
	public static final Color TRANSPARENT = Color.parse("#00000000");
	public static final Color WHITE = Color.parse("#FFFFFFFF");
	
	public int toArgb() 
	{
        int argb = 0;
        // Alpha goes in the top byte, so an opaque color yields a negative int.
        argb |= ((int)(alpha * 255.0f)) << 24;
        argb |= ((int)(red   * 255.0f)) << 16;
        argb |= ((int)(green * 255.0f)) <<  8;
        argb |= ((int)(blue  * 255.0f));
        return argb;
    }
	
	public static Color parse(String newHex)
	{
		// Text that fails the pattern yields the shared palette transparent color rather than
		// null.
		Color c = Palette.TRANSPARENT;
		
		Matcher m = hexPattern.matcher(newHex);
		
		boolean matches = m.matches();
		
		if (matches)
		{
			int r = Integer.parseInt(newHex.substring(1, 3), 16);
			int g = Integer.parseInt(newHex.substring(3, 5), 16);
			int b = Integer.parseInt(newHex.substring(5, 7), 16);
			int a = 255;
			
			// Eight digits means an alpha byte follows: '#4183D755' gives alpha 0x55 = 85, stored
			// as 85/255 ≈ 0.33. Six digits keep alpha at 1.
			if (newHex.length() > 7)
			{
				a = Integer.parseInt(newHex.substring(7,9), 16);		
			}
			
			c = new Color(newHex, r / 255f, g / 255f, b / 255f, a / 255f);
		}

		return c;
		
	}
	
	public Color(String newHex, float r, float g, float b, float a)
	{
		hex = newHex;
		red = r;
		green = g;
		blue = b;
		alpha = a;
	}
	
	public Color(int r, int g, int b, int a)
	{
		// The hex text always carries four lowercase two-digit channels, alpha included.
		hex = String.format("#%02x%02x%02x%02x", r, g, b, a);
		red = r / 255f;
		green = g / 255f;
		blue = b / 255f;
		alpha = a / 255f;
	}
	
	public Color copy() 
	{
		return new Color(this.hex, this.red, this.green, this.blue, this.alpha);
	}
	
	public int getRed() {
		return (int) (red * 255);
	}

	public int getGreen() {
		return (int) (green * 255);
	}

	public int getBlue() {
		return (int) (blue * 255);
	}

	public int getAlpha() {
		return (int) (alpha * 255);
	}
	
	public String toHex()
	{
		String r = Integer.toHexString((int) (this.red * 255));
		if (r.length() == 1) {r = "0" + r;}
		String g = Integer.toHexString((int) (this.green * 255));
		if (g.length() == 1) {g = "0" + g;}
		String b = Integer.toHexString((int) (this.blue * 255));
		if (b.length() == 1) {b = "0" + b;}
		String a = Integer.toHexString((int) (this.alpha * 255));
		if (a.length() == 1) {a = "0" + a;}
		String hex = String.format("#%s%s%s%s", r, g, b, a);
		
		return hex;
	}
	
	public boolean isTransparent()
	{
		return this.alpha == 0;
	}
}
