/*
 * Defines shared default colors parsed from hex text. Entries with six digits are opaque, and
 * those with eight carry their own alpha byte.
 */
package com.torrolio.core.graphics;

/**
 * Default color palette which has colors that are used by default throughout the various entities
 *
 */
public class Palette 
{
	public static Color BLACK = Color.parse("#000000");
	public static Color BLUE = Color.parse("#4183D7"); 
	/**
	 * The trailing 55 and 77 give the translucent and soft blues an alpha of 85/255 and 119/255.
	 */
	public static Color BLUE_TRANSLUCENT = Color.parse("#4183D755"); 
	public static Color BLUE_SOFT = Color.parse("#4183D777");
	public static Color GREEN = Color.parse("#00B16A");
	public static Color GREEN_TRANSLUCENT = Color.parse("#00B16A88"); 
	public static Color GREEN_FAINT = Color.parse("#00B16A11");
	public static Color ORANGE =  Color.parse("#F9690EEE");
	public static Color WHITE = Color.parse("#FFFFFF");
	public static Color TRANSPARENT = Color.parse("#00000000");
	public static Color LIGHT_GRAY = Color.parse("#DDDDDD");
	public static Color GRAY = Color.parse("#95a5a6");
}
