/*
 * Asks for a push registration and reacts to the push-messaging callbacks. `register` passes
 * `GCMRegistrar` a sender read from a system property, and the outcome comes back through
 * `onRegistered` or `onError`. Each incoming message starts `CloudService`, while registration
 * results are only logged.
 */
package com.motorola.avatar.cloud.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.motorola.avatar.util.SystemSettings;

/**
 * Handles the messages GCMReceiver hands on: a push message starts a cloud sync.
 */
public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = GCMIntentService.class.getSimpleName();

    /**
     * The number of the cloud project that sends the push messages.
     */
    private static final String SENDER_PROPERTY = "debug.avatar.gcm.sender";

    public static void register(Context context) {
        // When the property is unset or empty, `SystemSettings.getProperty` hands back the default
        // given here instead.
        GCMRegistrar.register(context, SystemSettings.getProperty(SENDER_PROPERTY, ""));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The intent's extras are not read: every message, whatever it carries, starts the same
        // `CloudService`.
        context.startService(new Intent(context, CloudService.class));
    }

    @Override
    protected void onError(Context context, String errorId) {
        // Only logs the error; nothing in this class asks for the registration again.
        Log.w(TAG, "Registration failed: " + errorId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // The id is logged only when `CloudService.DEBUG` is set, and this class does not keep it.
        if (CloudService.DEBUG) Log.d(TAG, "Registered: " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        if (CloudService.DEBUG) Log.d(TAG, "Unregistered: " + registrationId);
    }
}
