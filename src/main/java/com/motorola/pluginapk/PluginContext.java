/*
 * A ContextWrapper whose resources and assets come from one plugin APK instead of its base
 * context. It is built with no base and must get its plugin and base through init before use,
 * since getResources reads mApk.
 */
package com.motorola.pluginapk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * @see Context
 */

public class PluginContext extends ContextWrapper {

	private static final String TAG = "PluginContext";
	private PluginApk mApk;

	// No using  PluginContext(Context base)
	public PluginContext(){
		super(null);
	}
	
	final void init(PluginApk apk, Context ctxt){
		attachBaseContext(ctxt);
		mApk = apk;
		try {
			// This also patches the base context itself, so code that reaches the base directly
			// sees plugin resources and a fresh theme. Failures are only printed.
			PluginPackageManager.setFieldValue(ctxt, "mResources", apk.getResources());
			PluginPackageManager.setFieldValue(ctxt, "mTheme", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public AssetManager getAssets() {
		return getResources().getAssets();
	}

	@Override
	public Resources getResources() {
		// the only resources the plugin can access are those internal to the plugin
		return mApk.getResources();
	}

	public PluginApk getApk() {
		return mApk;
	}

	public ApplicationApi getAppApi() {
		return mApk.mAppApi;
	}

}
