// Stand-in for the Google Analytics v3 client library: hands out trackers that keep and log
// the hits they are given. Not the real library.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private boolean mDebug;
    private Tracker mDefaultTracker;
    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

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

    /** Returns the tracker for the given tracking id, made on its first use. */
    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId, this);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public synchronized void setDefaultTracker(Tracker tracker) {
        mDefaultTracker = tracker;
    }
}
