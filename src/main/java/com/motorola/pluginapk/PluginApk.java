package com.motorola.pluginapk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * One loaded plugin APK: its file path, package info, class loader, resources and application
 * object, plus a table of remapped class names.
 */
public final class PluginApk {

    private static final String TAG = "PluginApk";
    // package or host to be specified and used as the string constant on launching of plugin
    public static final String ACTION_ACTIVITY = "com.motorola.pluginapk.ACTIVITY"; 
    public static final String ACTION_RECEIVER = "com.motorola.pluginapk.RECEIVER"; 
    public static final String EXTRA_CLASS = "com.motorola.pluginapk.intentExtra.CLASS"; 
    public static final String EXTRA_ACTION = "com.motorola.pluginapk.intentExtra.ACTION"; 

    static boolean DEBUG = false;

    String mName;
    Resources mPkgResources;
    ClassLoader mPkgClassLoader;
    String mPkgPath;
    String mPkgRoot;
    PackageInfo mPkgInfo;
    Context mAppContext;
    PluginContext mPluginContext;
    PluginApplication mApplication;
    ApplicationApi mAppApi;

    private HashMap<String, String> mClassNamesMap = new HashMap<String, String>();

    private PluginApk() {
    }
    
    /**
     * Resources and the class loader are built before the application class is loaded from the
     * APK. When the manifest names no application class, a plain PluginApplication is used. A
     * named class that fails to load, instantiate or cast throws UnsupportedOperationException.
     * onCreate runs once, as the last step.
     */
    PluginApk(Context ctxt, String plgName, ApplicationApi appApi, String pkgPath, String pkgRoot, PackageInfo pkgInfo) {
        this.mAppContext = ctxt;
        this.mName = plgName;
        this.mAppApi = appApi;
        this.mPkgPath = pkgPath;
        this.mPkgRoot = pkgRoot;
        this.mPkgInfo = pkgInfo;
        // Both fields are still null here, so each getter builds its value and caches it.
        this.mPkgResources = this.getResources();
        this.mPkgClassLoader = this.getClassLoader();
        
        if (this.mPkgInfo.applicationInfo == null || this.mPkgInfo.applicationInfo.className == null)
        	this.mApplication = new PluginApplication();
        else {
        	try {
				Class cls = this.mPkgClassLoader.loadClass(this.mPkgInfo.applicationInfo.className);
				this.mApplication = (PluginApplication) cls.newInstance();
			} catch (Exception e) {
				throw new UnsupportedOperationException("Error: Class referenced in manifest is undefined: "+e);
			}
        }
        
        mApplication.onCreate();
    }

    /**
     * Gets the name of this plugin
     * 
     * @return name
     */    
    public String getName() {
        return mName;
    }

    /**
     * Gets the PackageInfo of this plugin
     * 
     * @return packageInfo
     */    
    public PackageInfo getPkgInfo() {
        return mPkgInfo;
    }   

    /**
     * Gets the ActivityInfo of a Activity that is specified for this plugin in manifest
     * 
     * @param clsName is the name of the activity, including package
     * @return activityInfo
     */    
    public ActivityInfo getActivityInfo(String clsName) {
        // Linear search by fully qualified class name. Returns null when the manifest lists no
        // activities or none match.
        ActivityInfo[] acts;
        if ((acts = mPkgInfo.activities) != null) {
            int size = acts.length;
            for (int i = 0; i < size; i++) {
                if (acts[i].name.equals(clsName))
                    return acts[i];
            }
        }
        return null;
    }   
    
    /**
     * Gets the resources associated with this plugin
     * 
     * @return resources
     */    
    public Resources getResources() {
        // FIXME - support getResources( String locale)
        if (mPkgResources != null) {
            return mPkgResources;
        }

        try {
            // Resources over the APK file, using the host's display metrics and configuration.
            // addAssetPath is invoked by reflection. On failure this returns null, and the next
            // call tries again.
            Constructor<AssetManager> assetMgrCt = AssetManager.class.getConstructor((Class[]) null);
            AssetManager assetMgr = assetMgrCt.newInstance((Object[]) null);
            Method method_addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", new Class[] { String.class });
            method_addAssetPath.invoke(assetMgr, new Object[] { this.mPkgPath });
            Resources res = this.mAppContext.getResources();
            mPkgResources = new Resources(assetMgr, res.getDisplayMetrics(), res.getConfiguration());
        } catch (Exception e) {
            e.printStackTrace();
            mPkgResources = null;
        }

        return mPkgResources;
    }

    /**
     * Gets the class loader associated with this plugin
     * 
     * @return class loader
     */    
    public ClassLoader getClassLoader() {
        if (mPkgClassLoader != null) {
            return mPkgClassLoader;
        }

        // Optimized dex output goes to the app-private "dex" directory. The parent is the host's
        // class loader, so any class the host already has resolves to the host's copy.
        File dexOutputDir = mAppContext.getDir("dex", 0);
        mPkgClassLoader = new DexClassLoader(this.mPkgPath, dexOutputDir.getAbsolutePath(), null, this.mAppContext.getClassLoader());

        return mPkgClassLoader;
    }
    
