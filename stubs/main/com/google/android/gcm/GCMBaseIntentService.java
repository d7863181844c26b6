// Stand-in for the GCM client library: an intent service that turns GCM message and
// registration intents into onMessage, onRegistered, onUnregistered and onError calls, and keeps
// the registration id up to date through GCMRegistrar. Not the real library.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMStandIn";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    /** Called for each message the GCM server sends to this device. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Called when registering or unregistering fails; errorId is the error sent by GCM. */
    protected abstract void onError(Context context, String errorId);

    /** Called after the device registers; the id is already stored in GCMRegistrar. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** Called after the device unregisters, with the id it had. */
    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else {
            Log.w(TAG, "ignoring intent with action " + action);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
        if (unregistered != null) {
            String oldId = GCMRegistrar.setRegistrationId(context, "");
            onUnregistered(context, oldId);
        } else if (error != null) {
            onError(context, error);
        } else if (registrationId != null) {
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else {
            Log.w(TAG, "registration intent without id, error or unregistered extra");
        }
    }
}
