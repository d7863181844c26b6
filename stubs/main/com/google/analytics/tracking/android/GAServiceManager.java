// Stand-in for the Google Analytics v3 client library: the service manager only counts and
// logs dispatch requests, since the stand-in trackers send nothing. Not the real library.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
    private static final String TAG = "GAStandIn";
    private static GAServiceManager sInstance;

    private int mDispatchCount;

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GAServiceManager();
        }
        return sInstance;
    }

    public synchronized void dispatch() {
        mDispatchCount++;
        Log.i(TAG, "dispatch #" + mDispatchCount);
    }
}
