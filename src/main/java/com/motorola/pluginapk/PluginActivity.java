/*
 * Runs plugin activities inside the host's registered activity class. On create it finds the
 * plugin for this class, or for the class named by EXTRA_CLASS. It swaps the base context for a
 * PluginContext so resources come from the plugin APK. It copies theme, icon, logo, label and
 * orientation from the plugin manifest into the activity's ActivityInfo. When launched by class
 * name, it builds that View as content and forwards lifecycle calls to it if it implements
 * Listener.
 */
package com.motorola.pluginapk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class PluginActivity extends Activity {
	
	/**
	 * A root view implementing this gets onCreate after it is built and before setContentView. It
	 * gets every later lifecycle call after the matching super call.
	 */
	public interface Listener {
		public void onCreate(PluginActivity activity, Bundle savedInstanceState);
		public void onDestroy();
		public void onPause();
		public void onResume();
		public void onStart();
		public void onStop();
	}
	
	private static final String TAG = "PluginActivity";
	/**
	 * Set only when the root view implements Listener; while null, the lifecycle overrides forward
	 * nothing.
	 */
	private Listener mListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Class rootViewClass = null;
		
		PluginPackageManager manager = PluginPackageManager.getInstance();
		PluginApk plugin = manager.getInstalledApk(this.getClass());
		// If the manager maps no plugin to this class, the Intent must carry EXTRA_CLASS, as
		// PluginApk.getActivityIntent sets. That class is then loaded and its plugin looked up. A
		// missing extra and a load failure both end in the same exception.
		if (plugin == null) {
			String clsName = getIntent().getStringExtra(PluginApk.EXTRA_CLASS);
			if (clsName == null)
				throw new UnsupportedOperationException("Error: Invalid launch of activity");

	        ClassLoader pluginClassLoader = getClassLoader();
	        try {
	        	rootViewClass = pluginClassLoader.loadClass(clsName);
			} catch (Exception e) {
				throw new UnsupportedOperationException("Error: Invalid launch of activity");
			}
			plugin = manager.getInstalledApk(rootViewClass);
		}
	
		PluginContext pluginContext = new PluginContext();
		// init attaches the activity's current base and replaces that base's resources with the
		// plugin's.
		pluginContext.init(plugin, getBaseContext());
		
		// Need to redirect context's mBase field to the plugin context
		try {
			// ContextWrapper.attachBaseContext throws if a base is already set, so mBase is
			// cleared first. If the field can't be found, the error is only logged and
			// attachBaseContext will then fail.
			Field f = PluginPackageManager.getClassField(ContextWrapper.class, "mBase");
			f.set(this, null);
		} catch (Exception e) {
			if (PluginApk.DEBUG)
				Log.e(TAG, "NoSuchFieldException:  \"mBase\" field not found in ContextWrapper.class", e);
		}
		attachBaseContext(pluginContext);
		
		// Reset the context theme wrapper fields
		try {
			// ContextThemeWrapper caches the theme, resources and inflater of the old base.
			// Clearing them makes each one rebuild from the plugin context on next use.
			Field f = PluginPackageManager.getClassField(ContextThemeWrapper.class, "mTheme");
			f.set(this, null);
	
			f = PluginPackageManager.getClassField(ContextThemeWrapper.class, "mResources");
			f.set(this, null);
	
			f = PluginPackageManager.getClassField(ContextThemeWrapper.class, "mInflater");
			f.set(this, null);
		} catch (Exception e) {
			if (PluginApk.DEBUG)
				Log.e(TAG, "NoSuchFieldException:  \"mTheme/mResources/mInflater\" field not found in ContextThemeWrapper.class", e);
		}
		
		// The lookup uses the runtime class name, so the class that is running must be listed
		// among the plugin manifest's activities.
		ActivityInfo activityInfoManifest = plugin.getActivityInfo(getClass().getName());
		if (activityInfoManifest == null)
			throw new UnsupportedOperationException("Error: activity is not defined in the manifest");

		try {
			ActivityInfo activityInfo = (ActivityInfo) PluginPackageManager.getFieldValue(this, "mActivityInfo");
			// Each value falls back to the plugin application's value when the activity's is zero.
			// For example, an activity theme of 0 takes the application theme. setTheme then
			// applies the result before any content view is set.
			activityInfo.theme = 
					activityInfoManifest.theme != 0 ? activityInfoManifest.theme : plugin.getPkgInfo().applicationInfo.theme;
			activityInfo.icon = 
					activityInfoManifest.icon != 0 ? activityInfoManifest.icon : plugin.getPkgInfo().applicationInfo.icon;
			activityInfo.logo = 
					activityInfoManifest.logo != 0 ? activityInfoManifest.logo : plugin.getPkgInfo().applicationInfo.logo;
			activityInfo.labelRes = 
					activityInfoManifest.labelRes != 0 ? activityInfoManifest.labelRes : plugin.getPkgInfo().applicationInfo.labelRes;
			
			setTheme(activityInfo.theme);
	
			// Orientation is copied as-is, with no fallback.
			activityInfo.screenOrientation = activityInfoManifest.screenOrientation;
			setRequestedOrientation(activityInfo.screenOrientation);
		} catch (Exception e) {
			if (PluginApk.DEBUG)
				Log.e(TAG, "NoSuchFieldException:  \"mActivityInfo\" field not found in Activity.class", e);
		}
	
		if (rootViewClass != null) {
            try {
                // Build the root view with this activity as its context and use it as content view
                Class paramTypes[] = new Class[1];
                paramTypes[0] = Context.class;
                // The root class needs a public constructor taking only a Context, and it must be
                // a View. Otherwise the launch fails with UnsupportedOperationException.
                Constructor c = rootViewClass.getConstructor(paramTypes);
                Object arguments[] = new Object[1];
                arguments[0] = this;

                View v = (View) c.newInstance(arguments);
                if (v instanceof Listener) {
                	mListener = (Listener) v;
                	mListener.onCreate(this, savedInstanceState);
                }
                
                setContentView(v);
            } catch (Exception e) {
                throw new UnsupportedOperationException("Error: Invalid launch of activity");
            } 
        }
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mListener != null)
			mListener.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (mListener != null)
			mListener.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (mListener != null)
			mListener.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();
		if (mListener != null)
			mListener.onStart();
	}


	@Override
	protected void onStop() {
		super.onStop();
		if (mListener != null)
			mListener.onStop();
	}


	@Override
	public Resources getResources() {
		// use our resources from our plugin context
		// if we do not, then the resources available will be from App context
		Context ctxt = getBaseContext();
		// Once onCreate has attached the PluginContext, the plugin's resources are used. Before
		// that, for example during super.onCreate, the normal resources are returned.
		if (ctxt instanceof PluginContext) 
			return ((PluginContext)ctxt).getApk().getResources();
		else 
			return super.getResources();
	}
	
}
