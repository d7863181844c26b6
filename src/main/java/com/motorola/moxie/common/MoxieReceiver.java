/*
 * Handles the repeating frame alarm broadcast by asking the scheduler to render. It cancels the
 * alarm once the scheduler reports that no render can be requested. getFrameAlarmIntent builds the
 * PendingIntent for this action with request code 0 and no flags.
 */
package com.motorola.moxie.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MoxieReceiver extends BroadcastReceiver {

	public static final String ACTION_FRAME_ALARM = "com.motorola.avatar.FRAME_ALARM_MOXIE_COMMON";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_FRAME_ALARM.equals(intent.getAction())) {
			if (!MoxieScheduler.getInstance().requestRender()) {
				// we dont have a view, stop running the alarm
				PendingIntent pendingIntent = MoxieReceiver.getFrameAlarmIntent(context);
				AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(pendingIntent);
			}
		}
		else if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
			//TODO: handle locale_changed broadcast
		}
	}

	public static PendingIntent getFrameAlarmIntent(Context ctxt) {
		Intent intent = new Intent();
		intent.setAction(ACTION_FRAME_ALARM);
		return PendingIntent.getBroadcast(ctxt, 0, intent, 0);
	}

}
