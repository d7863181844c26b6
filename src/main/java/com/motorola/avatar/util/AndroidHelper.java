package com.motorola.avatar.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidHelper {

    /**
     * The versionCode of the calling package, or null when it cannot be read.
     */
    public static Integer getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
