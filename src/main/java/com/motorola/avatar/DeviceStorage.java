/*
 * Gives the app's four storage directories: download under the cache directory, and
 * content-images, content and shared under the data directory. Each getter creates a missing
 * directory with mkdirs and returns the File whether or not creation succeeded.
 */
package com.motorola.avatar;

import android.content.Context;

import java.io.File;

public class DeviceStorage {

	
	static public File getDownloadCacheDir (final Context context) {
		File downloadDir = new File (context.getCacheDir(), "download");
		if (downloadDir.exists() == false)
			downloadDir.mkdirs();
		return downloadDir;
	}

	static public File getImageContentDir (final Context context) {
		File contentDir = new File (context.getApplicationInfo().dataDir, "content-images");
		if (contentDir.exists() == false)
			contentDir.mkdirs();
		return contentDir;
	}

	static public File getContentDir (final Context context) {
		File contentDir = new File (context.getApplicationInfo().dataDir, "content");
		if (contentDir.exists() == false)
			contentDir.mkdirs();
		return contentDir;
	}

	static public File getSharedDir (final Context context) {
		File sharedDir = new File (context.getApplicationInfo().dataDir, "shared");
		if (sharedDir.exists() == false)
			sharedDir.mkdirs();
		return sharedDir;
	}
}
