// Stand-in for the GCM client library: a receiver that passes each GCM broadcast on to the
// intent service named by getGCMIntentServiceClassName. Not the real library.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GCMStandIn";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.v(TAG, "passing " + intent.getAction() + " to " + className);
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, className);
        context.startService(serviceIntent);
    }

    /** The service that handles the broadcasts; by default <package>.GCMIntentService. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
