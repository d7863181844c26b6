/*
 * Copies an APK bundled in the app's assets into a private directory and loads it through a
 * DexClassLoader whose parent is the app's own loader. It then writes that loader into the app's
 * package info object by reflection, so later class lookups by the app go through it. The install
 * path runs install, then prepareDex (copy, support check, native library extraction), then loader
 * creation, then the field swap. The resource helpers need the copied file's path, so they come
 * after install: they build a Resources object over the package and write it into a context's
 * private fields. Private fields are located by walking the class hierarchy by name.
 */
package com.motorola.avatar.api;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;
import android.view.ContextThemeWrapper;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class InstallApk {
	
	private final static String TAG = "InstallApk";
	
	private final static int BUFSIZE = 1024;
	
	public static ClassLoader install(Application appCtxt, String apkFileName, File outputDir) {
		// The copy keeps its asset name inside outputDir, and outputDir doubles as the loader's
		// optimized-dex and native library directory; for example, asset spotlightstories.apk
		// lands at outputDir/spotlightstories.apk.
		File dexInternalStoragePath = new File(outputDir, apkFileName);
		ClassLoader cl = null;
		
		if (prepareDex(appCtxt, dexInternalStoragePath, apkFileName)) {

			// With the app's loader as parent, standard parent-first delegation resolves any class
			// the app already has before looking in the copied APK.
			cl = new DexClassLoader(dexInternalStoragePath.getAbsolutePath(), outputDir.getAbsolutePath(),
					outputDir.getAbsolutePath(), appCtxt.getClassLoader());
			Log.v(TAG, "    dex class loader = " +cl);
			if (cl != null) {
				//change the class loader for the app
				Context cwi;		// ContextImpl of the app
				Object mpi;			// LoadedApk
				try {
					cwi = appCtxt.getBaseContext();

					// If mPackageInfo or mClassLoader is not found, NoSuchFieldException reaches
					// the catch and install returns null even though a loader was built.
					mpi = getFieldValue(cwi, "mPackageInfo");
					setFieldValue(mpi, "mClassLoader", cl);
					Log.v(TAG, "    Class loader changed in APP");
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}				
			}
			Log.v(TAG, "    Install SUCCESS, classloader = "+cl);
		}
		else {
			Log.v(TAG, "    Install FAILED");
		}
		return cl;
	}
	
	/**
	 * Clears the component's mBase and, for ContextThemeWrapper subclasses, its cached theme,
	 * resources and inflater, then returns a new wrapper around the old base whose constructor
	 * writes res into that base. Each field group has its own try, so a failure on the theme
	 * fields does not undo clearing mBase.
	 */
	public static ContextWrapper patchContextWrapper(ContextWrapper appComponentCtxt, Resources res) {
		// Read before mBase is cleared below; afterwards only the returned wrapper still reaches
		// this base context.
		Context ctxt = appComponentCtxt.getBaseContext();

		ContextWrapper plgContext = new PlgContextWrapper(ctxt, res);

		try {
			Field f = getClassField(ContextWrapper.class, "mBase");
			f.set(appComponentCtxt, null);
		} catch (Exception e) {
			Log.e(TAG, "NoSuchFieldException:  \"mBase\" field not found in ContextWrapper.class", e);
		}

		try {
			Field f = getClassField(ContextThemeWrapper.class, "mTheme");
			f.set(appComponentCtxt, null);
			f = getClassField(ContextThemeWrapper.class, "mResources");
			f.set(appComponentCtxt, null);
			f = getClassField(ContextThemeWrapper.class, "mInflater");
			f.set(appComponentCtxt, null);
		} catch (Exception e) {
			Log.e(TAG, "NoSuchFieldException:  \"mTheme/mResources/mInflater\" field not found in ContextThemeWrapper.class", e);
		}

		return plgContext;
	}

	public static void patchContext(Context ctxt, Resources res) {
	    try {
	    	setFieldValue(ctxt, "mResources", res);
	    	// Drops any theme built from the previous resources so it is not reused with the new
	    	// ones.
	    	setFieldValue(ctxt, "mTheme", null);
	    } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Creates an AssetManager through its public no-argument constructor, points it at pkgPath
	 * with addAssetPath, and wraps it using the caller's display metrics and configuration. Any
	 * exception leaves the result null.
	 */
	public static Resources getResources(Context appCtxt, String pkgPath) {
		Resources resources = null;
		try {
			Constructor assetMgrCt = AssetManager.class.getConstructor((Class[]) null);
			Object assetMgr = assetMgrCt.newInstance((Object[]) null);
			Method method_addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);				
			method_addAssetPath.invoke(assetMgr, pkgPath);			
			Resources res =  appCtxt.getResources();
			resources = new Resources((AssetManager)assetMgr, res.getDisplayMetrics(), res.getConfiguration());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resources;
	}
	
	/**
	 * Returns true only once the copy, the support check and native extraction have all run; an
	 * existing file at destPath is overwritten. On IOException both streams are closed and false
	 * is returned, while extraction errors are handled inside extractNativeLibs and do not change
	 * the result.
	 */
	private static boolean prepareDex(Context ctxt, File destPath, String apkFileName) {
		boolean result = false;
		BufferedOutputStream dexWriter = null;
		BufferedInputStream bis = null;
		
		try {
			bis  = new BufferedInputStream(ctxt.getAssets().open(apkFileName));
			dexWriter = new BufferedOutputStream(new FileOutputStream(destPath));
			int len = 0;
			byte[] buff = new byte[BUFSIZE];
			// read returns -1 at end of stream; the > 0 test also ends the loop on a zero-length
			// read.
			while ((len = bis.read(buff, 0, BUFSIZE)) > 0) {
				dexWriter.write(buff, 0, len);
			}
			dexWriter.close();
			bis.close();

			if (!isDeviceSupportsApp(destPath)) {
				// The rejected copy is deleted, so a later install starts from a fresh file.
				destPath.delete();
				return result;
			}
			
			extractNativeLibs(ctxt, destPath);
			result = true;
			Log.v(TAG, "    prepareDex - SUCCESS");
			
		} catch (IOException e) {
			Log.v(TAG, "    prepareDex - FAILED", e);
			try {
				if(dexWriter != null) dexWriter.close(); 
			} catch(IOException ioe) {ioe.printStackTrace();}
			try {
				if(bis != null) bis.close();
			} catch (IOException ioe) {ioe.printStackTrace();}
		}
		return result;
	}

    /**
     * Walks up from cls because fields such as mBase are declared on a superclass of the runtime
     * class; returns null when no class in the chain declares fieldName.
     */
    private static Field getClassField(Class cls, String fieldName) {
        while (cls != null) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (Exception e) {
            	cls = cls.getSuperclass();
            }
        }
        return null;
    }
	
	private static Object getFieldValue(Object obj, String fName) throws NoSuchFieldException, IllegalAccessException {
		Field f = getClassField(obj.getClass(), fName);
		if (f != null) {
			return f.get(obj);
		}
		else {
			throw new NoSuchFieldException();
		}
	}
	
	private static void setFieldValue(Object obj, String fName, Object val) throws NoSuchFieldException, IllegalAccessException  {
		Field f = getClassField(obj.getClass(), fName);
		if (f != null) {
			f.set(obj,val);
		}
		else {
			throw new NoSuchFieldException();
		}
	}
	
	private static boolean isDeviceSupportsApp(File dexFile) {
		// This section might need to check for Android API version or whether App needs to have a particular
		// Android feature.
		return true;
	}
	

	/**
	 * Calls the hidden NativeLibraryHelper with the APK and its parent directory, placing
	 * libraries where the DexClassLoader's library search path points. Failures are only printed.
	 */
	private static void extractNativeLibs(Context ctxt, File dexFile) {
		
		// extract native libraries in the same path as the dex file
		try {
			Class clazz = Class.forName("com.android.internal.content.NativeLibraryHelper");
			Object nativeLibHelper = clazz.getConstructor((Class[])null).newInstance((Object[])null);
			Method method_copyNativeBinariesIfNeededLI = clazz.getDeclaredMethod("copyNativeBinariesIfNeededLI", File.class, File.class);
			method_copyNativeBinariesIfNeededLI.invoke(nativeLibHelper, dexFile, dexFile.getParentFile());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static class PlgClassLoader extends ClassLoader {
		ClassLoader mClassLoader;
		public PlgClassLoader(ClassLoader parent, ClassLoader self) {
			super(parent);
			mClassLoader = self;
		}

		@Override
		public Class<?> loadClass(String className) throws ClassNotFoundException {
			Class<?> theClass = null;
			if (mClassLoader != null) {
				theClass = mClassLoader.loadClass(className);
			}
			if (theClass == null) {
				theClass = super.loadClass(className);
			}
			return theClass;
		}

	};
	
	private static class PlgContextWrapper extends ContextWrapper { 

        public PlgContextWrapper(Context ctxt, Resources res) {
			super(null);

			// The base is attached after super(null) because the resources must be written into
			// ctxt itself, which this wrapper then delegates to.
			attachBaseContext(ctxt);

	    	try {
		    	setFieldValue(ctxt, "mResources", res);
		    	setFieldValue(ctxt, "mTheme", null);
		    } catch (Exception e) {
	            e.printStackTrace();
	        }			
		}
		
	};
	
}
