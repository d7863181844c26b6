package com.motorola.avatar;

import android.content.Context;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.motorola.avatar.cloud.client.DevicePreferences;
import com.motorola.avatar.util.MotorolaSettings;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Wraps a Google Analytics tracker. Every send is dropped unless analytics is enabled,
 * initialized, and privacy is not in effect.
 */
public class AvatarAnalytics {
    public static final String TAG = Avatar.TAG+"-"+AvatarAnalytics.class.getSimpleName();

    public static final boolean DEBUG = false;                   // Enable this for detailed debug output.

    public static final String DEFAULT_UID = "UA-00000000-0";        // The default tracking id
    public static final int CAMPAIGN_DIMENSION_INDEX = 25;
    public static final int USER_BIN_ONE_HUNDRED_SPLIT = 27;

    public static final int SESSION_TYPE_DIMENSION_INDEX = 8;   // The analytics dimension index that holds the session type

    public static final int TOTAL_TIME_IN_DOWNLOAD_SLOT = 7;
    public static final int TOTAL_TIME_DOWNLOADING_SLOT = 8;
    public static final int ANALYTICS_CUSTOM_IDENTITY_DIMENSION = 32;

    public static final String ANALYTICS_CUSTOM_IDENTITY_FILE = "/etc/avatarAnalyticsInfo";

    private String mAnalytics_UID = DEFAULT_UID;        // The current tracking ID
    private Tracker mGaTracker = null;                  // The GoogleAnalytics tracker object
    private GoogleAnalytics mGaInstance = null;         // A google analytics instance to handle all the tracking

    protected boolean mEnabled = true;
    protected boolean mInitialized = false;
    protected boolean mIpAnonymized = true;
    protected boolean mPrivacyEnabled = false;
    /*
     * This is going to hold the Context that can be used when initializing the Analytics. It must be changed
     * whenever there is a context change (change from Avatar Service to Application)
     */
    protected Context mParentService = null;

    public AvatarAnalytics (Context parentService) {
        mParentService = parentService;
    }

    /**
     * This is the only place mPrivacyEnabled is computed, so call it before initialize. Until then
     * the flag stays false.
     */
    public void updateParentContext(Context parentService) {
        mParentService = parentService;

        int helpImprove = MotorolaSettings.getInstance(mParentService).getInt("privacy_help_improve_products", 0);
        // A setting of 0, which is also the default when the setting is absent, means no opt-in.
        // Privacy then turns on and every send is dropped.
        mPrivacyEnabled = (helpImprove == 0);
    }

    public static String getDefaultUID() {
        return DEFAULT_UID;
    }
    /**
     * Sets the version string for the Initialized tracker.
     *
     * @param versionString Version string that is going to be set in all outgoing packages
     */
    public void setVersionString(String versionString) {
        if ((mEnabled) && (!mPrivacyEnabled) && (mGaTracker != null)) {
            mGaTracker.setAppVersion(versionString);
        }
    }

    /**
     * Gets the property value from the property name passed in.
     *
     * @param name Property name to read from the OS
     * @return String that holds the value of the property.
     */
    public static String getProperty(String name) {
        // Never returns null. It returns "" on a null name, a missing class or method, or any
        // reflection failure.
        String value = "";
        try {
            if (name == null)
                return value;

            Class<?> clazz = Class
                    .forName("android.os.SystemProperties");

            if (clazz == null)
                return value;

            Method method = clazz.getDeclaredMethod("get", String.class);

            if (method == null)
                return value;

            value = (String) method.invoke(null, name);

            if (value == null)
                return "";

        } catch (Exception e) {
            return value;
        }
        return value;
    }

