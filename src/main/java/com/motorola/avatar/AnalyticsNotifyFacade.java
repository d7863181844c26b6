/*
 * Connects the cloud service's analytics callbacks to an AvatarAnalytics tracker.
 * setupAnalyticsFacade builds one facade and registers it with CloudService; the facade keeps a
 * single tracker that sessionLaunched creates and configures, that the download and exception
 * callbacks report through, and that sendSessionComplete closes and drops. Callbacks that arrive
 * while no tracker exists do nothing, so sessionLaunched must come first in each session, and
 * downloadCompleted or downloadBlacklisted end it.
 */
package com.motorola.avatar;

import android.content.Context;

import com.motorola.avatar.cloud.client.CloudService;
import com.motorola.avatar.cloud.client.DevicePreferences;
import com.motorola.avatar.cloud.facade.AnalyticsFacade;

/**
 * Routes analytics events from the cloud service to AvatarAnalytics.
 */
public class AnalyticsNotifyFacade {
    public static final String TAG = Avatar.TAG + "-"
            + AnalyticsNotifyFacade.class.getSimpleName();

    public static void setupAnalyticsFacade() {

        AnalyticsFacade analyticsFacade = new AnalyticsFacade() {

            // Null between sessions; while it is non-null a session is open and further
            // sessionLaunched calls are ignored until it completes.
            private AvatarAnalytics mAnalyticsManager = null;

            @Override
            public void sessionLaunched(Context ctx, SessionType type) {

                if (mAnalyticsManager == null) {
                    mAnalyticsManager = new AvatarAnalytics(ctx);
                    mAnalyticsManager.initialize(AvatarAnalytics.getDefaultUID());

                    String dimensionValue = "";
                    // Only CLOUD and ERROR map to a named session type; any other type leaves the
                    // dimension as an empty string.
                    switch (type) {
                        case CLOUD:
                            dimensionValue = "DOWNLOAD_SESSION";
                            break;
                        case ERROR:
                            dimensionValue = "ERROR_SESSION";
                            break;
                        default:
                            break;
                    }

                    mAnalyticsManager.setCustomDimension(AvatarAnalytics.SESSION_TYPE_DIMENSION_INDEX, dimensionValue);
                    int segmentNumber = new DevicePreferences(ctx).getSegmentNumber();
                    // Zero-pads the segment to eight digits, so segment 42 becomes "00000042".
                    mAnalyticsManager.setCustomDimension(AvatarAnalytics.USER_BIN_ONE_HUNDRED_SPLIT,
                            String.format("%08d", segmentNumber));

                    Application app = Application.getInstance();
                    // Application.getVersion returns an empty string until Application.onCreate
                    // has stored the native version string.
                    if (app != null) {
                        mAnalyticsManager.setVersionString(Application.getVersion());
                    }
                }
            }

            @Override
            public void downloadInitiated(long doodleId) {

                if (mAnalyticsManager != null) {
                    mAnalyticsManager.sendView("DownloadInitiated");
                    // The id goes out as the label text and, cast to int, as the event value; ids
                    // beyond the int range wrap, so only the label keeps the full id.
                    mAnalyticsManager.sendEvent("CloudService", "DownloadInitiated",
                            String.valueOf(doodleId), (int) doodleId);
                }
            }

            @Override
            public void downloadFailed(long doodleId, String reason) {
                if (mAnalyticsManager != null) {
                    mAnalyticsManager.sendView("DownloadFailed");
                    mAnalyticsManager.sendEvent("CloudService", "DownloadFailed", reason,
                            (int) doodleId);
                }
            }

            @Override
            public void downloadCompleted(long doodleId, long totalTime, long totalDownloadTime) {

                if (mAnalyticsManager != null) {
                    // Durations arrive in milliseconds and are truncated to whole seconds, so 2500
                    // becomes 2.
                    final long totalTimeSeconds = totalTime / 1000;
                    final long totalDownloadTimeSeconds = totalDownloadTime / 1000;

                    mAnalyticsManager.sendView("DownloadCompleted");
                    mAnalyticsManager.sendEvent("CloudService", "DownloadCompleted", "", 0);
                    mAnalyticsManager.sendEvent("CloudService", "TotalTimeInDownload", ""
                            , (int) totalTimeSeconds);
                    mAnalyticsManager.sendEvent("CloudService", "TotalTimeDownloading", ""
                            , (int) totalDownloadTimeSeconds);

                    // Closing the session here means the next sessionLaunched builds a fresh
                    // tracker.
                    sendSessionComplete();
                }
            }

            @Override
            public void downloadBlacklisted(long doodleId) {
                if (mAnalyticsManager != null) {
                    mAnalyticsManager.sendView("DownloadBlacklisted");
                    sendSessionComplete();
                }
            }

            @Override
            public void downloadVerified(long doodleID) {
                if (mAnalyticsManager != null) {
                    mAnalyticsManager.sendView("DownloadVerified");
                    // Unlike downloadInitiated, the label holds the id after the int cast and the
                    // event value is always 0.
                    mAnalyticsManager.sendEvent("CloudService",
                            "DownloadVerified", String.valueOf((int) doodleID), 0);
                }
            }

            @Override
            public void downloadInvalid(DownloadInvalidReason reason) {

                if (mAnalyticsManager != null) {
                    mAnalyticsManager.sendView("DownloadInvalid");
                    // The reason's constant name is the label and its ordinal the value, so
                    // reordering DownloadInvalidReason changes the reported values.
                    mAnalyticsManager.sendEvent("CloudService",
                            "DownloadInvalid", reason.name(), reason.ordinal());
                }
            }

            @Override
            public void sendException(String description, boolean fatal) {
                if (mAnalyticsManager != null) {
                    mAnalyticsManager.sendException(description, fatal);
                }
            }

            @Override
            public void sendSessionComplete() {
                if (mAnalyticsManager != null) {
                    // Clearing the field after sending makes repeated completion calls do nothing
                    // and lets the next sessionLaunched start over.
                    mAnalyticsManager.sendSessionComplete();
                    mAnalyticsManager = null;
                }
            };
        };

        // Each call of setupAnalyticsFacade registers a new facade with its own empty tracker
        // state.
        CloudService.setAnalyticsFacade(analyticsFacade);
    }
}
