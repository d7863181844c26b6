/*
 * Redraws every placed instance of the widget when the cloud client's status-change broadcast
 * arrives, such as the one AvatarWidgetWifiMonitor sends after moving the doodle out of the wifi
 * wait; all other actions are ignored.
 */
package com.motorola.avatar;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AvatarWidgetUpdate extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.motorola.avatar.cloud.client.STATUS_CHANGE".equals(intent.getAction())) {

            final AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(context);

            int[] appWidgetIds =
                appWidgetManager.getAppWidgetIds(AvatarWidgetProvider.WIDGET_PROVIDER);

            AvatarWidgetProvider.updateWidgets(context, appWidgetManager, appWidgetIds);
        }
    }
}
