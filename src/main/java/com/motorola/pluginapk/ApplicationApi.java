/*
 * Declares the services a host application supplies to plugin code: analytics events, window
 * setup, widget refresh, and launching or showing host screens such as a history browser, an
 * avatar and a bye-bye dialog. PluginApk keeps one instance, and PluginContext.getAppApi hands it
 * to plugins.
 */
package com.motorola.pluginapk;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

public abstract class ApplicationApi {

	public static final String Action_onStop = "onStop";

	public abstract void sendAnalyticsEvent(String category, String action, String label, int value);

	public abstract void disablePixelPipe(WindowManager.LayoutParams  wl);

	public abstract void refreshWidget();
	
	public abstract String getDoodleCmdLine(Context ctxt, String activityName);

	public abstract Intent getLibraryLaunchIntent(Context ctxt);

	public abstract void showHistoryBrowser(Context applicationContext);

	public abstract void stopAvatar(Context context);

	public abstract void showByeByeDialog(Context applicationContext, String packageName);

	/**
	 * Unlike showByeByeDialog, this returns the Intent and leaves starting it to the caller.
	 */
	public abstract Intent getByeByeDialogLaunchIntent(Context applicationContext, String packageName);

	public abstract Intent getShowContinueIntent(Context applicationContext, String packageName);

	public abstract void startAvatar(Context applicationContext,  String packageName, String rootPackName);
}
