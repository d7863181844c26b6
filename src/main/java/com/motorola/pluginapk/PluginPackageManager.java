package com.motorola.pluginapk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A class to manage Plug-In Package (PluginApk)
 */
public class PluginPackageManager {
    private static final String TAG = "PluginPackageManager";

    private static final String PREFS_INSTALLED_PLUGINS
            = "PluginPackageManager.PREFS_INSTALLED_PLUGINS";

    /**
     * If true, load plugins from SharedPreferences from previous session.
     */
    private static final boolean LOAD_PLUGINS_FROM_SHARED_PREFS = false;

    private static PluginPackageManager mInstance = null;

    // Application context
    Context mAppContext;
    // Local instance of application API object passed
    ApplicationApi mAppApi;
    // Root directory where all plugin apks live
    private String mRootDir;
    // package filter prefix
    private String mPkgFilterPrefix;

    // loaded plugins
    private ArrayList<PluginApk> mLoadedPlugins = new ArrayList<PluginApk>();

    private PluginPackageManager(Context ctxt,
            ApplicationApi api, String installRootDir,
            String filterPrefix) {
        mAppContext = ctxt;
        mAppApi = api;
        // initialize root directory
        if (installRootDir != null) {
            mRootDir = mAppContext.getApplicationInfo().dataDir + "/" + installRootDir;
        } else {
            mRootDir = mAppContext.getApplicationInfo().dataDir;
        }
        if (PluginApk.DEBUG) {
            Log.v(TAG, "PluginPackages Root dir = " + mRootDir);
        }
        mPkgFilterPrefix = filterPrefix;
        // Load all existing packages upon creation
        loadPluginsFromDirectory(new File(mRootDir));
    }
    
    /**
     * Create an singleton instance of PluginPackageManager.
     * This method must be called from the application context. Otherwise
     * this function will fail.
     *
     * @param app an application object
     * @param api an application api to plugin
     * @param installRootDir plugin installation root directory relative
     *     to data directory (can be null)
     * @param pluginPkgFilterPrefix plugin package name prefix applied
     *     to all plug-ins
     *
     * @return a PluginPackageManager instance or null if fails
     */
    public static PluginPackageManager create(Application app,
            ApplicationApi api, String installRootDir, String pluginPkgFilterPrefix) {
        if (mInstance != null) {
            return mInstance;
        }

        try {
            // install class loader hook
            Object pkgInfo = getFieldValue(app.getBaseContext(), "mPackageInfo");
            ClassLoader parentClsLoader = (ClassLoader)getFieldValue(pkgInfo, "mClassLoader");
            PluginClassLoader clsLoader = new PluginClassLoader(parentClsLoader);
            setFieldValue(pkgInfo, "mClassLoader", clsLoader);
        } catch (Exception e) {
            return null;
        }

        mInstance = new PluginPackageManager(app.getApplicationContext(),
                api, installRootDir, pluginPkgFilterPrefix);
        return mInstance;
    }
    
    /**
     * Get PluginPackageManager instance that is created by create() method.
     *
     * @return a PluginPackageManager instance or null if create() wasn't called
     * before.
     */
    public static PluginPackageManager getInstance() {
        return mInstance;
    }

    /**
     * Destroy a singleton instance of PluginPackageManager.
     */
    public static void destroy() {
        if (mInstance == null) {
            return;
        }
        mInstance.mLoadedPlugins.clear();
        mInstance.mAppContext = null;
        mInstance = null;
    }
    
    /**
     * Enable or disable logging.
     *
     * @param enableLogging true to enable logging or false to disable logging
     */
    public static void enableLogging(boolean enableLogging) {
        PluginApk.DEBUG = enableLogging;
    }

    public static Field getClassField(Class cls, String fieldName) {
        Field field = null;
        Class clsCurrent = cls;
        while (clsCurrent != null) {
            try {
                field = clsCurrent.getDeclaredField(fieldName);
                field.setAccessible(true);
                break;
            } catch (Exception e) {
                clsCurrent = clsCurrent.getSuperclass();
            }
        }

        return field;
    }

    public static Object getFieldValue(Object obj, String fName)
            throws NoSuchFieldException, IllegalAccessException {
        Field f = getClassField(obj.getClass(), fName);
        if (f == null) {
            throw new NoSuchFieldException();
        }
        return f.get(obj);
    }

