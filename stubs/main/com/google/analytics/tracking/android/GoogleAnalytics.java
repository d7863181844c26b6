// Stand-in for the Google Analytics v3 client library: hands out trackers that keep and log
// the hits they are given. Not the real library.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private boolean mDebug;
    private Tracker mDefaultTracker;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** In debug mode trackers also log every field they are given, not only the hits. */
    public synchronized void setDebug(boolean debug) {
        mDebug = debug;
    }

    synchronized boolean isDebug() {
        return mDebug;
    }

    /** Returns a new tracker for the given tracking id. */
    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId, this);
    }

    public synchronized void setDefaultTracker(Tracker tracker) {
        mDefaultTracker = tracker;
    }
}
