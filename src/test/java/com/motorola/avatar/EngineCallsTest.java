/*
 * Tests the static helpers the engine calls into while a show plays; a show service is started
 * through Device before each test and destroyed after it. The audio, calendar, preference, memory,
 * bitmap and file-search helpers are checked against Robolectric shadows of the system services,
 * the system clock and temporary files. Engine notifications are read back from the log lines
 * written under Engine.TAG. Private fields of AvatarAudio and Avatar are reached by reflection, to
 * reset volume tracking and to get at the overlay window and its view.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Debug;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.TimeZone;

/** The calls the engine makes into the app while a show plays. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    private final Application mApp = Application.getInstance();
    private Avatar mShow;

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The show service is created and started with the command line "-package x" and the
        // reason "launcher"; the overlay test needs it running.
        mShow = Device.startShow(Device.showIntent("-package x", "launcher"));
    }

    @After
    public void tearDown() {
        // Destroys the show and interrupts its start monitor thread, so nothing from this test
        // runs into the next one.
        Device.stopShow();
    }

    @Test
    public void volumeChangesAfterTheFirstReadingReachTheEngineAsEdges() throws Exception {
        Field last = AvatarAudio.class.getDeclaredField("mLastObservedVolume");
        last.setAccessible(true);
        // The last observed volume is static and survives between tests, so it is set to -1 to
        // mean no reading yet; the first read then sends no edge.
        last.setInt(null, -1); // nothing read yet in this process
        AudioManager am = (AudioManager) mShow.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        assertEquals(5, AvatarAudio.updateVolumeLevel());
        am.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0);
        assertEquals(3, AvatarAudio.updateVolumeLevel());
        am.setStreamVolume(AudioManager.STREAM_SYSTEM, 6, 0);
        // Reading twice at 6 means the second read sees no change, so only one volume-up event is
        // expected.
        AvatarAudio.updateVolumeLevel();
        AvatarAudio.updateVolumeLevel();

        // 5 is the first reading and sends nothing. 5 to 3 gives nOnVolumeDown[3], 3 to 6 gives
        // nOnVolumeUp[6], and the repeated 6 gives nothing.
        assertEquals("[nOnVolumeDown[3], nOnVolumeUp[6]]",
                Device.engine().stream().filter(e -> e.startsWith("nOnVolume")).toList().toString());
    }

    @Test
    public void audioGettersFollowTheAudioManagerAndFocusIsRequested() {
        AudioManager am = (AudioManager) mShow.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadow = shadowOf(am);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        am.setWiredHeadsetOn(true);
        am.setMicrophoneMute(true);
        shadow.setIsMusicActive(true);
        am.setSpeakerphoneOn(true);
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        am.setMode(AudioManager.MODE_IN_CALL);

        assertEquals(4, AvatarAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A wired headset that is on is reported as 1.
        assertEquals(1, AvatarAudio.getHeadsetState());
        assertTrue(AvatarAudio.isMicrophoneMute());
        assertTrue(AvatarAudio.isMusicActive());
        assertTrue(AvatarAudio.isSpeakerphoneOn());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, AvatarAudio.getRingerMode());
        assertEquals(AudioManager.MODE_IN_CALL, AvatarAudio.getMode());

        // Focus is asked for on the given stream with AUDIOFOCUS_GAIN, and the shadow grants it
        // unless told otherwise.
        assertTrue(AvatarAudio.requestFocus(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.STREAM_MUSIC, shadow.getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadow.getLastAudioFocusRequest().durationHint);
        // A failed response from the shadow makes requestFocus return false.
        shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(AvatarAudio.requestFocus(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void calendarGivesZoneTimesAndDates() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A half-hour zone shows that getTimeZone drops the fraction toward zero (5.5 gives 5,
            // -3.5 gives -3), while getTimeZoneExact keeps it.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            assertEquals(5, AvatarCalendar.getTimeZone());
            assertEquals(5.5f, AvatarCalendar.getTimeZoneExact(), 0f);
            int[] local = AvatarCalendar.getLocalTime();
            int[] gmt = AvatarCalendar.getGMTTime();
            // This is local minus GMT in minutes, wrapped into 0..1439 by adding 1440 before the
            // modulo; for +05:30 it is 330. The one-minute margin covers a minute turning between
            // the two reads.
            int minutes = ((local[0] - gmt[0]) * 60 + local[1] - gmt[1] + 1440) % 1440;
            assertTrue("local " + local[0] + ":" + local[1] + ", GMT " + gmt[0] + ":" + gmt[1],
                    minutes >= 329 && minutes <= 331);
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            assertEquals(-3, AvatarCalendar.getTimeZone());
            assertEquals(-3.5f, AvatarCalendar.getTimeZoneExact(), 0f);

            LocalDate today = LocalDate.now();
            // getDate numbers the weekday with Sunday as 1. java.time counts Monday as 1 through
            // Sunday as 7, so Sunday maps to 1, Monday to 2 and Saturday (6) to 7.
            int sundayFirst = today.getDayOfWeek() == DayOfWeek.SUNDAY ? 1 : today.getDayOfWeek().getValue() + 1;
            assertArrayEquals(new int[] {today.getDayOfMonth(), today.getMonthValue(), today.getYear(), sundayFirst},
                    AvatarCalendar.getDate());
            LocalDate tomorrow = today.plusDays(1);
            LocalDate yesterday = today.minusDays(1);
            assertEquals(1, AvatarCalendar.getDateDifferenceInDays(tomorrow.getDayOfMonth(), tomorrow.getMonthValue(), tomorrow.getYear()));
            assertEquals(-1, AvatarCalendar.getDateDifferenceInDays(yesterday.getDayOfMonth(), yesterday.getMonthValue(), yesterday.getYear()));
        } finally {
            // The process-wide default zone is restored even when an assertion fails, since other
            // tests read it.
            TimeZone.setDefault(zone);
        }
        // getWallClockTime is in seconds since the epoch; allowing one second covers a second
        // boundary between the two reads.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - AvatarCalendar.getWallClockTime()) <= 1);
    }

    @Test
    public void keptTimesAreGivenInSecondsAndAFutureOneIsReset() {
        long now = System.currentTimeMillis();
        // Kept times are stored in milliseconds. One day ago (86,400,000 ms) comes back as the
        // same instant in seconds.
        Prefs.put("PREFS_TIME_FIRST_RUN", now - 86_400_000L);
        assertEquals((int) ((now - 86_400_000L) / 1000), AvatarCalendar.getFirstRunTime());
        // A first-run time a day ahead is treated as invalid. The getter returns about now and
        // writes a time no later than now back to the preferences.
        Prefs.put("PREFS_TIME_FIRST_RUN", now + 86_400_000L);
        assertTrue(Math.abs(AvatarCalendar.getFirstRunTime() - now / 1000) <= 1);
        assertTrue(Prefs.get("PREFS_TIME_FIRST_RUN", 0L) <= System.currentTimeMillis());

        // An opt-out view time that was never stored reads as 0.
        assertEquals(0, AvatarCalendar.getViewedOptOutTime());
        Prefs.put("PREFS_TIME_OPT_OUT_VIEWED", now - 1000);
        assertEquals((int) ((now - 1000) / 1000), AvatarCalendar.getViewedOptOutTime());
        Prefs.put("PREFS_TIME_OPT_OUT_VIEWED", now + 86_400_000L);
        assertTrue(Math.abs(AvatarCalendar.getViewedOptOutTime() - now / 1000) <= 1);
    }

    @Test
    public void prefsReadBooleansAndNumbersKeptAsText() {
        // Values stored as text are parsed on read when a boolean or long default is given: "true"
        // gives true and "42" gives 42.
        Prefs.put("flag", "true");
        Prefs.put("number", "42");
        assertTrue(Prefs.get("flag", false));
        assertEquals(42L, Prefs.get("number", 0L));
    }

    @Test
    public void memoryClassFollowsTotalMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        long mib = 1024 * 1024L;
        // Each boundary is tested together with the byte past it. 1548 MiB is still MC_1GB but one
        // byte more is MC_2GB, and the same split applies at 2572 and 3596 MiB.
        long[] totals = {1548 * mib, 1548 * mib + 1, 2572 * mib, 2572 * mib + 1, 3596 * mib, 3596 * mib + 1};
        Utils.MemoryClass[] classes = {Utils.MemoryClass.MC_1GB, Utils.MemoryClass.MC_2GB, Utils.MemoryClass.MC_2GB,
                Utils.MemoryClass.MC_3GB, Utils.MemoryClass.MC_3GB, Utils.MemoryClass.MC_4GB};
        for (int i = 0; i < totals.length; i++) {
            info.totalMem = totals[i];
            shadowOf(am).setMemoryInfo(info);
            assertEquals(classes[i], Utils.getDeviceMemoryClass());
        }
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a PNG, creating the parent folders
     * first.
     */
    private static void png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void bitmapsLoadFromAnAbsolutePathOrUnderTheDataFolder() throws Exception {
        File absolute = mTmp.newFile("a.png");
        png(absolute, 3, 2);
        File data = new File(mApp.getApplicationInfo().dataDir);
        png(new File(data, "icons/b.png"), 5, 4);

        // The width shows which file was loaded. An absolute path is read as given, a relative one
        // is read under the app data folder, and a missing file gives null.
        assertEquals(3, Utils.loadBitmap(absolute.getAbsolutePath()).getWidth());
        assertEquals(5, Utils.loadBitmap("icons/b.png").getWidth());
        assertNull(Utils.loadBitmap("icons/missing.png"));
    }

    @Test
    public void fileSearchGoesAsDeepAsAsked() throws Exception {
        File root = mTmp.newFolder("root");
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/show.lua").createNewFile();

        // show.lua sits in root/a/b, so a depth of 3 does not reach it and a depth of 4 does. The
        // two-argument form also finds it, and a part of the name such as "how.l" is enough to
        // match.
        assertNull(Utils.findFile(root, "show", 3));
        assertEquals(new File(root, "a/b/show.lua"), Utils.findFile(root, "show", 4));
        assertEquals(new File(root, "a/b/show.lua"), Utils.findFile(root, "how.l"));
    }

    /**
     * Makes Debug.getPss return 4321, so the sampled value can be recognised.
     */
    @Implements(Debug.class)
    public static class ShadowPss {
        @Implementation
        protected static long getPss() {
            return 4321;
        }
    }

    @Test
    @Config(shadows = ShadowPss.class)
    public void pssIsSampledWhileTheShowPlays() throws Exception {
        long end = SystemClock.uptimeMillis() + 2000;
        // Sampling runs in the background while the show plays, so the test polls every 20 ms and
        // fails once 2000 ms of uptime pass without the value.
        while (MemoryMonitor.getPss() != 4321) {
            assertTrue("PSS not sampled", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void overlayWindowTakesEachParameterItIsAskedFor() throws Exception {
        // The overlay and its view are private to the show, so they are read by reflection.
        Field field = Avatar.class.getDeclaredField("mOverlay");
        field.setAccessible(true);
        AvatarOverlay overlay = (AvatarOverlay) field.get(mShow);
        Field viewField = Avatar.class.getDeclaredField("mView");
        viewField.setAccessible(true);
        View view = (View) viewField.get(mShow);

        // WPARAM_ALL makes every argument take effect; the checks below show which argument lands
        // in which field.
        overlay.setParams(10, 20, 100, 200, false, false, 0.5f, true, 0, 4, false, true, false, AvatarOverlay.WPARAM_ALL);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(10, params.x);
        assertEquals(20, params.y);
        assertEquals(100, params.width);
        assertEquals(200, params.height);
        assertEquals(0.5f, params.alpha, 0f);
        assertTrue(overlay.getOpaque());
        assertEquals(2005, params.type);
        assertEquals(4, params.screenOrientation);
        assertFalse(overlay.getTouchable());
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertTrue(overlay.getTouchableOutsideBounds());
        assertFalse(overlay.getKeepsScreenOn());

        // only the parts named by the update flags change
        overlay.move(30, 40, 8, 9, true, false);
        Point real = new Point();
        ((WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(real);
        // x moves to 30. With full screen on, width and height become the display's real size plus
        // 8 and 9 rather than the values themselves.
        assertEquals(30, params.x);
        assertEquals(real.x + 8, params.width);
        assertEquals(real.y + 9, params.height);
        assertTrue(overlay.getFullScreen());
        assertEquals(0.5f, params.alpha, 0f);
        assertFalse(overlay.getTouchable());

        // Only the window type and the touch settings follow this call, as its update flags name
        // them; the zero position, size and alpha are left as they were.
        overlay.setParams(0, 0, 0, 0, false, false, 0, false, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0,
                true, false, true, AvatarOverlay.WPARAM_TYPE | AvatarOverlay.WPARAM_TOUCH);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertTrue(overlay.getTouchable());
        assertFalse(overlay.getTouchableOutsideBounds());
        assertFalse(overlay.getKeepsScreenOn());
        // Screen lock sets FLAG_KEEP_SCREEN_ON, and the orientation is written into the same
        // params.
        overlay.setScreenLock(true);
        overlay.setOrientation(1);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1, params.screenOrientation);
        // Every change edits one LayoutParams object in place, and the view keeps that same
        // instance.
        assertSame(params, view.getLayoutParams());
    }
}