    public static void setFieldValue(Object obj, String fName, Object val)
            throws NoSuchFieldException, IllegalAccessException {
        Field f = getClassField(obj.getClass(), fName);
        if (f == null) {
            throw new NoSuchFieldException();
        }
        f.set(obj, val);
    }

    /**
     * Install a package from a package file path name
     *
     * @param pluginName plugin name
     * @param pkgPath a relative or absolute path to a package file (.apk)
     *
     * @return a PluginApk object pointing to the package loaded or null if fails
     */
    public PluginApk installPackage(String pluginName, String pkgPath) {
        if (pluginName == null || pkgPath == null) {
            return null;
        }
        // check if the package was installed already
        PluginApk apk = getInstalledApk(pluginName);
        if (apk != null) {
            // just remove it first
            uninstallPackage(pluginName);
        }
        String absPkgPath;
        if (pkgPath.charAt(0) == '/') {
            absPkgPath = pkgPath;
        } else {
            absPkgPath = mRootDir + "/" + pkgPath;
        }
        apk = loadPlugin(pluginName, absPkgPath);
        if (apk == null) {
            return null;
        }
        return apk;
    }

    /**
     * Uninstall an existing plugin by name
     *
     * @param plgOrPkgName plugin name or package name of the installed
     * plugin apk to be un-installed
     */
    public void uninstallPackage(String plgOrPkgName) {
        PluginApk apk = getInstalledApk(plgOrPkgName);
        if (apk != null) {
            mLoadedPlugins.remove(apk);
            // Delete all data files that are associated with the package
            apk.getPluginApi().onDeletePackage(apk.getPluginContext());
        }
    }

    private PluginApk loadPlugin(String pluginName, String absPkgPath) {
        PackageInfo pkgInfo =
                mAppContext.getPackageManager().getPackageArchiveInfo(absPkgPath,
                        PackageManager.GET_ACTIVITIES |
                        PackageManager.GET_RECEIVERS |
                        PackageManager.GET_SERVICES);
        if (pkgInfo == null) {
            if (PluginApk.DEBUG) {
                Log.v(TAG, "Plugin package installation/load failed = " +
                        pluginName + "; " + absPkgPath);
            }
            return null;
        }

        // check if the package was loaded already
        PluginApk apk = getInstalledApk(pkgInfo.applicationInfo.packageName);
        if (apk != null) {
            if (PluginApk.DEBUG) {
                Log.v(TAG, "Plugin package already loaded = " +
                        pluginName + "; " + absPkgPath);
            }
            return null;
        }

        // The package's folder under the root; an apk right in the root, or outside it, has its
        // own folder.
        int rootEnd = absPkgPath.startsWith(mRootDir + "/")
                ? absPkgPath.indexOf('/', mRootDir.length() + 1) : -1;
        String pkgRoot = rootEnd < 0 ? new File(absPkgPath).getParent()
                : absPkgPath.substring(0, rootEnd);
        apk = new PluginApk(mAppContext, pluginName,
                mAppApi, absPkgPath, pkgRoot, pkgInfo);
        mLoadedPlugins.add(apk);
        if (PluginApk.DEBUG) {
            Log.v(TAG, "Loaded Plugin package = " +
                    pluginName + "; " + absPkgPath);
        }
        return apk;
    }
    
    private void loadPluginsFromSharedPrefs() {
        // load all packages defined in shared pref.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        Set<String> installedPlugins = prefs.getStringSet(PREFS_INSTALLED_PLUGINS, null);
        if (installedPlugins == null) {
            return;
        }
        for (String absPkgPath: installedPlugins) {
            // find where pluging name ends
            int index = absPkgPath.indexOf('@');
            String pluginName = absPkgPath.substring(0, index);
            String pkgPath = absPkgPath.substring(index + 1, absPkgPath.length());
            loadPlugin(pluginName, pkgPath);
        }
    }
    
