/*
 * Keeps a static lock count and installs the callbacks the cloud client uses to ask whether a
 * download may start and to report a finished one. While any lock is held, both download callbacks
 * do nothing, so the package in use is left alone. A finished download starts the Avatar service
 * with a command line naming the shared directory, the root and the package.
 */
package com.motorola.avatar;

import android.content.Context;
import android.content.Intent;

import com.motorola.avatar.cloud.client.CloudService;
import com.motorola.avatar.cloud.facade.NotifyFacade;

public class CloudNotifyFacade {

    private static final String TAG = Avatar.TAG + "-" + CloudNotifyFacade.class.getSimpleName();

    /**
     * Counts nested holders: two resumed lock activities need two unlocks before downloads are
     * allowed again.
     */
    private static int mLockCount=0;
    private final static int AVATAR_RESTART_WAIT = 5000;

    public static void lockPackage() {
        mLockCount++;
    }

    public static void unlockPackage() {
        // Extra unlocks stop at zero, so the count never goes negative.
        if (mLockCount > 0)
            mLockCount--;
    }

    public static boolean isPackageLocked() {
        return (mLockCount > 0);
    }

    public static void setupCloudService() {
        NotifyFacade notifyFacade = new NotifyFacade() {

            public boolean isAvatarEnabled() {
                return Application.isAvatarEnabled();
            }

            public boolean shouldDownloadStart(Context ctxt) {
                boolean okToDownload = false;

                if (!isPackageLocked()) {
                    // Not locked, so...
                    Avatar svc = Avatar.getInstance();
                    // While the service is playing, the download is refused either way; a restart
                    // AVATAR_RESTART_WAIT ms later is scheduled only when preemption is allowed.
                    if (svc != null) {
                        if (svc.isPlaying()) {
                            if (svc.getCanPreempt()) {
                                // only re-setup when preemption is allowed,
                                // otherwise, let current session finish
                                svc.restart(AVATAR_RESTART_WAIT, false);
                            }
                            return false;
                        }
                        else
                            svc.cancelRestart();
                    }


                    // Reached when the service is absent or not playing, in which case any pending
                    // restart was cancelled above; the current package is handed to
                    // AvatarSettings.onDeletePackage and the download is allowed.
                    AvatarSettings.onDeletePackage(ctxt);
                    okToDownload = true;
                }

                return okToDownload;
            }

            public void onNewDoodle(String name, String doodleTitle) {
                Application.checkPostOptOutNotification(name);
            }

            public void downloadCompleted(String pkgRoot, String pkg, String sharedDir) {
                if (!isPackageLocked()) {

                    String lastPkg =  Prefs.get("PREFS_DL_COMPLETE_PACKAGE_NAME");
                    boolean isEnabled =
                            Prefs.get("lua.PREFS_WIDGET_ENABLED", "false").equals("true");

                    // A repeat report of the package last launched is ignored while the widget is
                    // enabled, so the service is not started again for the same content.
                    if (pkg.equals(lastPkg) && isEnabled)
                        return;

                    Prefs.put("PREFS_DL_COMPLETE_PACKAGE_NAME", pkg);

                    // For sharedDir "/o", root "/r" and pkg "p", this gives "-shared /o -root /r
                    // -package p".
                    String cmdLine = "-shared " + sharedDir + " -root " + pkgRoot + " -package " + pkg;
                    Application app = Application.getInstance();
                    Intent intent = new Intent(app, Avatar.class);
                    intent.putExtra("com.motorola.avatar.EXTRA_CMDLINE", cmdLine);

                    app.startService(intent);
                }
            }
        };

        CloudService.setNotifyFacade(notifyFacade);
    }
}
