/*
 * Stand-in for the native show engine (the libraries behind MoxieSDL): a Robolectric shadow that
 * logs each call it is given, through Engine, and answers with Engine's plain values. Not the engine.
 */
package com.motorola.moxie.common;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each method here only writes the Engine log line; nothing is started, paused, resized or fed
 * input, whatever the arguments.
 */
@Implements(MoxieSDL.class)
public class ShadowMoxieSDL {

    @Implementation
    protected static void nativeInit() {
        Engine.event("nativeInit");
    }

    @Implementation
    protected static void nativeLowMemory() {
        Engine.event("nativeLowMemory");
    }

    @Implementation
    protected static void nativePause() {
        Engine.event("nativePause");
    }

    @Implementation
    protected static void nativeQuit() {
        Engine.event("nativeQuit");
    }

    @Implementation
    protected static void nativeResume() {
        Engine.event("nativeResume");
    }

    @Implementation
    protected static void onNativeKeyboardFocusLost() {
        Engine.event("onNativeKeyboardFocusLost");
    }

    @Implementation
    protected static void onNativeKeyDown(int keycode) {
        Engine.event("onNativeKeyDown", keycode);
    }

    @Implementation
    protected static void onNativeKeyUp(int keycode) {
        Engine.event("onNativeKeyUp", keycode);
    }

    @Implementation
    protected static void onNativeResize(int x, int y, int format) {
        Engine.event("onNativeResize", x, y, format);
    }

    @Implementation
    protected static void onNativeAccel(float x, float y, float z) {
        Engine.event("onNativeAccel", x, y, z);
    }

    @Implementation
    protected static void onNativeTouch(int touchDevice, int action, int pointerId, float x, float y,
            float p) {
        Engine.event("onNativeTouch", touchDevice, action, pointerId, x, y, p);
    }
}
