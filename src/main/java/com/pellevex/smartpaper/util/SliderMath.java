/*
 * Maps a value between min and max to a slider progress counted in steps, and back; step must be
 * non-zero.
 */
package com.pellevex.smartpaper.util;

public class SliderMath {

    static public int toProgress(int value, int min, int max, int step){
        // Example: value 300, min 100, max 1000, step 64 gives min(3, 14) = 3.
        return Math.min((value-min)/step , (max-min)/step);
    }

    static public int fromProgress(int progress, int min, int max, int step){
        return Math.min(progress*step+min,max*step+min );
    }
}
