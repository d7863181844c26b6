/*
 * Tests what `Application.onCreate` does at start. This covers engine setup, whether avatar is
 * enabled by build config, feature or property, the opt-out notification, the one-time removal of
 * old show data with its deprecation notification, and the boot receiver in the manifest. The
 * runner starts the application before each test, so the first start's service requests are still
 * queued on the shadow application. Tests call `mApp.onCreate()` again to rerun the start against
 * changed state. `tearDown` resets the static `Engine` fields that tests change.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.motorola.avatar.cloud.client.CloudService;
import com.motorola.avatar.cloud.client.DevicePreferences;
import com.motorola.avatar.cloud.client.OnBootService;
import com.motorola.moxie.common.Engine;
import com.motorola.moxie.common.Native;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /**
     * The instance the runner has already started; every test begins with the state that first
     * `onCreate` left.
     */
    private final Application mApp = Application.getInstance();
    private final File mData = new File(mApp.getApplicationInfo().dataDir);

    @After
    public void tearDown() {
        // These fields are static, so a candidate build or logging flag set by one test would
        // otherwise carry into the next test in the same process.
        Engine.buildConfig = Native.MOXIE_RELEASE;
        Engine.loggingEnabled = false;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean deprecationPosted() {
        for (Notification n : notifications().getAllNotifications()) {
            // The deprecation notification is recognised by its custom layout. The first match
            // decides the result, and it counts only if it is also flagged ongoing.
            if (n.contentView != null && n.contentView.getLayoutId() == R.layout.notification_deprecate) {
                return (n.flags & Notification.FLAG_ONGOING_EVENT) != 0;
            }
        }
        return false;
    }

    private static void write(File file, String text) throws IOException {
        // Creates the missing parent folders, so nested paths such as `windyday/app.lua` can be
        // written.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /** Old show data as a previous version left it: a played show, its content and caches. */
    private List<File> oldShows(int sustainedRuns) throws IOException {
        // Three folders under the data dir and one under the cache dir; the list is returned so
        // callers can check each one afterwards.
        List<File> dirs = Arrays.asList(new File(mData, "shared"), new File(mData, "content"),
                new File(mData, "content-images"), new File(mApp.getCacheDir(), "download"));
        // Builds a `persist.lua` line whose quoted table holds the run count; for `sustainedRuns`
        // 2 the table reads `{["sustainedrunCount"] = 2}`.
        write(new File(dirs.get(0), "persist.lua"), "persist = \"{[\\\"sustainedrunCount\\\"] = " + sustainedRuns + "}\"\n");
        write(new File(dirs.get(1), "windyday/app.lua"), "-- show\n");
        write(new File(dirs.get(2), "windyday.png"), "png");
        write(new File(dirs.get(3), "windyday.jar.part"), "jar");
        return dirs;
    }

    @Test
    public void startInitialisesTheEngineEnablesTheAppAndSetsTheCloudAlarm() {
        String data = mData.getPath();
        // Each `engineGot` check expects the engine to have been called with these bracketed
        // arguments during the first start.
        assertTrue(Device.engineGot("initialize[avatar]"));
        assertTrue(Device.engineGot("setWorkingDirectory[" + data + "]"));
        // The tombstone path is the data dir plus `/tombstones/`, and the folder must also exist
        // on disk.
        assertTrue(Device.engineGot("nSetTombstoneDirectory[" + data + "/tombstones/]"));
        assertTrue(new File(mData, "tombstones").isDirectory());
        assertTrue(Application.isAvatarEnabled());
        assertFalse(Avatar.DEBUG);
        assertEquals(Engine.VERSION, Application.getVersion());
        assertTrue(Prefs.contains("PREFS_TIME_FIRST_RUN"));

        // The system runs the service the start asked for; it sets the alarm that starts the sync.
        Intent boot = shadowOf(mApp).getNextStartedService();
        assertEquals(OnBootService.class.getName(), boot.getComponent().getClassName());
        // Running the command does the service's work; with no registration stored, it requests
        // one.
        Robolectric.buildService(OnBootService.class, boot).create().startCommand(0, 1);
        // It asks for a push registration when none is stored (the GCM stand-in keeps it as below).
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(mApp).getNextStartedService().getAction());
        // With a registration id stored, a fresh create of the service starts nothing more, and
        // only the alarm is left to check.
        mApp.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "device-1").commit();
        Robolectric.buildService(OnBootService.class, boot).create();
        assertNull(shadowOf(mApp).getNextStartedService());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The first sync is one hour ahead on the elapsed clock. It then repeats every 12 h 30
        // min, which is 43,200,000 + 1,800,000 = 45,000,000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 60 * 60 * 1000L, alarm.triggerAtTime);
        assertEquals(12 * 60 * 60 * 1000L + 30 * 60 * 1000L, alarm.interval);
        assertEquals(CloudService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Another start registers the facades again and follows the engine's logging flag.
        ReflectionHelpers.setStaticField(CloudService.class, "sNotifyFacade", null);
        ReflectionHelpers.setStaticField(CloudService.class, "sAnalyticsFacade", null);
        Engine.loggingEnabled = true;
        mApp.onCreate();
        assertTrue(Avatar.DEBUG);
        assertNotNull(ReflectionHelpers.getStaticField(CloudService.class, "sNotifyFacade"));
        assertNotNull(ReflectionHelpers.getStaticField(CloudService.class, "sAnalyticsFacade"));
    }

    @Test
    public void buildConfigThreeNeedsTheFeatureOrADebugProperty() {
        Engine.buildConfig = Native.MOXIE_CANDIDATE;
        // Drains everything the first start queued, so the null check below sees only what this
        // `onCreate` asks for.
        while (shadowOf(mApp).getNextStartedService() != null) { } // the first start's requests
        mApp.onCreate();
        assertFalse(Application.isAvatarEnabled());
        // When disabled, the start launches no service and sets no alarm.
        assertNull(shadowOf(mApp).getNextStartedService());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // The system feature alone enables avatar, and the start then launches `OnBootService`
        // again.
        shadowOf(mApp.getPackageManager()).setSystemFeature("com.motorola.avatar", true);
        mApp.onCreate();
        assertTrue(Application.isAvatarEnabled());
        assertEquals(OnBootService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        shadowOf(mApp.getPackageManager()).setSystemFeature("com.motorola.avatar", false);
        // With the feature off, the debug property set to "true" enables it.
        ShadowSystemProperties.override("debug.avatar.enable", "true");
        mApp.onCreate();
        assertTrue(Application.isAvatarEnabled());

        ShadowSystemProperties.override("debug.avatar.enable", "");
        // The first property is cleared, so the persist property alone enables it here, even
        // written in upper case.
        ShadowSystemProperties.override("persist.debug.avatar.enable", "TRUE");
        mApp.onCreate();
        assertTrue(Application.isAvatarEnabled());
    }

    @Test
    public void optOutNotificationIsPostedAtStartUntilTheOptInScreenIsSeen() {
        // No doodle at the first start: nothing posted.
        assertNull(notifications().getNotification(AvatarOptIn.NOTIFICATION_ID));

        // A current doodle name is what makes the next start post the notification.
        new DevicePreferences(mApp).setCurrentDoodleName("windyday");
        mApp.onCreate();
        assertNotNull(notifications().getNotification(AvatarOptIn.NOTIFICATION_ID));

        // Showing `AvatarOptIn` removes the notification, and starts after the screen is closed do
        // not post it again.
        ActivityController<AvatarOptIn> optIn = Robolectric.buildActivity(AvatarOptIn.class).setup();
        assertNull(notifications().getNotification(AvatarOptIn.NOTIFICATION_ID));
        optIn.pause().stop().destroy();
        mApp.onCreate();
        assertNull(notifications().getNotification(AvatarOptIn.NOTIFICATION_ID));
    }

    @Test
    public void oncePerInstallOldShowsAreRemovedAndTheDeprecationNotificationPosted() throws IOException {
        // The first start found no old show data.
        assertFalse(deprecationPosted());

        // Later starts leave both alone.
        List<File> dirs = oldShows(2);
        mApp.onCreate();
        assertFalse(deprecationPosted());
        for (File dir : dirs) assertTrue(dir.exists());

        // An install over a version that played shows: no settings yet.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().clear().commit();
        mApp.onCreate();
        assertTrue(deprecationPosted());
        // All four folders are removed; the path is the failure message.
        for (File dir : dirs) assertFalse(dir.getPath(), dir.exists());

        // Not when the new app is installed.
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        oldShows(2);
        // With this package installed, old data and cleared settings still post nothing.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.google.android.spotlightstories";
        shadowOf(mApp.getPackageManager()).installPackage(store);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().clear().commit();
        mApp.onCreate();
        assertFalse(deprecationPosted());
    }

    @Test
    public void deprecatorFindsPlayedShowsOrOldShowFolders() throws IOException {
        File persist = new File(mData, "shared/persist.lua");
        File content = new File(mData, "content");
        // A `sustainedrunCount` of 0 is not a played show, even when another key is non-zero.
        write(persist, "persist = \"{[\\\"sustainedrunCount\\\"] = 0, [\\\"other\\\"] = 4}\"\n");
        assertFalse(Deprecator.shouldPostNotification(mApp));

        // A non-zero count on any line is enough: the second line's 7 makes the result true.
        write(persist, "persist = \"{[\\\"sustainedrunCount\\\"] = 0}\"\n"
                + "persist2 = \"{[\\\"sustainedrunCount\\\"] = 7}\"\n");
        assertTrue(Deprecator.shouldPostNotification(mApp));

        write(persist, "persist = \"{}\"\n");
        // Even with an empty table, any folder under `content` counts, whatever its name, as
        // `windyday` and `buggynight` both show.
        new File(content, "windyday").mkdirs();
        assertTrue(Deprecator.shouldPostNotification(mApp));
        new File(content, "windyday").delete();
        new File(content, "buggynight").mkdirs();
        assertTrue(Deprecator.shouldPostNotification(mApp));
    }

    @Test
    public void bootCompletedIsReceivedByPlatformReceiver() throws Exception {
        // The manifest must route `BOOT_COMPLETED` to exactly one receiver and must request the
        // permission to receive it.
        List<ResolveInfo> receivers = mApp.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        assertEquals(1, receivers.size());
        assertEquals(PlatformReceiver.class.getName(), receivers.get(0).activityInfo.name);
        PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(info.requestedPermissions)
                .contains(android.Manifest.permission.RECEIVE_BOOT_COMPLETED));
    }
}
