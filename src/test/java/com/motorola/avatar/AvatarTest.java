/*
 * Tests a show played by the `Avatar` service. A show is started from a command line and caller,
 * after which the tests check the overlay, activity, saved command line and watchdog, how stopping
 * tears these down, how touches, keys and system broadcasts reach the engine, preemption and
 * delayed restart, frame alarms, and widget refresh. `showActivity` builds the activity the show
 * asked for, and `tearDown` stops the show and destroys that activity.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.motorola.moxie.common.MoxieScheduler;
import com.motorola.moxie.common.MoxieView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {
    private final Application mApp = Application.getInstance();

    private ActivityController<AvatarActivity> mActivity;

    @After
    public void tearDown() {
        // The show is stopped before its activity is destroyed.
        Device.stopShow();
        if (mActivity != null) {
            // its package lock would otherwise outlive the test
            mActivity.pause().stop().destroy();
        }
    }

    /** Opens the AvatarActivity the show asked for. */
    private AvatarActivity showActivity() {
        // Builds the activity from the intent the show queued, so it receives the same extras.
        mActivity = Robolectric.buildActivity(AvatarActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        return mActivity.get();
    }

    private List<View> overlays() {
        // Keeps only the `MoxieView` windows, which are the show's overlays among all the views
        // added to the window manager.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.stream().filter(v -> v instanceof MoxieView).collect(Collectors.toList());
    }

    private AlarmManager alarms() {
        return (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void playsTheCommandLineInItsOverlayWithItsActivity() {
        // A non-null caller such as "launcher" gives a show that may not be preempted, as the
        // preemption test checks.
        Avatar show = Device.startShow(Device.showIntent("-package windy", "launcher"));

        assertSame(show, Avatar.getInstance());
        assertTrue(show.isPlaying());
        assertEquals(1, overlays().size());
        assertTrue(MoxieScheduler.getInstance().requestRender());
        assertTrue(Device.engineGot("nOnPlayPackageEvent[-package windy]"));
        // A prefix match: only the leading state arguments are checked, and the rest are left
        // free.
        assertTrue(Device.engine().stream().anyMatch(e -> e.startsWith("nOnStateChange[true, 0, 0, 320, 470")));
        Intent activity = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AvatarActivity.class.getName(), activity.getComponent().getClassName());
        assertTrue(activity.getBooleanExtra(AvatarActivity.EXTRA_FULLSCREEN, false));
        // The command line is saved in preferences; `startRequestedShow` later plays it again.
        assertEquals("-package windy", Prefs.get(AvatarSettings.PREFS_CMDLINE));
        assertTrue(AvatarWatchdog.getInstance().isAlive());
        assertTrue(show.getAnalyticsManager() != null);
    }

    @Test
    public void stopEndsTheShowAndAnotherStartPlaysItsOwnCommandLine() {
        Device.startShow(Device.showIntent("-package windy", "launcher"));
        AvatarActivity activity = showActivity();
        // The alarm is set here so the test can show that the stop cancels it.
        alarms().set(AlarmManager.RTC, System.currentTimeMillis() + 1000, AvatarReceiver.getFrameAlarmIntent(mApp));

        // The stop broadcast makes the service stop itself. `Device.stopShow` completes the stop,
        // and idling the looper runs the teardown work it posted.
        new AvatarReceiver().onReceive(mApp, new Intent(AvatarReceiver.ACTION_STOP_PACKAGE));
        assertEquals(Avatar.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        Device.stopShow();
        ShadowLooper.idleMainLooper();

        assertNull(Avatar.getInstance());
        assertTrue(Device.engineGot("nOnStopPackageEvent[]"));
        assertTrue(overlays().isEmpty());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());

        // A second start with a null caller and another command line plays on its own.
        Avatar again = Device.startShow(Device.showIntent("-package other", null));
        assertTrue(again.isPlaying());
        assertTrue(Device.engineGot("nOnPlayPackageEvent[-package other]"));
    }

    @Test
    public void touchesKeysAndDeviceEventsReachTheEngine() throws Exception {
        Device.startShow(Device.showIntent("-package windy", "launcher"));
        AvatarActivity activity = showActivity();

        // The touch at (100, 200) later reaches the engine as `onTouchDown[0, 100.0, 200.0`,
        // checked at the end.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        overlays().get(0).dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        mApp.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The plug state extra 1 is passed through as `nOnHeadsetEvent[1]`.
        mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();

        assertTrue(Device.engineGot("nOnActivityEvent[onResume]"));
        assertTrue(Device.engineGot("nOnActivityEvent[onStart]"));
        assertTrue(Device.engine().stream().anyMatch(e -> e.startsWith("nOnKeyPress[" + KeyEvent.KEYCODE_VOLUME_UP + ", 0, false")));
        assertTrue(Device.engineGot("nOnSystemUIVizUpdate[" + View.SYSTEM_UI_FLAG_FULLSCREEN + "]"));
        // Screen off arrives at the engine as screen event 0.
        assertTrue(Device.engineGot("nOnScreenEvent[0]"));
        assertTrue(Device.engineGot("nOnBatteryEvent[1]"));
        assertTrue(Device.engineGot("nOnHeadsetEvent[1]"));
        assertTrue(Device.engineGot("nOnLocaleChanged[]"));
        // the render thread hands the touch on
        long end = SystemClock.uptimeMillis() + 5000;
        // The render thread forwards the touch on its own schedule, so the test polls in real time
        // for up to 5 s.
        while (Device.engine().stream().noneMatch(e -> e.startsWith("onTouchDown[0, 100.0, 200.0"))) {
            assertTrue("touch not passed on", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void onlyAShowNobodyAskedForMayBePreemptedAndItsRestartCanBeCancelled() {
        assertFalse(Device.startShow(Device.showIntent("-package windy", "launcher")).getCanPreempt());
        Avatar show = Device.startShow(Device.showIntent("-package windy", null));
        assertTrue(show.getCanPreempt());

        // A 5 s restart that is cancelled never fires: after 6 s of emulated time the service has
        // not stopped itself.
        show.restart(5000, false);
        show.cancelRestart();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(shadowOf(show).isStoppedBySelf());

        // With a 5 s delay, the service has not stopped itself at 4 s but has by 6 s.
        show.restart(5000, true);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(shadowOf(show).isStoppedBySelf());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(show).isStoppedBySelf());
        Device.stopShow();
        // The requested show starts again with the command line stored earlier.
        assertTrue(Device.startRequestedShow().isPlaying());
        assertEquals("-package windy", Prefs.get(AvatarSettings.PREFS_CMDLINE));
    }

    @Test
    public void framesAreRenderedWhilePlayingAndTheFrameAlarmEndsWithTheShow() throws Exception {
        Avatar show = Device.startShow(Device.showIntent("-package windy", "launcher"));
        assertTrue(show.requestRender());
        // While the show plays, a frame-alarm broadcast leaves this repeating alarm in place.
        alarms().setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000, 1000, AvatarReceiver.getFrameAlarmIntent(mApp));

        new AvatarReceiver().onReceive(mApp, new Intent(AvatarReceiver.ACTION_FRAME_ALARM));
        assertTrue(shadowOf(alarms()).getNextScheduledAlarm() != null);

        alarms().setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000, 1000, AvatarReceiver.getFrameAlarmIntent(mApp));
        MoxieScheduler.getInstance().scheduleFrame(false, true, AlarmManager.RTC, false, 1000, 1000);
        Device.stopShow();
        // After the stop, the same broadcast cancels the frame alarm, including one scheduled just
        // before the stop.
        new AvatarReceiver().onReceive(mApp, new Intent(AvatarReceiver.ACTION_FRAME_ALARM));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void refreshWidgetRedrawsEveryWidget() {
        // The title stored here is not what the widget shows; after refresh, its text is the app
        // name string.
        int id = shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(AvatarWidgetProvider.class, R.layout.widget);
        Prefs.put("lua.PREFS_DOODLE_TITLE", "Windy");

        Avatar.refreshWidget();

        View widget = shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(id);
        assertEquals(mApp.getString(R.string.widget_app_name), ((TextView) widget.findViewById(R.id.text)).getText());
    }
}
