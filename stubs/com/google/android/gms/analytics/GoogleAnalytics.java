// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics, not served here): hands
// out Trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** @param configResId the tracker's XML configuration; only kept to name the tracker. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
