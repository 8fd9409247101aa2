// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (not served):
// only the members SmartPaper calls. It hands out Trackers that keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's xml settings; the stand-in does not read them. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
