/*
 * Tests drive the watchdog through `addMonitor`, whose lambdas are handed the watchdog's task and
 * return a boolean, and through a tripwire log stream that records lines from one thread only.
 * `setUp` swaps in the tripwire, proves on the test thread that it throws, then arms it for the
 * watchdog. `endCycle` waits until the thread sleeps on its period, then advances the emulated
 * clock past it. `tearDown` finishes, ends the last cycle, unpauses and joins the thread before
 * restoring the log stream.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The watchdog's own thread, without a show. Its first log line is where it names a frozen monitor,
 * just before it kills the process; the tripwire stops the thread at that line, so no test reaches
 * the kill. Its period is measured on the emulated uptime clock, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarWatchdogTest {
    private static class Tripwire extends PrintStream {
        volatile Thread mArmedFor;
        final List<String> mLines = new CopyOnWriteArrayList<>();

        Tripwire() {
            // All output is discarded; only `println` is intercepted, and lines from threads that
            // are not armed are dropped.
            super(OutputStream.nullOutputStream());
        }

        @Override
        public void println(String line) {
            if (Thread.currentThread() == mArmedFor) {
                mLines.add(line);
                // The exception unwinds the armed thread out of its log call; the handler set in
                // `setUp` swallows it on the watchdog.
                throw new IllegalStateException("stopped before the kill");
            }
        }
    }

    private final Tripwire mTripwire = new Tripwire();
    private PrintStream mStream;
    private AvatarWatchdog mWatchdog;

    @Before
    public void setUp() {
        mStream = ShadowLog.stream;
        ShadowLog.stream = mTripwire;
        // Armed first for the test thread, so a `Log.e` through `ShadowLog` shows the tripwire
        // works before any test relies on it.
        mTripwire.mArmedFor = Thread.currentThread();
        try {
            Log.e("check", "the tripwire stops the thread that logs");
            fail();
        } catch (IllegalStateException expected) {
        }
        // Drops the check's own line, so tests count only the watchdog's lines.
        mTripwire.mLines.clear();
        mWatchdog = AvatarWatchdog.getInstance();
        mWatchdog.setUncaughtExceptionHandler((t, e) -> { });
        mTripwire.mArmedFor = mWatchdog;
    }

    @After
    public void tearDown() throws InterruptedException {
        mWatchdog.finish();
        // let the last cycle end, so the thread quits
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        mWatchdog.setPaused(false);
        mWatchdog.join(5000);
        ShadowLog.stream = mStream;
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Six seconds of real time, since the watchdog runs on its own thread.
        long end = System.nanoTime() + 6_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    /** Ends the cycle the watchdog is waiting out. */
    private void endCycle() throws InterruptedException {
        // Advancing the clock before the thread is in `TIMED_WAITING` could be missed, so the wait
        // comes first.
        await("cycle under way", () -> mWatchdog.getState() == Thread.State.TIMED_WAITING);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    }

    @Test
    public void aStalledMonitorIsNamedAndACompletedOneIsNot() throws Exception {
        // `busy` runs the task on a new thread, so it completes. `stalled` accepts the task but
        // never runs it, so only `stalled` should be named.
        mWatchdog.addMonitor(r -> {
            new Thread(r).start();
            return true;
        }, "busy");
        mWatchdog.addMonitor(r -> true, "stalled");
        mWatchdog.start();
        endCycle();
        mWatchdog.join(6000);

        assertFalse(mWatchdog.isAlive());
        // Exactly one line, for `stalled` only.
        assertEquals(1, mTripwire.mLines.size());
        assertTrue(mTripwire.mLines.get(0), mTripwire.mLines.get(0).endsWith("*** Frozen thread = stalled"));
    }

    @Test
    public void aPausedWatchdogPostsNothingUntilResumed() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        // The monitor returns false on every call, and `posts` counts the calls: one at the start
        // and one after each cycle, so 2 once the first cycle has ended.
        mWatchdog.addMonitor(r -> posts.incrementAndGet() < 0, "refuses work");
        mWatchdog.start();
        endCycle();
        await("second cycle", () -> posts.get() == 2);

        mWatchdog.setPaused(true);
        endCycle();
        // Untimed `WAITING` means the thread is parked by the pause, not sleeping out a cycle.
        await("paused", () -> mWatchdog.getState() == Thread.State.WAITING);
        assertEquals(2, posts.get());

        mWatchdog.setPaused(false);
        await("resumed", () -> posts.get() == 3);
        // Refused posts are never reported as a frozen monitor.
        assertTrue(mTripwire.mLines.isEmpty());
    }

    @Test
    public void finishEndsAPausedWatchdog() throws Exception {
        mWatchdog.start();
        endCycle();
        mWatchdog.setPaused(true);
        await("paused", () -> mWatchdog.getState() == Thread.State.WAITING);

        // A finish followed by the end of a cycle ends the thread even though it is still paused.
        mWatchdog.finish();
        endCycle();
        mWatchdog.join(6000);
        assertFalse(mWatchdog.isAlive());
    }
}
