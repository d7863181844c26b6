package com.motorola.avatar;

import android.content.Context;
import android.content.Intent;

import com.motorola.avatar.cloud.client.DevicePreferences;
import com.motorola.avatar.cloud.client.OnBootService;
import com.motorola.moxie.common.Native;

import java.io.File;
import java.lang.reflect.Method;

public class Application extends AvatarApplication {
    private static final String TAG = Avatar.TAG + "-" + Application.class.getSimpleName();

    private static final String PROPERTY = "debug.avatar.enable";
    private static final String PERSIST_PROPERTY = "persist.debug.avatar.enable";
    private static final String FEATURE = "com.motorola.avatar";

    private static final boolean REQUIRE_PROPERTY = false;

    private static Application mApp = null;
    private static Context mContext = null;
    private static boolean mAvatarSupported = false;

    private static String mVersionString = "";

    /**
     * The framework constructs this before onCreate, so getInstance is set from then on.
     * getContext stays null until onCreate runs.
     */
    public Application() {
        mApp = this;
    }

    public static Application getInstance() {
        return mApp;
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getVersion() {
        return mVersionString;
    }

    /**
     * Reads a system property via reflection; returns an empty string on any failure.
     */
    public static String getProperty(String property) {
        try {
            if (property == null) {
                return "";
            }

            // SystemProperties is a hidden platform class and has to be reached by reflection. Any
            // failure returns "", which the callers parse as false.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            if (clazz == null) {
                return "";
            }

            Method method = clazz.getDeclaredMethod("get", String.class);
            if (method == null) {
                return "";
            }

            String s = (String) method.invoke(null, property);
            return s != null ? s : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isAvatarEnabled() {
        return mAvatarSupported;
    }

    /**
     * Shows the opt-out notification if it has not been viewed yet and a doodle is set.
     */
    public static void checkPostOptOutNotification(String doodleName) {
        // The notification is shown only if the viewed flag is unset and a doodle name exists. It
        // needs mContext, so call this only after onCreate has set it.
        if (!Prefs.get("PREFS_NOTIFICATION_OPT_OUT_VIEWED", false)) {
            if (doodleName != null) {
                AvatarOptIn.showNotification(mContext);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();

        String pkg = mContext.getPackageName();
        // Only the last package segment is passed, for example "com.motorola.avatar" gives
        // "avatar". A name with no dot is passed whole.
        Native.initialize(pkg.substring(pkg.lastIndexOf(".") + 1));

        Native.setWorkingDirectory(mContext.getApplicationInfo().dataDir);

        // Set the path to the tombstones directory for crash monitor handling.
        String tombstoneDirectory = mContext.getApplicationInfo().dataDir + "/tombstones/";
        File tombstone = new File(tombstoneDirectory);
        // mkdirs also returns false when the directory already exists, so its result is not
        // checked.
        tombstone.mkdirs();
        AvatarNative.nSetTombstoneDirectory(tombstoneDirectory);

        // Follow the native logging setting
        Avatar.DEBUG = Native.isLoggingEnabled();

        // Allow the system feature to enable Avatar
        boolean requireFeature = getPackageManager().hasSystemFeature(FEATURE);

        // Allow the system property to enable Avatar for debugging
        boolean debugEnabled = Boolean.parseBoolean(getProperty(PROPERTY));

        // Allow the persist system property to enable Avatar for debugging
        boolean persistDebugEnabled = Boolean.parseBoolean(getProperty(PERSIST_PROPERTY));

        // Build config 3 requires the feature or one of the debug properties
        mAvatarSupported = false;
        // Any build config other than 3 always enables Avatar. Config 3 needs the feature or a
        // property equal to "true", compared case-insensitively.
        if (Native.getBuildConfig() != Native.MOXIE_CANDIDATE || requireFeature || debugEnabled
                || persistDebugEnabled) {

            mAvatarSupported = true;
        }

        if (isAvatarEnabled()) {
            // Set up the cloud and analytics facades and start the boot service
            CloudNotifyFacade.setupCloudService();
            AnalyticsNotifyFacade.setupAnalyticsFacade();

            Intent i = new Intent(mContext, OnBootService.class);
            mContext.startService(i);
        }

        // Crash monitor will upload crash info from tombstones if they are present
        if (Native.getBuildConfig() == Native.MOXIE_CANDIDATE) {
            CrashMonitor.sendTombstones(this);
        }

        // The version is set after the facades are registered.
        mVersionString = Native.getVersionString();

        final DevicePreferences devPrefs = new DevicePreferences(mContext);
        final String doodleName = devPrefs.getCurrentDoodleName();

        checkPostOptOutNotification(doodleName);

        // This is written once and kept across launches, as epoch milliseconds.
        if (!Prefs.contains("PREFS_TIME_FIRST_RUN")) {
            Prefs.put("PREFS_TIME_FIRST_RUN", System.currentTimeMillis());
        }
    }
}
