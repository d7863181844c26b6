/*
 * Maps a Context to three app-private directories, a download cache under the cache dir and
 * content and shared folders under the app data dir, and clear deletes all three recursively
 * through IOHelper. Instance methods delegate to the static ones with the stored context.
 */
package com.motorola.avatar.cloud.client;

import android.content.Context;

import com.motorola.avatar.util.IOHelper;

import java.io.File;

public class DeviceStorage {

    Context mContext = null;

    public DeviceStorage(Context context) {
        mContext = context;
    }

    public static File getDownloadCacheDir(Context context) {
        // Only builds the path; nothing here creates the directory.
        File downloadDir = new File(context.getCacheDir(), "download");
        return downloadDir;
    }

    public static File getContentDir(Context context) {
        File downloadDir = new File(context.getApplicationInfo().dataDir, "content");
        return downloadDir;
    }

    public static File getSharedDir(Context context) {
        File downloadDir = new File(context.getApplicationInfo().dataDir, "shared");
        return downloadDir;
    }

    public static void clear(Context context) {
        IOHelper.deleteRecursively(getDownloadCacheDir(context));
        IOHelper.deleteRecursively(getContentDir(context));
        IOHelper.deleteRecursively(getSharedDir(context));
    }

    public File getDownloadCacheDir() {
        return getDownloadCacheDir(mContext);
    }

    public File getContentDir() {
        return getContentDir(mContext);
    }

    public File getSharedDir() {
        return getSharedDir(mContext);
    }

    public void clear() {
        clear(mContext);
    }
}
