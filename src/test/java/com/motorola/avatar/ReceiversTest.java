/*
 * Robolectric tests that drive the show's entry points and check the results. They send broadcasts
 * to AvatarReceiver, fire its notification alarm and delete pending intents, and open the
 * shortcut, test and off activities. They then check which service stop was recorded, what the
 * engine received, and which notification is posted. Every test works on the one shared
 * Application, so tearDown stops the show after each test to keep it from leaking into the next.
 * Broadcasts and pending intents are delivered on the main looper, so each send is followed by
 * idling it before any assertion.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;

/** The receiver, the shortcut and the test activities that start and stop the show. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * The one application object of the Robolectric run; every shadow lookup in these tests goes
     * through it.
     */
    private final Application mApp = Application.getInstance();

    @After
    public void tearDown() {
        Device.stopShow();
    }

    /**
     * Pops the next service-stop request that the shadow application recorded and returns its
     * class name, or null when none is queued. Each call consumes one entry.
     */
    private String nextStopped() {
        Intent stop = shadowOf(mApp).getNextStoppedService();
        return stop == null ? null : stop.getComponent().getClassName();
    }

    @Test
    public void playPackageStartsTheShowWithItsCommandLineOrAnEmptyOneAndStopPackageStopsIt() {
        mApp.sendBroadcast(new Intent(AvatarReceiver.ACTION_PLAY_PACKAGE)
                .putExtra(AvatarReceiver.EXTRA_CMDLINE, "-package windy"));
        // Without idling the main looper the receiver would not yet have run when the assertions
        // are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(Device.startRequestedShow().isPlaying());
        assertTrue(Device.engineGot("nOnPlayPackageEvent[-package windy]"));

        // No EXTRA_CMDLINE this time, so the expected event carries an empty argument list:
        // "nOnPlayPackageEvent[]".
        mApp.sendBroadcast(new Intent(AvatarReceiver.ACTION_PLAY_PACKAGE));
        ShadowLooper.idleMainLooper();
        Device.startRequestedShow();
        assertTrue(Device.engineGot("nOnPlayPackageEvent[]"));

        mApp.sendBroadcast(new Intent(AvatarReceiver.ACTION_STOP_PACKAGE));
        ShadowLooper.idleMainLooper();
        assertEquals(Avatar.class.getName(), nextStopped());
    }

    @Test
    public void notificationAlarmAndDeleteShowTheShowNotification() throws Exception {
        Prefs.put("lua.PREFS_NOTIFICATION_SM_ICON", "hat_notification");
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // The alarm is scheduled with the notification alarm intent, so the check after handling
        // it can show that no alarm is left scheduled.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, AvatarReceiver.getNotificationAlarmIntent(mApp));

        // Sending the pending intent directly delivers what the alarm would deliver, without
        // advancing the clock.
        AvatarReceiver.getNotificationAlarmIntent(mApp).send();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(nm).getNotification(AvatarSettings.NOTIFICATION_ID));
        assertNull(shadowOf(am).getNextScheduledAlarm());

        // Cancelling everything first means the next assertion can only pass if the delete intent
        // posts the notification again.
        nm.cancelAll();
        AvatarReceiver.getNotificationDeleteIntent(mApp).send();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(nm).getNotification(AvatarSettings.NOTIFICATION_ID));
    }

    @Test
    public void shortcutAndTestActivitiesRestartTheShowWithTheirCommandLinesAndOffStopsIt() {
        Intent shortcut = new Intent(mApp, AvatarShortcut.class)
                .putExtra(AvatarReceiver.EXTRA_CMDLINE, "-package windy")
                .putExtra(AvatarReceiver.EXTRA_SCENE, "intro")
                .putExtra(AvatarReceiver.EXTRA_REASON, "shortcut");
        // setup() takes the shortcut through create, start and resume; it is expected to finish at
        // once after showing the Loading toast and stopping the running show.
        assertTrue(Robolectric.buildActivity(AvatarShortcut.class, shortcut).setup().get().isFinishing());
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
        assertEquals(Avatar.class.getName(), nextStopped());
        // A show started from the shortcut is expected not to be preemptible.
        assertFalse(Device.startRequestedShow().getCanPreempt());
        // The scene is appended after the command line as " -scene intro"; EXTRA_REASON does not
        // show up in the event.
        assertTrue(Device.engineGot("nOnPlayPackageEvent[-package windy -scene intro]"));
        Robolectric.buildActivity(AvatarShortcut.class, new Intent(mApp, AvatarShortcut.class)
                .putExtra(AvatarReceiver.EXTRA_SCENE, "kpi")).setup();
        Device.startRequestedShow();
        // With no command line the scene is still appended, so the event begins with a space: an
        // empty command line plus " -scene kpi".
        assertTrue(Device.engineGot("nOnPlayPackageEvent[ -scene kpi]"));

        assertTrue(Robolectric.buildActivity(AvatarTest1.class).setup().get().isFinishing());
        assertEquals(Avatar.class.getName(), nextStopped());
        Device.startRequestedShow();
        Robolectric.buildActivity(AvatarTest2.class).setup();
        Device.startRequestedShow();
        Robolectric.buildActivity(AvatarTest3.class).setup();
        Device.startRequestedShow();
        // Only the calibrate events are kept, in the order the engine got them: the first carries
        // the bare package, and the next two also carry the kpi scene.
        assertEquals("[nOnPlayPackageEvent[-package calibrate], nOnPlayPackageEvent[-package calibrate -scene kpi], "
                + "nOnPlayPackageEvent[-package calibrate -scene kpi]]", Device.engine().stream()
                .filter(e -> e.startsWith("nOnPlayPackageEvent[-package calibrate")).collect(Collectors.toList()).toString());

        // AvatarOff finishes immediately; the only effect checked is the stop of the Avatar
        // service.
        assertTrue(Robolectric.buildActivity(AvatarOff.class).setup().get().isFinishing());
        assertEquals(Avatar.class.getName(), nextStopped());
    }
}
