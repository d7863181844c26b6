/*
 * JNI bridge to the native engine: input events, GL surface lifecycle, engine startup, shutdown
 * and watchdog calls are all forwarded to native code. initialize must run before any native
 * method is called, because each declaration binds only once its library is loaded; otherwise the
 * call throws UnsatisfiedLinkError. makePlatformDescription is pure Java and reads only
 * android.os.Build.
 */
package com.motorola.moxie.common;

import android.os.Build;

public class Native {

  private static final String TAG = "MoxieCommon-" + Native.class.getSimpleName();

  public static native int getBuildConfig();

  public static native boolean isReleaseBuild();

  public static native String getVersionString();

  public static native boolean isLoggingEnabled();

  public static native boolean onKeyEvent(int key, boolean isDown);

  public static native boolean onAction(int action, float x, float y, long time, boolean isLong);

  public static native boolean onClickEvent(int button);

  public static native boolean onTouchDown(int id, float x, float y, long time, boolean isLong);

  public static native boolean onTouchMove(int id, float x, float y, long time, boolean isLong);

  public static native boolean onTouchUp(int id, float x, float y, long time, boolean isLong);

  public static native boolean onTouchActive(boolean active);

  public static native void onTouchLong(float x, float y);

  public static native void onTouchFling(float vX, float vY);

  public static native void onTrackball(float x, float y, boolean fling);

  public static native void onSurfaceCreated(int id);

  public static native void onSurfaceChanged(int id, int width, int height);

  public static native void onSurfaceDestroyed(int id);

  public static native void onDrawFrame(int id);

  public static native void onActionOutside(int action, float x, float y, long time);

  public static native void onDeviceRotation(int rotation, int width, int height);

  public static native boolean nativeInitialize(String libraryPath, String dataPath, boolean debugMode);

  public static native boolean nativeTerminate();

  public static native void onWatchdogTimeout();

  public static native void setActiveTouch(int index, int flag);

  public static native void setWorkingDirectory(String path);

  public static native void prepEngine(String databaseFilePath);

  public static final int MOXIE_DEBUG = 0;
  public static final int MOXIE_RELEASE = 1;
  public static final int MOXIE_PROFILE = 2;

  public static final int MOXIE_CANDIDATE = 3;

  private static final int TOOLSET_LATEST = 0;

  /**
   * Loads the libraries in a fixed order, ending with the app library. If one fails to load,
   * UnsatisfiedLinkError is thrown and the remaining libraries are not loaded. appLibrary is a
   * bare name that System.loadLibrary maps to a platform file name, for example "foo" to
   * libfoo.so.
   */
  public static void initialize(String appLibrary) {
    // load the native libraries
    System.loadLibrary("luajit");
    System.loadLibrary("memory");
    System.loadLibrary("loader");
    System.loadLibrary(appLibrary);
  }

  public static String makePlatformDescription() {
    // Builds comma-separated KEY="value" pairs from Build fields, for example MODEL="x",
    // PRODUCT="y". Values are inserted as they are, without escaping.
    String description = "VERSION_RELEASE=\"" + Build.VERSION.RELEASE + "\", "
        + "BOARD=\"" + Build.BOARD + "\", "
        + "DEVICE=\"" + Build.DEVICE + "\", "
        + "BUILD_ID=\"" + Build.ID + "\", "
        + "MODEL=\"" + Build.MODEL + "\", "
        + "PRODUCT=\"" + Build.PRODUCT + "\", "
        + "TYPE=\"" + Build.TYPE + "\"";
    return description;
  }
}
