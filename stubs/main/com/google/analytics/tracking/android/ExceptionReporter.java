// Stand-in for the Google Analytics v3 client library: an uncaught exception handler that
// sends a fatal exception hit to its tracker, dispatches, then passes the exception on to the
// original handler. Constructing it does not install it. Not the real library.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker mTracker;
    private final GAServiceManager mServiceManager;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;

    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
            Thread.UncaughtExceptionHandler originalHandler, Context context) {
        mTracker = tracker;
        mServiceManager = serviceManager;
        mOriginalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String threadName = (thread == null) ? "unknown" : thread.getName();
        mTracker.sendException(throwable + " (thread " + threadName + ")", true);
        mServiceManager.dispatch();
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