    private void loadPluginsFromDirectory(File dir) {
        if (dir.isFile()) {
            String absPkgPath = dir.getAbsolutePath();
            if (absPkgPath.endsWith(".apk")) {
                int index = absPkgPath.lastIndexOf('/');
                String pluginName = absPkgPath.substring(index + 1,
                        absPkgPath.lastIndexOf('.'));
                loadPlugin(pluginName, absPkgPath);
            }
        } else {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    loadPluginsFromDirectory(fileList[i]);
                }
            }
        }
    }
    
    /**
     * Return a list of installed plugins that have been installed so far.
     *
     * @param apkList an existing list if non-null such that each item
     * in the list will be replaced with retrieved PluginApk object
     * to be returned
     *
     * @return a list installed plugins which may be either newly allocated
     * list or the same list passed with retrieved data
     */
    public List<PluginApk> getInstalledApkList(List<PluginApk> apkList) {
        if (apkList == null) {
            apkList = new ArrayList<PluginApk>(mLoadedPlugins);
        } else {
            apkList.clear();
            apkList.addAll(mLoadedPlugins);
        }
        return apkList;
    }

    /**
     * Get the installed plugin count
     *
     * @return a number of PluginApk instances installed
     */
    public int getInstalledApkCount() {
        return mLoadedPlugins == null ? 0 : mLoadedPlugins.size();
    }

    /**
     * Retrieve an installed PluginApk by name
     *
     * @param plgOrPkgName name of the plugin or plugin package name to be retrieved
     * or null if not installed
     */
    public PluginApk getInstalledApk(String plgOrPkgName) {
        if (plgOrPkgName != null) {
            for (int i = 0, size = mLoadedPlugins.size(); i < size; i++) {
                PluginApk apk = mLoadedPlugins.get(i);
                if (apk.mPkgInfo.applicationInfo.packageName.equals(plgOrPkgName)
                        || apk.getName().equals(plgOrPkgName)) {
                    return apk;
                }
            }
        }
        return null;
    }
    
    /**
     * Retrieve an installed PluginApk for Class
     *
     * @param cls class to be lookup for
     */
    public PluginApk getInstalledApk(Class cls) {
        return (cls == null ? null :
                getInstalledApk(findPkgNameFromClassName(cls.getName())));
    }
    
    private String findPkgNameFromClassName(String className) {
        if (className.startsWith(mPkgFilterPrefix)) {
            int pos = className.indexOf('.',
                    mPkgFilterPrefix.length());
            // has package suffix
            if (pos > 0) {
                return className.substring(0, pos);
            }
        }
        return null;
    }
    
    /**
     * Load a class from plugin package of the given class name.
     *
     * @param className name of the class to load
     *
     * @return a Class object of the loaded class or null if not found
     */
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        try {
            PluginApk apk = getInstalledApk(findPkgNameFromClassName(className));
            if (apk != null) {
                // remap if needed
                String targetClass = apk.getMappedClassName(className);
                if (targetClass == null) {
                    targetClass = className;
                }
                Class<?> c = apk.getClassLoader().loadClass(targetClass);
                if (apk.isDefinedInManifest(c)) {
                    return c;
                }
            }
        } catch (ClassNotFoundException cnf) {
            // ignore
        }
        return null;
    }
    
    /**
     * Check whether the intent's component is a PluginActivity of an installed plugin.
     *
     * @param intent intent to resolve activity
     *
     * @return  the ComponentName of the intent if it resolves to a PluginActivity,
     *          or null if resolving fails.
     */
    public ComponentName resolveActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        String pkgName = component != null ? component.getPackageName() : null;
        String clsName = component != null ? component.getClassName() : null;

        if (pkgName == null || clsName == null) {
            if (PluginApk.DEBUG) {
                Log.v(TAG, "Intent is not meant for doodle components");
            }
            return null;
        }
        
        PluginApk apk = getInstalledApk(pkgName);
        if (apk == null) {
            if (PluginApk.DEBUG) {
                Log.v(TAG, "Package not installed = " + pkgName);
            }
            return null;
        }
        
        Class<?> cls = null;
        try {
            cls = apk.getClassLoader().loadClass(clsName);
        } catch (Exception e) {
            if (PluginApk.DEBUG) {
                Log.v(TAG, "Failed to load class", e);
            }
            return null;
        }
        
        try {
            Object obj = cls.newInstance();
            if (!(obj instanceof PluginActivity)) {
                if (PluginApk.DEBUG) {
                    Log.v(TAG, "The resolved class is NOT an instance of PluginActivity or its derived class");
                }
                return null;
            }
        } catch (Exception e) {
            if (PluginApk.DEBUG) {
                Log.v(TAG, "Failed to create an instance", e);
            }
            return null;
        }
        
        return component;
    }
}
