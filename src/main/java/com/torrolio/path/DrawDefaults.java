/*
 * Holds one mutable static default, a feather width of 0.8.
 */
package com.torrolio.path;

public class DrawDefaults {
    public static float featherWidth = 0.8f;
}