    /**
     * Gets the package manager for this plugin
     * 
     * @return package manager
     */    
    public PluginPackageManager getPackageManager() {
        // plugin can support multiple plugin apks at some point
        // for now just return the one and only plugin package manager
        return PluginPackageManager.getInstance();
    }
    
    /**
     * Gets the application context for the system
     * 
     * @return application context
     */    
    public Context getApplicationContext() {
        return mAppContext;
    }
    
    /**
     * Gets the plugin context that has been created for this plugin
     * 
     * @return plugin context
     */    
    public PluginContext getPluginContext() {
        if (mPluginContext != null) {
        	return mPluginContext;
        }        
        // The plugin context wraps a fresh package context of the host app. On failure this
        // returns null, and the next call retries.
        try {
            mPluginContext = new PluginContext();
            Context appCtxt = mAppContext.createPackageContext(mAppContext.getPackageName(), 0);
            mPluginContext.init(this, appCtxt);
        } catch (Exception e) {
            // FIXME - we should throw an exception back to the caller
            mPluginContext = null;
        }
        return mPluginContext;
    }
    
    /**
     * Gets the name of the package for this plugin
     * 
     * @return package name
     */    
    public String getPackageName() {
        return this.mPkgInfo.applicationInfo.packageName;
    }
    
    /**
     * Gets the app API required by the plugin
     * 
     * @return app api
     */    
    public ApplicationApi getAppApi() {
        return mAppApi;
    }
    
    /**
     * Gets the plugin API defined by the plugin
     * 
     * @return plugin api
     */    
    public PluginApi getPluginApi() {
    	// Null unless the plugin's application subclass overrides getApi.
    	return mApplication.getApi();
    }
    
    /**
     * For reverse compatibility of class loader with package names across Apk's,
     * we can map the original class name to a new class name, so that the plugin
     * uses the new class name.  For example,
     * 		mapClassName("com.draw.DrawActivity", "com.history.HistoryActivity");
     * @param fromClassName is the name of the class requested
     * @param toClassName is the name of the class that will be instantiated
     */    
    public void mapClassName(String fromClassName, String toClassName) {
    	// One target per source name; mapping the same name again replaces the earlier target.
    	mClassNamesMap.put(fromClassName, toClassName);
    }

    /**
     * Unmap a previously mapped class name
     * @param className is the name of the original class name that was mapped
     */    
    public void unmapClassName(String className) {
    	mClassNamesMap.remove(className);
    }

    /**
     * Return the mapped class name from the original class name
     * @param className is the name of the original class name
     * @return mapped class name or null if not mapped
     */    
    public String getMappedClassName(String className) {
    	return mClassNamesMap.get(className);
    }
    
    /**
     * Only activity classes are checked against the manifest; any other class counts as defined.
     */
    boolean isDefinedInManifest(Class cls) {
        // Look up the class in manifest
        if (PluginActivity.class.isAssignableFrom(cls)) {
        	if (getActivityInfo(cls.getName()) == null)
        		// not defined as allowable activity in the manifest
        		return false;
        	
        } else if (PluginReceiver.class.isAssignableFrom(cls)) {
        	// TODO: check receiver class into manifest
        	// FIXME: not checking properly
        }
        
    	return true;    	
    }
    
    /**
     * Gets the resource id of an application resource
     * 
     * @return resource id
     */    
    public static int getAppResId(String resStr) {
    	// String is in format <package>:<res string>
        PluginPackageManager ppm = PluginPackageManager.getInstance();
        // For example, "drawable/icon" becomes "<host package>:drawable/icon". The lookup uses the
        // host's resources, not the plugin's, and yields 0 when there is no match.
        Context ctxt = ppm.mAppContext;
        return ctxt.getResources().getIdentifier(ctxt.getPackageName()+":"+resStr, null, null);
    }
    
    public static Intent getActivityIntent(Context ctxt, String clsName) {
        // Always targets the host's PluginActivity; the plugin class name travels in EXTRA_CLASS.
        Intent intent = new Intent(ctxt, PluginActivity.class);
    	intent.setAction(ACTION_ACTIVITY);
    	intent.putExtra(EXTRA_CLASS, clsName);
    	return intent;
    }
    
    public static Intent getReceiverIntent(Context ctxt, String clsName, String action) {
        // Always targets PluginReceiver with the fixed ACTION_RECEIVER; the caller's action
        // travels in EXTRA_ACTION.
        Intent intent = new Intent(ctxt, PluginReceiver.class);
    	intent.setAction(ACTION_RECEIVER);
    	intent.putExtra(EXTRA_CLASS, clsName);
    	// action in Intent will be dropped on the broadcast, we pull it out and insert
    	// it into the binder to transfer this info
    	intent.putExtra(EXTRA_ACTION , action);
    	return intent;
    }
    
}
