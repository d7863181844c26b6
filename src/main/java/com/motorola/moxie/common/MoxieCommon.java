package com.motorola.moxie.common;

import android.content.Context;

public class MoxieCommon {

	private static final String TAG = "MoxieCommon-" + MoxieCommon.class.getSimpleName();

	/*
	 * MoxieCommon is used for stubs and context routines that all Moxie applications might share 
	 * All Moxie applications must contain "Moxie.lib/MoxieCommon.lib"
	 * All Moxie applications must contain "moxie.jar"
	 */
	
	// TODO consider creating a View class refrence 
	static private MoxieView mView = null;				

	// TODO we are storing only one context, is this a good idea?? 
	static private Context mParentCtx = null;

	/**
	 * Keeps the application context rather than ctx itself, so the static field does not hold an
	 * activity. A second call replaces both the view and the context.
	 */
	public static void MoxieCommonInitialize(Context ctx, MoxieView view) {	
		mView = view;
		mParentCtx = ctx.getApplicationContext();

		MoxieSDL.initialize();
		MoxieScheduler.getInstance().setSchedulerContext(mParentCtx, view);
	}

	/**
	 * Only tears down MoxieSDL. The stored context and view are kept.
	 */
	public static void MoxieCommonDestroy() {	
		MoxieSDL.destroy();
	}

	public static Context getAppCtx() {
		return mParentCtx;		
	}

}
