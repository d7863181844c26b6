/*
 * Stand-in for the native show engine (libluajit, libmemory, libloader and the app library): its
 * plain answers, and a log line (tag "Engine") for each event the app hands it. Not the engine.
 */
package com.motorola.moxie.common;

import android.util.Log;

import java.util.Arrays;

public class Engine {
    public static final String TAG = "Engine";
    public static final String VERSION = "engine stand-in 1.0";

    /** The build configuration the engine reports; MOXIE_CANDIDATE (3) enables the crash and feature checks. */
    public static int buildConfig = Native.MOXIE_RELEASE;
    public static boolean loggingEnabled = false;

    public static void event(String name, Object... args) {
        Log.i(TAG, name + Arrays.deepToString(args));
    }
}
