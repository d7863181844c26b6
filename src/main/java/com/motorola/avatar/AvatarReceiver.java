/*
 * Broadcast receiver that turns package play and stop intents into starts and stops of the Avatar
 * service. It also handles the periodic frame alarm and two notification intents. Static helpers
 * build the PendingIntents for those intents and cancel both alarms. Play and stop intents are
 * checked in one if-chain and the alarm and notification actions in a second one, so each incoming
 * intent is tested against both.
 */
package com.motorola.avatar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AvatarReceiver extends BroadcastReceiver {
    private static final String TAG = Avatar.TAG + "-" + AvatarReceiver.class.getSimpleName();
    public final static String ACTION_PLAY_PACKAGE = "com.motorola.avatar.PLAY_PACKAGE";
    public final static String ACTION_STOP_PACKAGE = "com.motorola.avatar.STOP_PACKAGE";
    public final static String EXTRA_SCENE = "com.motorola.avatar.EXTRA_SCENE";
    public final static String EXTRA_CMDLINE = "com.motorola.avatar.EXTRA_CMDLINE";
    public final static String EXTRA_REASON = "com.motorola.avatar.EXTRA_REASON";
    public final static String ACTION_FRAME_ALARM = "com.motorola.avatar.FRAME_ALARM";
    public final static String ACTION_NOTIFICATION_ALARM = "com.motorola.avatar.NOTIFICATION_ALARM";
    public final static String ACTION_NOTIFICATION_DELETE = "com.motorola.avatar.NOTIFICATION_DELETE";

    /**
     * Each helper targets this receiver with its own action and request code 0. Repeated calls
     * therefore return matching PendingIntents, which lets AlarmManager.cancel find an alarm set
     * with an earlier one.
     */
    public static PendingIntent getFrameAlarmIntent(Context ctxt) {
        Intent intent = new Intent(ctxt, AvatarReceiver.class);
        intent.setAction(ACTION_FRAME_ALARM);
        return PendingIntent.getBroadcast(ctxt, 0, intent, 0);
    }

    public static PendingIntent getNotificationAlarmIntent(Context ctxt) {
        Intent intent = new Intent(ctxt, AvatarReceiver.class);
        intent.setAction(ACTION_NOTIFICATION_ALARM);
        return PendingIntent.getBroadcast(ctxt, 0, intent, 0);
    }

    public static PendingIntent getNotificationDeleteIntent(Context ctxt) {
        Intent intent = new Intent(ctxt, AvatarReceiver.class);
        intent.setAction(ACTION_NOTIFICATION_DELETE);
        return PendingIntent.getBroadcast(ctxt, 0, intent, 0);
    }

    /**
     * Cancels the frame and notification alarms; the delete PendingIntent is not used as an alarm,
     * so it is left alone.
     */
    public static void cancelAllAlarms(Context ctxt) {
        PendingIntent pi = getFrameAlarmIntent(ctxt);
        AlarmManager am = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        pi = getNotificationAlarmIntent(ctxt);
        am.cancel(pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Avatar.DEBUG) Log.d(TAG, "Got intent: " + intent.toString());

        if (ACTION_PLAY_PACKAGE.equals(intent.getAction())) {
            String cmdline = intent.getStringExtra(EXTRA_CMDLINE);
            Intent startIntent = new Intent(context, Avatar.class);
            // A missing command line becomes an empty string, so the service always receives this
            // extra.
            startIntent.putExtra(EXTRA_CMDLINE, (cmdline != null) ? cmdline : "");
            context.startService(startIntent);
        } else if (ACTION_STOP_PACKAGE.equals(intent.getAction())) {
            Intent stopIntent = new Intent(context, Avatar.class);
            context.stopService(stopIntent);
        }
        if (ACTION_FRAME_ALARM.equals(intent.getAction())) {
            Avatar avatar = Avatar.getInstance();
            // The frame alarm cancels itself when there is no service instance or requestRender
            // returns false, so it stops firing once nothing can use the frames.
            if (avatar == null || !avatar.requestRender()) {
                PendingIntent pi = getFrameAlarmIntent(context);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi);
            }
        } else if (ACTION_NOTIFICATION_ALARM.equals(intent.getAction())) {
            // update notification
            AvatarSettings.showNotification(context);
        } else if (ACTION_NOTIFICATION_DELETE.equals(intent.getAction())) {
            // update notification
            AvatarSettings.showNotification(context);
        }
    }
}
