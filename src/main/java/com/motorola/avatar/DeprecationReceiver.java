/*
 * Handles the three deprecation actions. DEPRECATE_DISABLE disables the app through Deprecator,
 * and the close action cancels the notification. The store action opens the listing, cancels the
 * notification and closes the notification shade so the store is in view. Any other action does
 * nothing.
 */
package com.motorola.avatar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeprecationReceiver extends BroadcastReceiver {

	private static final String TAG = "Spotlight-" + DeprecationReceiver.class.getSimpleName();	
	
	
	public static final String DEPRECATE_DISABLE = "com.motorola.avatar.DEPRECATE_DISABLE";
	public static final String DEPRECATE_CLOSE_NOTIFICATION = "com.motorola.avatar.DEPRECATE_CLOSE_NOTIFICATION";
	public static final String DEPRECATE_GOTO_STORE = "com.motorola.avatar.DEPRECATE_GOTO_STORE"; 	
	
	public DeprecationReceiver() {

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (DEPRECATE_DISABLE.equals(intent.getAction())) {
			Deprecator.disableAvatarApplicationComponent(context);
		} else if (DEPRECATE_CLOSE_NOTIFICATION.equals(intent.getAction())) {
			AvatarApplication.cancelDeprecationNotification();
		} else if (DEPRECATE_GOTO_STORE.equals(intent.getAction())) {
			AvatarApplication.goToStore(context);
			AvatarApplication.cancelDeprecationNotification();
			
			// close the notification shade
			Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(it);		
		}
	}
}
