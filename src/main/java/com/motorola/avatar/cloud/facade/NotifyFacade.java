/*
 * Declares callbacks for a new doodle and a finished download, plus checks on whether downloads
 * may start and whether the avatar is enabled.
 */
package com.motorola.avatar.cloud.facade;

import android.content.Context;

public interface NotifyFacade {
    public void onNewDoodle(String name, String doodleTitle);
    public void downloadCompleted(String pkgRoot, String pkg, String sharedDir);
    public boolean shouldDownloadStart(Context context);
    public boolean isAvatarEnabled();
}
