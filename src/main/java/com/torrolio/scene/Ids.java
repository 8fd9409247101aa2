/*
 * Integer constants that identify drawable resources; water_smooth is assigned in a static
 * initializer, so unlike the other three it is not a compile-time constant that other classes
 * inline.
 */
package com.torrolio.scene;

public final class Ids {
    public static final class Drawable {
        public static final int greyscale_water = 2130837630;
        public static final int water_brush = 2130837709;
        public static final int water_brush_light = 2130837710;
        public static final int water_smooth;

        static {
            water_smooth = 2130837711;
        }
    }
}
