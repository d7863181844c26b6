/*
 * Tests `AvatarActivity`. It checks that launch extras reach the window and the main view, that
 * lifecycle, focus and key events are announced as local broadcasts named by the event, and that
 * local-broadcast commands update parameters, lock orientation and quit. It also covers the timed
 * check that `monitorActivityStart` runs. `listen` records the action names it hears in `mHeard`,
 * in the order they arrive.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AvatarActivityTest {
    private final Application mApp = Application.getInstance();
    /**
     * A copy-on-write list, because in the monitor test entries arrive while the test thread is
     * asleep polling it.
     */
    private final List<String> mHeard = new CopyOnWriteArrayList<>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mHeard.add(intent.getAction());
            }
        }, filter);
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
        // `LocalBroadcastManager` delivers through the main looper, so the looper is idled to make
        // the receivers run before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static int orientation(ActivityController<AvatarActivity> activity) {
        return activity.get().getRequestedOrientation();
    }

    @Test
    public void appliesItsExtrasAndReportsItsLifecycleFocusAndKeys() {
        listen("onStart", "onResume", "onDummyActivityGainedFocus", "onKeyDispatch", "onPause", "onStop");
        Intent intent = new Intent(mApp, AvatarActivity.class)
                .putExtra(AvatarActivity.EXTRA_VISIBILITY, View.SYSTEM_UI_FLAG_FULLSCREEN)
                .putExtra(AvatarActivity.EXTRA_BACKGROUND, Color.RED)
                .putExtra(AvatarActivity.EXTRA_TRANSPARENT, false)
                .putExtra(AvatarActivity.EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .putExtra(AvatarActivity.EXTRA_FULLSCREEN, true);
        ActivityController<AvatarActivity> controller = Robolectric.buildActivity(AvatarActivity.class, intent).setup();
        AvatarActivity activity = controller.get();
        // The focus gain is what produces the `onDummyActivityGainedFocus` broadcast expected
        // below.
        controller.windowFocusChanged(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop();
        // Delivers the broadcasts still queued from pause and stop before the heard list is
        // compared.
        ShadowLooper.idleMainLooper();

        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.main).getBackground()).getColor());
        // `EXTRA_TRANSPARENT` false leaves the window format opaque.
        assertEquals(PixelFormat.OPAQUE, activity.getWindow().getAttributes().format);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation(controller));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Compared as a whole string, so both the set of events and their order must match.
        assertEquals("[onStart, onResume, onDummyActivityGainedFocus, onKeyDispatch, onPause, onStop]", mHeard.toString());
    }

    @Test
    public void updateKeepsWhatItDoesNotSayLockOrientationResetsWithoutAValueAndQuitFinishes() {
        ActivityController<AvatarActivity> activity = Robolectric.buildActivity(AvatarActivity.class,
                new Intent(mApp, AvatarActivity.class).putExtra(AvatarActivity.EXTRA_FULLSCREEN, true)).setup();

        // An update that only carries an orientation changes that alone; fullscreen from the
        // launch stays on.
        send(new Intent(AvatarActivity.Action_updateParams)
                .putExtra(AvatarActivity.EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation(activity));
        assertTrue((activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        send(new Intent(AvatarActivity.Action_lockOrientation)
                .putExtra(AvatarActivity.EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation(activity));
        // A lock without an orientation extra resets the request to `UNSPECIFIED`.
        send(new Intent(AvatarActivity.Action_lockOrientation));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientation(activity));

        assertFalse(activity.get().isFinishing());
        send(new Intent(AvatarActivity.Action_quit));
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void startMonitorSendsOnStopOnlyWhenTheActivityHasNotResumedWithinSixSeconds() throws Exception {
        ActivityController<AvatarActivity> activity = Robolectric.buildActivity(AvatarActivity.class).setup();
        listen("onStop");

        // The activity is still resumed, so no `onStop` broadcast follows even after more than six
        // seconds.
        AvatarActivity.monitorActivityStart();
        Thread.sleep(6500);
        assertTrue(mHeard.isEmpty());

        // Once paused, the monitor sends `onStop`. The loop polls every 50 ms in real time and
        // gives up after 9 s.
        activity.pause();
        AvatarActivity.monitorActivityStart();
        int waited = 0;
        for (; mHeard.isEmpty() && waited < 9000; waited += 50) {
            Thread.sleep(50);
        }
        assertEquals("[onStop]", mHeard.toString());
        // The lower bound of 5.5 s leaves slack for timing while still proving the broadcast
        // waited for about six seconds.
        assertTrue(waited >= 5500);

        // a resume ends the wait at once, so a pause soon after it sends nothing
        mHeard.clear();
        AvatarActivity.monitorActivityStart();
        Thread.sleep(200);
        // A resume 200 ms after the start ends the wait, so the pause that follows gets no
        // `onStop`.
        activity.resume();
        Thread.sleep(200);
        activity.pause();
        Thread.sleep(6500);
        assertTrue(mHeard.isEmpty());
    }
}
