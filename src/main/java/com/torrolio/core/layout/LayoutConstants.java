/*
 * Shared tunable values for the line spacing multiplier and frame padding.
 */
package com.torrolio.core.layout;

public class LayoutConstants {

    public static float lineSpacing = 1.5f;
    public static float paddingRatio = 0.03f;
    public static int padding = 2;

}
