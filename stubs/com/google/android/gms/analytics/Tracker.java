// Stand-in for Google Analytics' Tracker (play-services-analytics, not served here): a sent hit is
// written to the log instead of the network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";

    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit (tracker 0x" + Integer.toHexString(configResId) + "): " + params);
    }
}
