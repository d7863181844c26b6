// Stand-in for the GCM client library: keeps this device's registration id in
// SharedPreferences. Not the real library.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Asks the device's messaging service for a registration id for these senders; the answer
     * comes back as a REGISTRATION broadcast.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", android.text.TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    /** Stores a new registration id ("" clears it) and returns the one it replaces. */
    static String setRegistrationId(Context context, String registrationId) {
        String old = getRegistrationId(context);
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        return old;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
