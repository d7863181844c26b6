/*
 * Process-wide singleton that decides when a MoxieView renders. In vsync mode it uses the view's
 * render mode, either continuous or a single requested frame. Otherwise it schedules exact or
 * inexact AlarmManager alarms through the PendingIntent from MoxieReceiver. setSchedulerContext
 * must supply the context and view first: the schedule and request methods do nothing without the
 * view, and cancelFrame and scheduleFrame use the stored context. mFrameCanceled makes cancelFrame
 * take effect once until the next request or schedule.
 */
package com.motorola.moxie.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.util.Calendar;

public class MoxieScheduler {
    private static MoxieScheduler singleton = null;
    private Context appCtx = null;
    private MoxieView mMoxieView = null;
    /**
     * Starts true, so a frame counts as scheduled before any call; only cancelFrame clears it.
     */
    private boolean mFrameScheduled = true;
    /**
     * Lets a cancel run its teardown once; requestFrame and scheduleFrame reset it.
     */
    private boolean mFrameCanceled = false;
    private boolean mFrameIsVsync = true;

    /**
     * Created lazily on the first call and shared afterwards.
     */
    public static MoxieScheduler getInstance() {
        if (singleton == null) {
            singleton = new MoxieScheduler();
        }
        return singleton;
    }

    public boolean getFrameScheduled() {
        return mFrameScheduled;
    }

    /**
     * Returns whether a view was attached to receive the render request.
     */
    public boolean requestRender() {
        boolean res = false;
        if (mMoxieView != null) {
            mMoxieView.requestRender();
            res = true;
        }
        return res;
    }

    public void setSchedulerContext(Context ctx, MoxieView parentView) {
        appCtx = ctx;
        mMoxieView = parentView;
    }

    public void requestFrame() {
        if (mMoxieView != null) {
            // Re-arms cancelFrame without changing the render mode or mFrameScheduled.
            mFrameCanceled = false;
            mMoxieView.requestRender();
        }
    }

    public void cancelFrame() {
        if (!mFrameCanceled) {
            if (mMoxieView != null) {
                // Leaving continuous mode stops vsync-driven frames, and cancelling the alarm
                // below stops timed ones.
                mMoxieView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
            PendingIntent pendingIntent = MoxieReceiver.getFrameAlarmIntent(appCtx);
            AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            mFrameScheduled = false;
            mFrameIsVsync = false;
            mFrameCanceled = true;
        }
    }

    public void scheduleFrame(boolean vsync, boolean repeat, int rtcType, boolean inexact,
            int firstInMillis, int interMillis) {
        // Without a view nothing is scheduled and no flags change.
        if (mMoxieView != null) {
            mFrameScheduled = true;
            mFrameCanceled = false;
            PendingIntent pendingIntent = MoxieReceiver.getFrameAlarmIntent(appCtx);
            AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
            if (vsync) {
                // Vsync scheduling replaces any pending alarm frame.
                am.cancel(pendingIntent);
                if (repeat) {
                    mMoxieView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                } else {
                    mMoxieView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    mMoxieView.requestRender();
                }
                mFrameIsVsync = true;
            } else {
                mMoxieView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                Calendar cal = Calendar.getInstance();
                // The trigger time must use the clock that rtcType refers to: elapsed types count
                // from boot, while RTC and unknown types use wall time. For example,
                // elapsedRealtime 100000 plus firstInMillis 16 gives a trigger at 100016.
                switch (rtcType) {
                    case AlarmManager.ELAPSED_REALTIME_WAKEUP:
                    case AlarmManager.ELAPSED_REALTIME:
                        cal.setTimeInMillis(SystemClock.elapsedRealtime());
                        break;

                    case AlarmManager.RTC_WAKEUP:
                    case AlarmManager.RTC:
                    default:
                        cal.setTimeInMillis(System.currentTimeMillis());
                        break;
                }
                cal.add(Calendar.MILLISECOND, firstInMillis);
                if (repeat) {
                    // Repeats every interMillis; the inexact form lets the system batch delivery,
                    // while setRepeating asks for exact times.
                    if (inexact) {
                        am.setInexactRepeating(rtcType, cal.getTimeInMillis(), interMillis,
                                pendingIntent);
                    } else {
                        am.setRepeating(rtcType, cal.getTimeInMillis(), interMillis, pendingIntent);
                    }
                } else {
                    // One-shot alarm that fires once at the computed time.
                    am.set(rtcType, cal.getTimeInMillis(), pendingIntent);
                }
                mFrameIsVsync = false;
            }
        }
    }
}
