/*
 * Declares the Java-side entry points into native code: static methods with no Java body that pass
 * key, touch, display, power, audio, connectivity and package events down as plain ints, booleans,
 * longs and strings. The class keeps no state, and each call crosses JNI directly, so the library
 * that implements these symbols must be loaded before any of them is called, or the call throws
 * UnsatisfiedLinkError.
 */
package com.motorola.avatar;

public class AvatarNative {
	private static final String TAG = Avatar.TAG + "-" + AvatarNative.class.getSimpleName();
	
	static native void nOnKeyPress(int keyCode, int keyAction, boolean isDClick, long eventTime);
	static native void nOnLocSizeChanged(boolean lilSize, boolean lilSizeFull, int lilWidth, int lilHeight, int lilPosX, int lilPosY, int dispRW, int dispRH, int density, String densityStr, String cmdLine, int orientationListener);
	static native void nOnLocaleChanged();
	static native void nOnChangeDisplaySize(int scrAW, int scrAH, int scrRW, int scrRH);
	static native void nOnStateChange(boolean isShown, int lilPosX, int lilPosY, int lilWidth, int lilHeight, int dispW, int dispH, int dispRot, String cmdLine, String density, int forceWidth);
	static native void nOnScreenEvent(int screenState);
	static native void nOnVolumeUp(int flag);
	static native void nOnVolumeDown(int flag);
	static native void nOnBatteryEvent(int plugged);
	static native void nOnHeadsetEvent(int headsetState);
	static native void nOnBluetoothEvent(int bluetoothState);
	static native void nOnPlayPackageEvent(String cmdLine);
	static native void nOnStopPackageEvent();
	static native void nOnActivityEvent(String packageName);
	/**
	 * Unlike the other hooks, the two intercept calls return a boolean from native code, so
	 * callers can branch on the native side's answer.
	 */
	static native boolean nOnInterceptReplay(int x, int y);
	static native boolean nOnInterceptTouch(int id, int x, int y, int pressure, long eventTime, boolean isLcdOn);
	static native void nSetTombstoneDirectory(String tombstoneDir);
	static native void nOnSystemUIVizUpdate(int visibility);
}
