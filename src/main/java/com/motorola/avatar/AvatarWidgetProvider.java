/*
 * Draws the home-screen widget and announces when it is enabled or disabled. updateWidgets picks
 * one of three looks from the cloud doodle status, stored preferences and a saved icon bitmap, and
 * binds a tap target for each: a wifi-wait service, an opt-in screen, or the settings screen. It
 * is static so AvatarWidgetUpdate can redraw all instances when the doodle status changes, besides
 * the system's own update calls.
 */
package com.motorola.avatar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.motorola.avatar.cloud.client.CloudService;
import com.motorola.avatar.cloud.client.DevicePreferences;

public class AvatarWidgetProvider extends AppWidgetProvider {

    /**
     * Identifies this provider to AppWidgetManager when all placed widget ids are looked up.
     */
    public static final ComponentName WIDGET_PROVIDER =
            new ComponentName("com.motorola.avatar",
            "com.motorola.avatar.AvatarWidgetProvider");

    public static final String ACTION_WIDGET_ENABLED =
        "com.motorola.avatar.AvatarWidgetProvider.ACTION_WIDGET_ENABLED";

    public static final String ACTION_WIDGET_DISABLED =
        "com.motorola.avatar.AvatarWidgetProvider.ACTION_WIDGET_DISABLED";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        /*
         * Trap the updates of the widget and decide
         * what the state should be.
         */
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // onDisabled and onEnabled only send these custom broadcasts; they do no drawing
        // themselves.
        Intent intent = new Intent();
        intent.setAction(ACTION_WIDGET_DISABLED);
        context.sendBroadcast(intent);
    }

    @Override
    public void onEnabled(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_WIDGET_ENABLED);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // One RemoteViews is filled and applied to every id passed in, so all instances look the
        // same.
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        DevicePreferences devicePrefs = new DevicePreferences(context);

        int status = devicePrefs.getDoodleStatus();

        String name = Prefs.get("lua.PREFS_DOODLE_TITLE");

        // A stored value that is absent reads as "false", so the widget counts as enabled only
        // when the value is exactly "true".
        boolean enabled = Prefs.get("lua.PREFS_WIDGET_ENABLED", "false").equals("true");
        // Utils.loadBitmap returns null for a null or empty path, or for a file found neither at
        // that path nor under the app's data directory, which leads to the opt-in look below.
        Bitmap bm = Utils.loadBitmap(Prefs.get("lua.PREFS_WIDGET_FINAL_ICON"));

        // 22: doodle is waiting for a wifi connection
        if (status == CloudService.DOODLE_WAITING_FOR_NETWORK) {
            // The wifi-wait state is tested first, so it wins even when a title and icon are
            // ready; a tap starts AvatarWidgetWifiMonitor.
            views.setImageViewResource(R.id.img, R.drawable.spotlight_wifi);

            Intent intent = new Intent(context, AvatarWidgetWifiMonitor.class);
            PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.body, pi);
            views.setTextViewText(R.id.text, context.getString(R.string.widget_app_name));
        } else if (name == null || !enabled || bm == null) {
            // Any one absent piece (no title, widget not enabled, or no icon) shows the default
            // image and opens the opt-in screen.
            views.setImageViewResource(R.id.img, R.drawable.spotlight);

            Intent intent = new Intent(context, AvatarOptIn.class);
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.body, pi);
            views.setTextViewText(R.id.text, context.getString(R.string.widget_app_name));
        } else {
            // Only with all three present does the widget show the saved icon and the doodle title
            // and open the settings screen.
            views.setImageViewBitmap(R.id.img, bm);

            Intent intent = AvatarSettings.getLaunchIntent(context);
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.body, pi);
            views.setTextViewText(R.id.text, name);
        }
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
