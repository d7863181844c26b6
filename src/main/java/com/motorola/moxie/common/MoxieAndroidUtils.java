package com.motorola.moxie.common;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

public class MoxieAndroidUtils {
	
	private static final String TAG = "MoxieCommon-" + MoxieAndroidUtils.class.getSimpleName();
	
	/*
	 * Opens the store page for the given package id on the main thread
	 */
	public static void viewUrl(String url) {		
		
		// The intent is started on the main looper. FLAG_ACTIVITY_NEW_TASK is needed because an
		// application context is not an activity. url is a package id appended to the store query.
		final Context ctx = MoxieCommon.getAppCtx();

		Handler mainHandler = new Handler(ctx.getMainLooper());
	    if (mainHandler != null && ctx != null) {
	    	mainHandler.post(new Runnable() {
	    		public void run () {
		    	    final Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            try {
		                // The market scheme is tried first. If no activity handles it, the same
		                // intent is retried with the web store address.
		                intent.setData(Uri.parse("market://details?id=" + url));
		                ctx.startActivity(intent);
		            } catch (ActivityNotFoundException e) {
		                // if Google play isn't available
		                intent.setData(Uri.parse(
		                        "http://play.google.com/store/apps/details?id=" + url));
		                ctx.startActivity(intent);
		            }
	    		}  		
	    	});      
	    }		
	}

	public static String getLocale() {
		// Only the language code, e.g. "en", without any country part.
		return Locale.getDefault().getLanguage();
	}

    public static boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager)MoxieCommon.getAppCtx().getSystemService(Context.KEYGUARD_SERVICE);
        return  keyguardManager.isKeyguardLocked();
    }

    /**
     * collapseNotificationsPanel() Makes a call to StatusBarManager to cause an API call
     * to to close the notification panel
     * TODO : Temporary hack to close the notification panel, until Native framework option is explored
     */
	public static void collapseNotificationsPanel() {	
	    // Reaches a hidden status bar method by reflection. Any failure is logged at verbose level
	    // and otherwise ignored.
	    try
	    {
		    //get the status bar manager service
	    	 Object sbm = MoxieCommon.getAppCtx().getSystemService("statusbar");
	    	  
	    	 //get the class StatusBarManager
	    	 Class<?> sbManager = Class.forName("android.app.StatusBarManager");
	    	 Method hideSB = null;
	    	  
	    	 //get the method collapse panels
	    	 hideSB = sbManager.getMethod("collapsePanels");
	    	  
	    	 //invoke the method on the status bar service object to close the notifications panel
	    	 hideSB.invoke(sbm);
	    }
	    catch(Exception e)
	    {
	    	 Log.v(TAG,"Exception: ", e);
	    }
	}

	public static void vibrate(int milliSeconds) {
		// Does nothing when no vibrator service is returned.
		Vibrator vibrator = (Vibrator) MoxieCommon.getAppCtx().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(milliSeconds);
		}
	}
}
