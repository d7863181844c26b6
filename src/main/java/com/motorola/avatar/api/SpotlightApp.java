/*
 * Entry point for the plugin package: install copies and loads the bundled APK into the app's dex
 * directory and instantiates the implementation class from the new loader. It records the package
 * and native library paths on the instance and keeps it as a process-wide instance returned by
 * getInstance. Resources for the package are built on the first patch call and reused afterwards.
 */
package com.motorola.avatar.api;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.File;

public abstract class SpotlightApp {
	
	private final static String TAG = "SpotlightApp";
	
	private final static String INSTALL_DIR_NAME = "dex";
	private final static String SPOTLIGHT_APP = "spotlightstories.apk";
	
	private static SpotlightApp sInstance = null;
	
	private String mPkgPath = null;
	private String mNativeLibPath = null;
	private Resources mResources = null;
	
	public static SpotlightApp install(Application appCtxt) {
		File dexInternalStoragePath = appCtxt.getDir(INSTALL_DIR_NAME, 0);
		ClassLoader cl = InstallApk.install(appCtxt, SPOTLIGHT_APP, dexInternalStoragePath);
		SpotlightApp app = null;
		if(cl != null) {
			try {
				Class clazz = cl.loadClass("com.motorola.avatar.SpotlightAppImpl");
				// The loaded class needs a public no-argument constructor and must extend this
				// class, or the cast throws and install returns null.
				app = (SpotlightApp) clazz.newInstance();
				if (app != null) {
					String libPath = dexInternalStoragePath.getAbsolutePath();
					String pkgPath = libPath + "/" + SPOTLIGHT_APP;
					app.init(pkgPath, libPath);
				}
				// Only reached on success, so a failed install leaves any earlier instance in
				// place.
				sInstance = app;
			} catch (Exception e) {
				e.printStackTrace();
				app = null;
			}
		}
		return app;
	}
	
	public static SpotlightApp getInstance() {
		return sInstance;
	}
	
	public abstract void onCreate(Application appCtxt);
	
	private void init(String pkgPath, String libPath) {
		mPkgPath = pkgPath;
		mNativeLibPath = libPath;
	}
	
	public void patchContext(Context ctxt) {
		// Built once and shared by both patch methods; a null from getResources is retried on the
		// next call.
		if (mResources == null) {
			mResources = InstallApk.getResources(ctxt, mPkgPath);
		}
		InstallApk.patchContext(ctxt, mResources);
	}

	public ContextWrapper patchContextWrapper(ContextWrapper appComponentCtxt) {
		if (mResources == null) {
			mResources = InstallApk.getResources(appComponentCtxt, mPkgPath);
		}
		return InstallApk.patchContextWrapper(appComponentCtxt, mResources);
	}

	public String getNativeLibDir() {
		return mNativeLibPath;
	}

	
}
