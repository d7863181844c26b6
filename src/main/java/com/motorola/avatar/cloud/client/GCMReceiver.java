package com.motorola.avatar.cloud.client;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Receiver for Google Cloud Messaging broadcasts; hands them to GCMIntentService.
 */
public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
	protected String getGCMIntentServiceClassName(Context context) {
		// The library starts the service by this name, so it must track any rename.
		return "com.motorola.avatar.cloud.client.GCMIntentService";
	}
}
