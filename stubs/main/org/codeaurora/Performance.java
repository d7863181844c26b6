// Stand-in for the Code Aurora Performance class that takes a device's perf lock: it records
// the latest lock request and hands out a new handle for each. No lock is taken. Not the real
// library.
package org.codeaurora;

import android.util.Log;

public class Performance {
    private static final String TAG = "PerfStandIn";

    private int mLastHandle;
    private int mLastDuration;
    private int[] mLastArgs = new int[0];

    public Performance() {
    }

    /** Records a lock of the given duration (ms) and arguments; returns its handle. */
    public synchronized int perfLockAcquire(int duration, int[] args) {
        mLastHandle++;
        mLastDuration = duration;
        mLastArgs = (args == null) ? new int[0] : args.clone();
        Log.v(TAG, "perf lock " + mLastHandle + " for " + mLastDuration + " ms, "
                + mLastArgs.length + " args");
        return mLastHandle;
    }
}
