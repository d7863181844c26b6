/*
 * Checks the static helpers in MoxieAndroidPower, MoxieAndroidUtils and MoxieSDL against
 * Robolectric shadows: charger and battery state, screen, store links, language, keyguard,
 * vibration, audio output and engine pause/resume. Inputs are staged through shadows and sticky
 * broadcasts. Results come back as return values or as the strings in Device.engine(). A show is
 * started before each test, and tearDown releases the audio track and stops the show so static
 * MoxieSDL and Device state doesn't reach the next test.
 */
package com.motorola.moxie.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.Vibrator;

import com.motorola.avatar.Application;
import com.motorola.avatar.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MoxieCallsTest {
    private final Application mApp = Application.getInstance();

    @Before
    public void setUp() {
        Device.startShow(Device.showIntent("-package x", "launcher"));
    }

    @After
    public void tearDown() {
        // Releases any track a test created; the audio test shows that the next audioInit then
        // builds a new track.
        MoxieSDL.audioQuit();
        Device.stopShow();
    }

    private void battery(int plugged) {
        // Sticky, so a later reader of the battery state still gets this intent; level 45 on scale
        // 50 is 90 percent.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
    }

    @Test
    public void powerReportsChargerBatteryLevelAndScreen() {
        battery(BatteryManager.BATTERY_PLUGGED_USB);
        // USB is reported as 2, AC as 1 and wireless as 0.
        assertEquals(2, MoxieAndroidPower.getDeviceChargeStatus());
        assertEquals(90, MoxieAndroidPower.getBatteryLevel());
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(1, MoxieAndroidPower.getDeviceChargeStatus());
        battery(BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertEquals(0, MoxieAndroidPower.getDeviceChargeStatus());

        // A non-interactive PowerManager stands for the screen being off.
        shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertFalse(MoxieAndroidPower.isScreenOn());
    }

    @Test
    public void storePageOpensInTheStoreAppOrElseOnTheWeb() {
        // With this check on, startActivity fails for an intent no registered activity resolves,
        // so which app opens depends on the filters added below.
        shadowOf(mApp).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(browser);
        // At first only an http browser exists, so the store link must fall back to the web URL.
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(browser, web);

        MoxieAndroidUtils.viewUrl("com.example.show");
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.example.show"), opened.getData());
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName store = new ComponentName("store", "store.Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(store);
        // A market: handler now exists, so the same call opens the store scheme instead.
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(store, market);

        MoxieAndroidUtils.viewUrl("com.example.show");
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("market://details?id=com.example.show"), shadowOf(mApp).getNextStartedActivity().getData());
    }

    @Test
    public void utilsReportLanguageKeyguardAndVibrate() {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored even if the assertion fails; only the
        // language part, fr, is reported.
        try {
            Locale.setDefault(new Locale("fr", "CA"));
            assertEquals("fr", MoxieAndroidUtils.getLocale());
        } finally {
            Locale.setDefault(locale);
        }

        shadowOf((KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        assertTrue(MoxieAndroidUtils.isKeyguardLocked());

        MoxieAndroidUtils.vibrate(120);
        // The vibrator shadow records the duration of the last vibration.
        assertEquals(120, shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void audioTrackIsSetUpPlaysWhatIsWrittenAndIsStoppedOnQuit() {
        // The asserted 883 frames is these 3529 bytes split into 4-byte frames and rounded up
        // (882.25 becomes 883).
        ShadowAudioTrack.setMinBufferSize(3529);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every byte handed to any track so the write below can be measured.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));

        // 0 means success; the new track is playing at once, with 2 channels at 22050 Hz.
        assertEquals(0, MoxieSDL.audioInit(22050, true, true, 100));
        AudioTrack track = MoxieSDL.mAudioTrack;
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(2, track.getChannelCount());
        assertEquals(22050, track.getSampleRate());
        assertEquals(883, track.getBufferSizeInFrames());
        // a track that is set up is kept
        assertEquals(0, MoxieSDL.audioInit(44100, false, false, 100));
        assertSame(track, MoxieSDL.mAudioTrack);

        // Eight bytes in, eight bytes passed to the track.
        MoxieSDL.audioWriteByteBuffer(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        assertEquals(8, written.size());

        // Quitting stops the track and drops it, so the next init builds a different one.
        MoxieSDL.audioQuit();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        MoxieSDL.audioInit(44100, false, false, 100);
        assertNotSame(track, MoxieSDL.mAudioTrack);
    }

    @Test
    public void engineIsPausedAndResumedOnlyFromTheMatchingState() {
        // The focus and surface flags are static, so finally restores them and resumes, leaving
        // later tests with a running engine.
        try {
            MoxieSDL.handlePause();
            // The second pause while already paused adds nothing, and resuming without focus is
            // refused.
            MoxieSDL.handlePause();
            MoxieSDL.mHasFocus = false;
            MoxieSDL.handleResume();
            assertEquals(1, Device.engine().stream().filter("nativePause[]"::equals).count());
            assertFalse(Device.engineGot("nativeResume[]"));

            MoxieSDL.mHasFocus = true;
            // With focus back, resume reaches the engine.
            MoxieSDL.handleResume();
            assertTrue(Device.engineGot("nativeResume[]"));

            // without a surface there is nothing to pause; losing it pauses first
            MoxieSDL.mIsSurfaceReady = false;
            // Paused with no surface: the pause count stays at 1.
            MoxieSDL.handlePause();
            assertEquals(1, Device.engine().stream().filter("nativePause[]"::equals).count());
            MoxieSDL.mIsSurfaceReady = true;
            // surfaceDestroyed pauses, raising the count to 2; the resume that follows is refused,
            // so there is still only one nativeResume.
            MoxieSDL.surfaceDestroyed(null);
            MoxieSDL.handleResume();
            assertEquals(2, Device.engine().stream().filter("nativePause[]"::equals).count());
            assertEquals(1, Device.engine().stream().filter("nativeResume[]"::equals).count());
        } finally {
            MoxieSDL.mHasFocus = true;
            MoxieSDL.mIsSurfaceReady = true;
            MoxieSDL.handleResume();
        }
    }
}
