/*
 * Robolectric tests for AvatarWidgetProvider and AvatarWidgetWifiMonitor. The widget's text, image
 * and click target follow the doodle status in DevicePreferences and the lua.* widget preferences.
 * The first test drives each change by broadcasting CloudService's status-change action and
 * reading the updated view from the shadow widget manager. The monitor test sets the active
 * network through ShadowNetworkInfo and sends connectivity broadcasts. It checks whether the
 * service stops itself, what it starts and how it moves the doodle status.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.motorola.avatar.cloud.client.CloudService;
import com.motorola.avatar.cloud.client.DevicePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;

/** The widget in its three states, its refresh and its Wi-Fi monitor. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application mApp = Application.getInstance();
    private final AppWidgetManager mWidgets = AppWidgetManager.getInstance(mApp);
    private final DevicePreferences mDevice = new DevicePreferences(mApp);

    /**
     * Sends the status-change broadcast, idles the looper so the provider can redraw, and returns
     * the widget's current view.
     */
    private View statusChanged(int widget) {
        mApp.sendBroadcast(new Intent(CloudService.ACTION_STATUS_CHANGE));
        ShadowLooper.idleMainLooper();
        return shadowOf(mWidgets).getViewFor(widget);
    }

    /**
     * Clicks the widget body and pops the activity it started, or null if it started none.
     */
    private Intent click(View widget) {
        widget.findViewById(R.id.body).performClick();
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.text)).getText().toString();
    }

    /**
     * Reads the drawable resource id the image was created from; this applies only to resource
     * images, not to the doodle bitmap.
     */
    private static int image(View widget) {
        return shadowOf(((android.widget.ImageView) widget.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
    }

    /**
     * True if the app sent this action at any point in the test.
     */
    private boolean broadcast(String action) {
        return shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void showsWaitingForWifiOptInOrTheReadyDoodleAsTheStatusChangesAndTellsWhenEnabledOrDisabled() throws IOException {
        int widget = shadowOf(mWidgets).createWidget(AvatarWidgetProvider.class, R.layout.widget);
        // Creating the first widget is expected to broadcast the enabled action. Started services
        // are then cleared, so the service check below sees only the monitor.
        assertTrue(broadcast(AvatarWidgetProvider.ACTION_WIDGET_ENABLED));
        shadowOf(mApp).clearStartedServices();

        View view = shadowOf(mWidgets).getViewFor(widget);
        assertEquals(mApp.getString(R.string.widget_app_name), text(view));
        // With no status set, the widget shows the app name and the spotlight image, and a click
        // opens the opt-in screen.
        assertEquals(R.drawable.spotlight, image(view));
        assertEquals(AvatarOptIn.class.getName(), click(view).getComponent().getClassName());

        // While waiting for the network, the widget switches to the Wi-Fi image, and a click
        // starts the monitor service instead of an activity.
        mDevice.setDoodleStatus(CloudService.DOODLE_WAITING_FOR_NETWORK);
        view = statusChanged(widget);
        assertEquals(R.drawable.spotlight_wifi, image(view));
        view.findViewById(R.id.body).performClick();
        assertEquals(AvatarWidgetWifiMonitor.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        // With a widget image, a title, the widget enabled and a current doodle, the widget shows
        // the title and the bitmap and opens AvatarSettings.
        SettingsTest.image("content/windy/windy/widget.png");
        Prefs.put("lua.PREFS_DOODLE_TITLE", "Windy");
        Prefs.put("lua.PREFS_WIDGET_ENABLED", "true");
        Prefs.put("lua.PREFS_WIDGET_FINAL_ICON", "content/windy/windy/widget.png");
        mDevice.setCurrentDoodleName("windy");
        view = statusChanged(widget);
        assertEquals("Windy", text(view));
        assertNotNull(SettingsTest.bitmap(view.findViewById(R.id.img)));
        assertEquals(AvatarSettings.class.getName(), click(view).getComponent().getClassName());

        // Turning the widget preference off brings the app name back, even though the doodle is
        // still current.
        Prefs.put("lua.PREFS_WIDGET_ENABLED", "false");
        assertEquals(mApp.getString(R.string.widget_app_name), text(statusChanged(widget)));

        // The disable intent goes straight to the provider instance, as the system sends it when
        // the last widget is removed.
        shadowOf(mWidgets).getAppWidgetProviderFor(widget).onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(broadcast(AvatarWidgetProvider.ACTION_WIDGET_DISABLED));
    }

    /**
     * Makes a connected network of the given type the active one, with subtype 0 and marked
     * available.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifiMonitorStopsOnAnUnmeteredNetworkElseAsksForWifiAndMovesTheStatusOnConnect() {
        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the monitor stops itself at once and starts no activity.
        ServiceController<AvatarWidgetWifiMonitor> monitor = Robolectric.buildService(AvatarWidgetWifiMonitor.class).create().startCommand(0, 1);
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        monitor.destroy();

        network(ConnectivityManager.TYPE_MOBILE);
        mDevice.setDoodleStatus(CloudService.DOODLE_WAITING_FOR_NETWORK);
        int widget = shadowOf(mWidgets).createWidget(AvatarWidgetProvider.class, R.layout.widget);
        // On mobile data, with the status waiting for the network, the monitor asks for Wi-Fi by
        // starting the Wi-Fi dialog.
        monitor = Robolectric.buildService(AvatarWidgetWifiMonitor.class).create().startCommand(0, 2);
        Intent dialog = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AvatarDialogs.class.getName(), dialog.getComponent().getClassName());
        assertEquals(AvatarDialogs.ACTION_SHOW_WIFI_DIALOG, dialog.getAction());

        // A connectivity change while still on mobile changes nothing: the monitor keeps running
        // and the status stays waiting.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(!shadowOf(monitor.get()).isStoppedBySelf());
        assertEquals(CloudService.DOODLE_WAITING_FOR_NETWORK, mDevice.getDoodleStatus());

        // Once Wi-Fi is active, the next change stops the monitor, moves the status to coming soon
        // and puts the plain spotlight image back on the widget.
        network(ConnectivityManager.TYPE_WIFI);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
        assertEquals(CloudService.DOODLE_COMING_SOON, mDevice.getDoodleStatus());
        assertEquals(R.drawable.spotlight, image(shadowOf(mWidgets).getViewFor(widget)));
        monitor.destroy();
    }
}
