/*
 * Robolectric tests of how MoxieScheduler drives frames for the MoxieView that a started show adds
 * to the window. Each test calls scheduleFrame, cancelFrame, requestFrame or the frame alarm
 * receiver, then checks the alarms recorded by ShadowAlarmManager, the view's render mode and
 * getFrameScheduled. setUp must start the show before it looks up the view, and tearDown stops the
 * show after each test. In the calls made here, a first argument of true sets no alarm and picks
 * the GL render mode from the second argument. A first argument of false sets an alarm that
 * repeats at the last argument's interval only when the second argument is true.
 */
package com.motorola.moxie.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.motorola.avatar.Application;
import com.motorola.avatar.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private final Application mApp = Application.getInstance();
    private final MoxieScheduler mScheduler = MoxieScheduler.getInstance();
    private MoxieView mView;

    @Before
    public void setUp() {
        Device.startShow(Device.showIntent("-package x", "launcher"));
        // The shadow window manager records each view added to it; get() throws if the show added
        // no MoxieView, so setUp fails before any test runs.
        mView = (MoxieView) ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE)))
                .getViews().stream().filter(v -> v instanceof MoxieView).findFirst().get();
    }

    @After
    public void tearDown() {
        Device.stopShow();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(alarmManager());
    }

    @Test
    public void vsyncFramesComeFromTheViewAndEndAnyFrameAlarm() {
        // A repeating alarm is set first so that the vsync request below can be seen to cancel it.
        mScheduler.scheduleFrame(false, true, AlarmManager.RTC, false, 500, 1000);
        mScheduler.scheduleFrame(true, true, 0, false, 0, 0);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, mView.getRenderMode());
        assertTrue(mScheduler.getFrameScheduled());

        // With the second argument false, the view goes back to rendering only when asked.
        mScheduler.scheduleFrame(true, false, 0, false, 0, 0);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, mView.getRenderMode());
    }

    @Test
    public void alarmFramesCountFromTheClockOfTheirType() {
        // The exact match below relies on Robolectric's SystemClock standing still between this
        // read and the scheduling call.
        long elapsed = SystemClock.elapsedRealtime();
        mScheduler.scheduleFrame(false, true, AlarmManager.ELAPSED_REALTIME, false, 500, 1000);
        // getNextScheduledAlarm removes the alarm it returns, unlike peekNextScheduledAlarm, so
        // the next read sees the alarm set after it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(elapsed + 500, alarm.triggerAtTime);
        assertEquals(1000, alarm.interval);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, mView.getRenderMode());
        assertTrue(mScheduler.getFrameScheduled());

        long now = System.currentTimeMillis();
        mScheduler.scheduleFrame(false, false, AlarmManager.RTC, false, 500, 1000);
        alarm = alarms().getNextScheduledAlarm();
        assertEquals(0, alarm.interval);
        // System.currentTimeMillis keeps running, so the RTC trigger is checked with up to a
        // second of slack instead of exactly.
        assertTrue(Math.abs(now + 500 - alarm.triggerAtTime) < 1000);
    }

    @Test
    public void cancelEndsTheFramesUntilTheNextRequest() {
        mScheduler.scheduleFrame(false, true, AlarmManager.RTC, false, 500, 1000);
        mScheduler.cancelFrame();
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(mScheduler.getFrameScheduled());

        // a second cancel does nothing until a frame is requested again
        alarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + 500, MoxieReceiver.getFrameAlarmIntent(mApp));
        // The alarm just set uses the receiver's frame PendingIntent but goes around the
        // scheduler, so if it survives, this cancel did not touch AlarmManager.
        mScheduler.cancelFrame();
        assertTrue(alarms().peekNextScheduledAlarm() != null);
        // After a new request, cancel clears the alarm for the same PendingIntent again.
        mScheduler.requestFrame();
        mScheduler.cancelFrame();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void theFrameAlarmRendersWhileThereIsAViewAndIsCancelledWithout() {
        mScheduler.scheduleFrame(false, true, AlarmManager.RTC, false, 500, 1000);
        // Same action the scheduler's alarm delivers; the receiver is called directly instead of
        // through a broadcast.
        Intent frame = new Intent(MoxieReceiver.ACTION_FRAME_ALARM);

        // With the view still attached, handling the alarm leaves a frame alarm pending.
        new MoxieReceiver().onReceive(mApp, frame);
        assertTrue(alarms().peekNextScheduledAlarm() != null);

        // A null view detaches the scheduler from the show's view, so the next alarm removes the
        // pending one.
        mScheduler.setSchedulerContext(mApp, null);
        new MoxieReceiver().onReceive(mApp, frame);
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
