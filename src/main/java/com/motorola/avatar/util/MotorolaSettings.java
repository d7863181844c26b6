package com.motorola.avatar.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Wrapper class to get access to the Motorola Settings methods
 */
public class MotorolaSettings
{
    /**
     * isIntSettingAvailable only ever returns UNAVAILABLE or AVAILABLE. SETTING_UNKNOWN is not
     * produced here.
     */
    static final int SETTING_UNKNOWN = -1;
    static final int SETTING_UNAVAILABLE = 0;
    static final int SETTING_AVAILABLE = 1;

    private static final String TAG = "MotorolaSettings";

    private static final String MOTO_SETTINGS_PROVIDER_CLASS_NAME = "com.motorola.android.provider.MotorolaSettings";

    public static final String PRIVACY_HELP_IMPROVE_PRODUCTS = "privacy_help_improve_products";

    // Singleton
    private static MotorolaSettings sInstance;

    // Context and the reflected methods of the Moto FW Settings class
    private final Context mContext;
    private Method mPutInt;
    private Method mGetInt;
    private Method mGetIntNoDefault;
    private Method mGetUriFor;

    /**
     * The first context passed is kept for the process lifetime. Contexts passed on later calls
     * are ignored.
     */
    public static final synchronized MotorolaSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MotorolaSettings(context);
        }
        return sInstance;
    }

    private MotorolaSettings(Context context)
    {
        mContext = context;

        try {
            Class<?> moto_settings = Class.forName(MOTO_SETTINGS_PROVIDER_CLASS_NAME);

            // Lookups run in order and stop at the first failure. Methods looked up before the
            // failure stay set, and the rest stay null.
            mGetInt = moto_settings.getMethod("getInt", ContentResolver.class, String.class, int.class);
            mPutInt = moto_settings.getMethod("putInt", ContentResolver.class, String.class, int.class);
            mGetIntNoDefault = moto_settings.getMethod("getInt", ContentResolver.class, String.class);
            mGetUriFor = moto_settings.getMethod("getUriFor", String.class);
        }
        catch (Throwable ex) {
            Log.e(TAG, "MotorolaSettings class error: ", ex);
        }
    }


    public int isIntSettingAvailable(String name)
    {
        int available = SETTING_UNAVAILABLE;
        if (mGetIntNoDefault != null) {
            try {
                // Only the call matters, not the value. The two-argument getInt is taken to throw
                // when the setting is absent, and any throwable from the call means unavailable.
                mGetIntNoDefault.invoke(null, mContext.getContentResolver(), name);
                available = SETTING_AVAILABLE;
            }
            catch(Throwable e) {
                Log.e(TAG,"MotorolaSettings - Setting not available for: " + name);
                available = SETTING_UNAVAILABLE;
            }
        }
        return available;
    }

    /**
     * Looks up a setting in the Motorola extended Settings table by calling its static method
     * to get the setting
     *
     * @param name - string containing the name of the setting to get the value for
     * @param value - integer containing the default value of the setting if the setting does not
     *        exist in the database
     * @return - returns the value of the setting, or the default value if the setting does not
     *        exist in the database
     */
    public int getInt(String name, int value)
    {
        try {
            if (mGetInt != null) {
                // Any failure, including a null result that cannot be unboxed, falls through and
                // returns the passed default.
                return (Integer) mGetInt.invoke(null, mContext.getContentResolver(), name, value);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "MotorolaSettings - getInt error: ", ex);
        }
        return value;
    }

    /**
     * Looks up a setting in the Motorola extended Settings table by calling its static method
     * to set the setting
     *
     * @param name - string containing the name of the setting to set the value for
     * @param value - integer containing the new value of the setting
     * @return - returns success or failure
     */
    public boolean putInt(String name, int value)
    {
        try {
            if (mPutInt != null) {
                // Returns false when the method is missing or the call fails.
                return (Boolean) mPutInt.invoke(null, mContext.getContentResolver(), name, value);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "MotorolaSettings - putInt error: ", ex);
        }
        return false;
    }

    /**
     * Looks up a setting in the Motorola extended Settings table by calling its static method
     * to get the URI of the setting
     * @param name - string containing the name of the setting
     * @return - returns the URI of the setting, or null if it cannot be looked up
     */
    public Uri getUriFor(String name)
    {
        try {
            if (mGetUriFor != null) {
                // Returns null when the method is missing or the call fails.
                return (Uri) mGetUriFor.invoke(null, name);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "MotorolaSettings - getUriFor error: ", ex);
        }
        return null;
    }

}
