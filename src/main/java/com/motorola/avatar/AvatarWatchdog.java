/*
 * Runs a watchdog thread that, every three seconds, posts a marker runnable through each
 * registered Monitor and treats any monitor whose runnable has not run by the end of that period
 * as frozen. A frozen monitor makes the thread send SIGQUIT to its own process, call
 * Native.onWatchdogTimeout, and then kill the process. The thread's own lock guards the monitor
 * list, the pause and quit flags and every completion flag. The check wait releases that lock, so
 * posted runnables can mark themselves done. Callers get the single instance from getInstance, add
 * monitors and start it, and may then pause it or end it with finish.
 */
package com.motorola.avatar;

import android.os.SystemClock;
import android.util.Log;

import com.motorola.moxie.common.Native;

import java.util.ArrayList;

public class AvatarWatchdog extends Thread {

    private static AvatarWatchdog sWatchdog = null;

    /**
     * A false return from postRunnable marks the monitor as completed, so it cannot count as
     * frozen in that period.
     */
    public interface Monitor
    {
        public boolean postRunnable(Runnable runnable);
    }

    private class MonitorImpl
    {
        public Monitor mMonitor;
        public String mName;
        /**
         * True once the last posted runnable has run or could not be posted; it starts true so a
         * new monitor is not frozen before its first post.
         */
        public boolean mCompleted;
        public Runnable mRunnable;

        public MonitorImpl(Monitor m, String name) {
            mMonitor = m;
            mName = name;
            mCompleted = true;
            mRunnable = new Runnable() {
                public void run() {
                    synchronized (AvatarWatchdog.this) {
                        mCompleted = true;
                    }
                }
            };
        }

        /**
         * Called with the watchdog lock held; the flag is cleared only when the runnable was
         * actually queued.
         */
        public void monitor() {
            if (mMonitor.postRunnable(mRunnable))
                mCompleted = false;
            else
                mCompleted = true;
        }

        public boolean isCompleted() {
            return mCompleted;
        }
        public String getName() {
            return mName;
        }
    }

    private ArrayList<MonitorImpl> mMonitorList = new ArrayList<MonitorImpl>();

    private boolean mPaused = false;
    private boolean mQuit = false;

    /**
     * Length in milliseconds of each check period, which is also the time a watched thread has to
     * run its runnable.
     */
    private static final int CHECK_PERIOD = 3000;
    /**
     * ANR_DELAY and CLEANUP_DELAY are the pauses, in milliseconds, after the quit signal and after
     * the native timeout call, before the process is killed.
     */
    private static final int ANR_DELAY = 300;
    private static final int CLEANUP_DELAY = 1000;
    private static final String TAG = Avatar.TAG + "-" + AvatarWatchdog.class.getSimpleName();

    private AvatarWatchdog() {
        super("AvatarWatchdog");
    }

    public static AvatarWatchdog getInstance() {
        if (sWatchdog == null) {
            sWatchdog = new AvatarWatchdog();
        }
        return sWatchdog;
    }

    public void addMonitor(Monitor m, String name) {
        synchronized (this) {
            MonitorImpl monitor = new MonitorImpl(m, name);
            mMonitorList.add(monitor);
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            mPaused = false;
            mQuit = false;
        }
        while (!mQuit) {
            synchronized (this) {
                // Blocks while paused; setPaused and finish both call notifyAll to release it.
                while ( !mQuit && mPaused ) {
                    try {
                        wait();
                    } catch(InterruptedException e) {}
                }

                int size = mMonitorList.size();

                for (int i=0; i<size; ++i)
                    mMonitorList.get(i).monitor();

                // wait(timeout) can return early on notifyAll or spuriously, so the remaining time
                // is recomputed from the start: woken at 1200 ms, it waits 1800 ms more, and the
                // check runs only after the full 3000 ms.
                final long startTime = SystemClock.uptimeMillis();
                long timeout = CHECK_PERIOD;
                do {
                    try {
                        // Waiting releases the lock, which the posted runnables need in order to
                        // set their completion flags.
                        wait(timeout);
                    } catch (InterruptedException e)
                    {}
                    timeout = CHECK_PERIOD - (SystemClock.uptimeMillis() - startTime);
                } while (timeout > 0);

                boolean kill = false;
                // the list may have changed while waiting
                size = mMonitorList.size();
                for (int i=0; i<size; ++i) {
                    // The first pending monitor is logged and ends the scan, because one is enough
                    // to kill the process.
                    if (!mMonitorList.get(i).isCompleted()) {
                        kill = true;
                        Log.e(TAG, "*** Frozen thread = " + mMonitorList.get(i).getName());
                        break;
                    }
                }

                // With nothing frozen, this leaves the lock and returns to the quit check for the
                // next period; a kill falls through and runs the steps below without holding the
                // lock.
                if (!kill)
                    continue;
            }

            Log.e(TAG, "*** WATCHDOG killing Avatar process ***");

            // Action to take before killing
            android.os.Process.sendSignal(android.os.Process.myPid(),
                    android.os.Process.SIGNAL_QUIT);

            try {
                Thread.sleep(ANR_DELAY);
            } catch (InterruptedException e) {}

            Native.onWatchdogTimeout();

            try {
                Thread.sleep(CLEANUP_DELAY);
            } catch (InterruptedException e) {
            } finally {
                // This sits in finally, so an interrupt during the cleanup sleep still leads to
                // the kill.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0); // just in case if killProcess does not work as expected
            }
        }
    }

    /**
     * notifyAll wakes a paused loop and also a running check wait, which then waits out the rest
     * of its period.
     */
    public void setPaused(boolean paused) {
        synchronized (this) {
            mPaused = paused;
            notifyAll();
        }
    }

    /**
     * notifyAll wakes a paused loop, which ends at its next check of mQuit. The cleared list makes
     * a pending check find nothing frozen. The next getInstance creates a new thread.
     */
    public void finish() {
        synchronized (this) {
            mQuit = true;
            sWatchdog = null;
            mMonitorList.clear();
            notifyAll();
        }
    }
}