    /**
     * Performs an initialize so it can get ready to track states. It uses the GoogleAnalytics framework.
     *
     * It configures the Google Analytics instance to display logs if the AvatarAnalytics.DEBUG flag is set to true. It also creates a tracker instance so that
     * tracked information can be passed to the Google analytics servers.
     *
     * @param UID The tracking id to use
     * @return false if tracking is disabled or privacy is enabled. true otherwise.
     */
    public boolean initialize(String UID) {
        if (!mEnabled || mPrivacyEnabled) {
            return false;
        }

        // Setup runs once per session. While initialized, the UID argument is ignored.
        // sendSessionComplete clears mInitialized, so the next call runs the setup again.
        if (!mInitialized) {
            // Set the UID
            mAnalytics_UID = UID;

            // Set up the tracker
            mGaInstance = GoogleAnalytics.getInstance(mParentService);
            mGaInstance.setDebug(DEBUG);
            mGaTracker = mGaInstance.getTracker(mAnalytics_UID);
            mGaInstance.setDefaultTracker(mGaTracker);
            mGaTracker.setAnonymizeIp(mIpAnonymized);

            // Report uncaught exceptions through the tracker. Installed once, so a crash is not
            // reported again by the reporters of later sessions.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter)) {
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
                        mGaTracker, // Currently used Tracker.
                        GAServiceManager.getInstance(), // Current Google Analytics Service Manager.
                        Thread.getDefaultUncaughtExceptionHandler(),// Current default uncaught exception handler.
                        mParentService));
            }

            // Setup is done
            mInitialized = true;

            // set the default values for different fields
            DevicePreferences devicePreference = new DevicePreferences(mParentService);
            int segmentNumber = devicePreference.getSegmentNumber();
            // The segment is zero-padded to 8 digits; for example, 42 becomes "00000042".
            String userSegment = String.format("%08d", segmentNumber);

            setCustomDimension(USER_BIN_ONE_HUNDRED_SPLIT, userSegment);

            // The following property will let tester to run with campaign data
            String campaignData = getProperty("persist.debug.windyday.campaign");
            // Only a non-empty property is sent. getProperty never returns null.
            if ((campaignData != null) && (!campaignData.equals(""))) {
                setCustomDimension(CAMPAIGN_DIMENSION_INDEX, campaignData);
            }
            String analyticsIdentifier = getAnalyticsIdentifier();
            if (!analyticsIdentifier.equals("")) {
                setCustomDimension(ANALYTICS_CUSTOM_IDENTITY_DIMENSION, analyticsIdentifier);
            }
        }

        return true;
    }


    public String getAnalyticsIdentifier()
    {
        File file = new File(ANALYTICS_CUSTOM_IDENTITY_FILE);
        String Identifier = CrashMonitor.readFileIntoString(file);

        return Identifier;
    }

    /**
     * Enables or disables the tracker.
     *
     * @param enabled Enable Tracking if enabled == true. Disable otherwise.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Checks if the analytics is ready to work.
     *
     * @return true if the tracker has been enabled and initialized. False otherwise.
     */
    public boolean analyticsIsReady() {
        return (mInitialized && mEnabled && !mPrivacyEnabled);
    }

    /**
     *
     * Sends a screenview to the Analytics server.
     *
     * @param viewName A view name to be sent to the server.
     */
    public void sendView(String viewName) {
        if (!analyticsIsReady() || (mGaTracker == null))
            return;

        mGaTracker.sendView(viewName);
    }

    /**
     * Sets a Dimension to be sent along in a screen view hit.
     *
     * @param Index The order that this dimension will presented in Analytics interface. Must be between 1 and 50.
     * @param DimensionName The name to be displayed in the analytics interface
     */
    public void setCustomDimension(int Index, String DimensionName) {
        // Indices outside 1..50 are dropped silently, with no error.
        if (!analyticsIsReady() || (Index < 1) || (Index > 50) || (mGaTracker == null))
            return;

        mGaTracker.setCustomDimension(Index, DimensionName);
    }

    /**
     * Sets a Metric to be sent along in a screen view hit.
     *
     * @param Index The order that this metric will presented in Analytics interface.
     * @param Value The value for this metric. Must be an integer.
     */
    public void setCustomMetric(int Index, int Value) {
        if (!analyticsIsReady() || (mGaTracker == null))
            return;

        // The int is widened to long without loss; the same applies in sendEvent.
        mGaTracker.setCustomMetric(Index, (long) Value);
    }


    /**
     * Sends an event to tracker
     *
     * @param Category The category of the event
     * @param Action The action taken in this event
     * @param Label The label to use in this event
     * @param Value The value of this event. Always needs to be an integer
     */
    public void sendEvent(String Category, String Action, String Label, int Value) {
        if (!analyticsIsReady() || (mGaTracker == null))
            return;

        mGaTracker.sendEvent(Category, Action, Label, (long) Value);
    }

    /**
     * Triggers sending a SessionComplete Hit, dispatches it and resets the initialized state.
     */
    public void sendSessionComplete() {
        // When analytics is not ready, mInitialized is left as it is.
        if (!analyticsIsReady())
            return;

        if (mGaTracker != null) {
            // The session-end marker is set before sendEvent so it goes out with that hit, and
            // cleared after it so later hits of a reused tracker do not end their session.
            // dispatch then flushes it.
            mGaTracker.set("&sc", "end");
            sendEvent("SessionFinish", "endSession", "", 0);
            mGaTracker.set("&sc", null);
            dispatch();
        }
        // The next initialize() call runs the full setup again.
        mInitialized = false;
    }

    /**
     * Used to report unhandled application exceptions back to Analytics. These will show up as crashes
     *
     * @param description A description of what happened
     * @param fatal Whether the exception was fatal
     */
    public void sendException(String description, boolean fatal) {
        if (!analyticsIsReady() || (mGaTracker == null))
            return;

        mGaTracker.sendException(description, fatal);
    }

    /**
     * Forces the Google Tracking Service to dispatch any information that it has.
     */
    public void dispatch() {
        if (!analyticsIsReady())
            return;

        GAServiceManager.getInstance().dispatch();
    }

    /**
     * Changes anonymized flag
     *
     * @param anonymizeMode true if the packages sent to Google services will be anonymized.
     */
    public void setAnonymizeMode(boolean anonymizeMode) {
        // The value is stored even when analytics is not ready, so a later initialize applies it
        // to the new tracker.
        mIpAnonymized = anonymizeMode;
        if (!analyticsIsReady() || (mGaTracker == null))
            return;

        mGaTracker.setAnonymizeIp(mIpAnonymized);
    }
}
