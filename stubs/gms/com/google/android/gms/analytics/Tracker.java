/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics, not served here). Analytics is
 * an outside service: the hits are only written to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
        Log.d("Tracker", String.valueOf(hit));
    }
}
