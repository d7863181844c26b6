/*
 * Stand-in for the native show engine (the libraries behind Native): a Robolectric shadow that
 * logs each call it is given, through Engine, and answers with Engine's plain values. Not the engine.
 */
package com.motorola.moxie.common;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(Native.class)
public class ShadowNative {

    @ForType(Native.class)
    interface NativeReflector {
        @Static
        @Direct
        void initialize(String appLibrary);
    }

    /** Logs the app library's name, then runs the real loading, whose loadLibrary calls Robolectric skips. */
    @Implementation
    protected static void initialize(String appLibrary) {
        Engine.event("initialize", appLibrary);
        // @Direct through the reflector runs Native's own initialize instead of this shadow, which
        // would otherwise call itself without end.
        reflector(NativeReflector.class).initialize(appLibrary);
    }

    @Implementation
    protected static int getBuildConfig() {
        Engine.event("getBuildConfig");
        // Returns whatever a test last stored in Engine.buildConfig, MOXIE_RELEASE unless changed.
        return Engine.buildConfig;
    }

    @Implementation
    protected static boolean isReleaseBuild() {
        Engine.event("isReleaseBuild");
        // Derived from the same field, so setting buildConfig to any other value makes this report
        // a non-release build.
        return Engine.buildConfig == Native.MOXIE_RELEASE;
    }

    @Implementation
    protected static String getVersionString() {
        Engine.event("getVersionString");
        return Engine.VERSION;
    }

    @Implementation
    protected static boolean isLoggingEnabled() {
        Engine.event("isLoggingEnabled");
        return Engine.loggingEnabled;
    }

    @Implementation
    protected static boolean onKeyEvent(int key, boolean isDown) {
        // This stub answers a fixed true for every key and direction, as do the other input
        // handlers below that return a boolean.
        Engine.event("onKeyEvent", key, isDown);
        return true;
    }

    @Implementation
    protected static boolean onAction(int action, float x, float y, long time, boolean isLong) {
        Engine.event("onAction", action, x, y, time, isLong);
        return true;
    }

    @Implementation
    protected static boolean onClickEvent(int button) {
        Engine.event("onClickEvent", button);
        return true;
    }

    @Implementation
    protected static boolean onTouchDown(int id, float x, float y, long time, boolean isLong) {
        Engine.event("onTouchDown", id, x, y, time, isLong);
        return true;
    }

    @Implementation
    protected static boolean onTouchMove(int id, float x, float y, long time, boolean isLong) {
        Engine.event("onTouchMove", id, x, y, time, isLong);
        return true;
    }

    @Implementation
    protected static boolean onTouchUp(int id, float x, float y, long time, boolean isLong) {
        Engine.event("onTouchUp", id, x, y, time, isLong);
        return true;
    }

    @Implementation
    protected static boolean onTouchActive(boolean active) {
        Engine.event("onTouchActive", active);
        return true;
    }

    @Implementation
    protected static void onTouchLong(float x, float y) {
        Engine.event("onTouchLong", x, y);
    }

    @Implementation
    protected static void onTouchFling(float vX, float vY) {
        Engine.event("onTouchFling", vX, vY);
    }

    @Implementation
    protected static void onTrackball(float x, float y, boolean fling) {
        Engine.event("onTrackball", x, y, fling);
    }

    @Implementation
    protected static void onSurfaceCreated(int id) {
        Engine.event("onSurfaceCreated", id);
    }

    @Implementation
    protected static void onSurfaceChanged(int id, int width, int height) {
        Engine.event("onSurfaceChanged", id, width, height);
    }

    @Implementation
    protected static void onSurfaceDestroyed(int id) {
        Engine.event("onSurfaceDestroyed", id);
    }

    @Implementation
    protected static void onDrawFrame(int id) {
        Engine.event("onDrawFrame", id);
    }

    @Implementation
    protected static void onActionOutside(int action, float x, float y, long time) {
        Engine.event("onActionOutside", action, x, y, time);
    }

    @Implementation
    protected static void onDeviceRotation(int rotation, int width, int height) {
        Engine.event("onDeviceRotation", rotation, width, height);
    }

    /**
     * Reports success for any paths without reading or creating them; nativeTerminate likewise
     * always answers true.
     */
    @Implementation
    protected static boolean nativeInitialize(String libraryPath, String dataPath, boolean debugMode) {
        Engine.event("nativeInitialize", libraryPath, dataPath, debugMode);
        return true;
    }

    @Implementation
    protected static boolean nativeTerminate() {
        Engine.event("nativeTerminate");
        return true;
    }

    @Implementation
    protected static void onWatchdogTimeout() {
        Engine.event("onWatchdogTimeout");
    }

    @Implementation
    protected static void setActiveTouch(int index, int flag) {
        Engine.event("setActiveTouch", index, flag);
    }

    @Implementation
    protected static void setWorkingDirectory(String path) {
        Engine.event("setWorkingDirectory", path);
    }

    @Implementation
    protected static void prepEngine(String databaseFilePath) {
        Engine.event("prepEngine", databaseFilePath);
    }
}
