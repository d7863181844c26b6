/*
 * Stand-in for the native show engine (the libraries behind AvatarNative): a Robolectric shadow that
 * logs each call it is given, through Engine, and answers with Engine's plain values. Not the engine.
 */
package com.motorola.avatar;

import com.motorola.moxie.common.Engine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AvatarNative.class)
public class ShadowAvatarNative {

    @Implementation
    protected static void nOnKeyPress(int keyCode, int keyAction, boolean isDClick, long eventTime) {
        Engine.event("nOnKeyPress", keyCode, keyAction, isDClick, eventTime);
    }

    @Implementation
    protected static void nOnLocSizeChanged(boolean lilSize, boolean lilSizeFull, int lilWidth, int lilHeight, int lilPosX, int lilPosY, int dispRW, int dispRH, int density, String densityStr, String cmdLine, int orientationListener) {
        Engine.event("nOnLocSizeChanged", lilSize, lilSizeFull, lilWidth, lilHeight, lilPosX, lilPosY, dispRW, dispRH, density, densityStr, cmdLine, orientationListener);
    }

    @Implementation
    protected static void nOnLocaleChanged() {
        Engine.event("nOnLocaleChanged");
    }

    @Implementation
    protected static void nOnChangeDisplaySize(int scrAW, int scrAH, int scrRW, int scrRH) {
        Engine.event("nOnChangeDisplaySize", scrAW, scrAH, scrRW, scrRH);
    }

    @Implementation
    protected static void nOnStateChange(boolean isShown, int lilPosX, int lilPosY, int lilWidth, int lilHeight, int dispW, int dispH, int dispRot, String cmdLine, String density, int forceWidth) {
        Engine.event("nOnStateChange", isShown, lilPosX, lilPosY, lilWidth, lilHeight, dispW, dispH, dispRot, cmdLine, density, forceWidth);
    }

    @Implementation
    protected static void nOnScreenEvent(int screenState) {
        Engine.event("nOnScreenEvent", screenState);
    }

    @Implementation
    protected static void nOnVolumeUp(int flag) {
        Engine.event("nOnVolumeUp", flag);
    }

    @Implementation
    protected static void nOnVolumeDown(int flag) {
        Engine.event("nOnVolumeDown", flag);
    }

    @Implementation
    protected static void nOnBatteryEvent(int plugged) {
        Engine.event("nOnBatteryEvent", plugged);
    }

    @Implementation
    protected static void nOnHeadsetEvent(int headsetState) {
        Engine.event("nOnHeadsetEvent", headsetState);
    }

    @Implementation
    protected static void nOnBluetoothEvent(int bluetoothState) {
        Engine.event("nOnBluetoothEvent", bluetoothState);
    }

    @Implementation
    protected static void nOnPlayPackageEvent(String cmdLine) {
        Engine.event("nOnPlayPackageEvent", cmdLine);
    }

    @Implementation
    protected static void nOnStopPackageEvent() {
        Engine.event("nOnStopPackageEvent");
    }

    @Implementation
    protected static void nOnActivityEvent(String packageName) {
        Engine.event("nOnActivityEvent", packageName);
    }

    /**
     * Both intercept calls in this stub answer a fixed false for any input, so callers always go
     * on as if the event was not claimed.
     */
    @Implementation
    protected static boolean nOnInterceptReplay(int x, int y) {
        Engine.event("nOnInterceptReplay", x, y);
        return false;
    }

    @Implementation
    protected static boolean nOnInterceptTouch(int id, int x, int y, int pressure, long eventTime, boolean isLcdOn) {
        Engine.event("nOnInterceptTouch", id, x, y, pressure, eventTime, isLcdOn);
        return false;
    }

    @Implementation
    protected static void nSetTombstoneDirectory(String tombstoneDir) {
        Engine.event("nSetTombstoneDirectory", tombstoneDir);
    }

    @Implementation
    protected static void nOnSystemUIVizUpdate(int visibility) {
        Engine.event("nOnSystemUIVizUpdate", visibility);
    }
}
