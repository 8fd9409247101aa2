/*
 * Converts dp to pixels as densityDpi / 160 × dp; for example, at 480 dpi, 10 dp gives 30 px.
 */
package com.pellevex.smartpaper.util;

import android.content.Context;

public class DisplayUtil {

    static public float dpToPx(Context context, float dp) {
        return context.getResources().getDisplayMetrics().densityDpi/160f * dp;
    }
}
