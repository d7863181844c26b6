/*
 * Registers a connectivity receiver in onCreate and removes it in onDestroy, so listening lasts
 * exactly as long as the service does. Each start request either stops the service at once, when
 * the active network is already connected and unmetered, or opens the wifi dialog and leaves the
 * receiver waiting. The status change is announced with the same broadcast AvatarWidgetUpdate
 * listens for, so the widgets redraw.
 */
package com.motorola.avatar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.motorola.avatar.cloud.client.CloudService;
import com.motorola.avatar.cloud.client.DevicePreferences;

/**
 * Started by tapping the widget while it waits for wifi. It stays alive, listening for
 * connectivity changes, until an unmetered connection appears. It then moves the doodle status
 * from 22 to 21 and stops.
 */
public class AvatarWidgetWifiMonitor extends Service {

    private DevicePreferences mDevicePreferences;
    private WifiMonitor mWifiMonitor;

    @Override
    public void onCreate() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mWifiMonitor = new WifiMonitor();
        registerReceiver(mWifiMonitor, intentFilter);
        mDevicePreferences = new DevicePreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When already unmetered the service stops right away; the doodle status is moved only by
        // the receiver below.
        if (isWifiEnabled()) {
            stopSelf();
        } else {
            showWifiDialog();
        }

        // Not sticky: if the system kills the service, it is not recreated without a new start
        // request.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(mWifiMonitor);
        }
        catch (Exception e) {
            // on the safe side in case this is never registered
        }
    }

    boolean isWifiEnabled() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // Any connected network that is not metered counts, whatever its transport; no active
        // network gives false.
        if (info != null && info.isConnected() && !connectivityManager.isActiveNetworkMetered()) {
            return true;
        }
        return false;
    }

    private void showWifiDialog() {
        Intent intent = new Intent(this, AvatarDialogs.class);
        intent.setAction("com.motorola.avatar.ACTION_SHOW_WIFI_DIALOG");
        // A service is not an activity context, so the activity has to be started in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    private class WifiMonitor extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // An absent extra defaults to false, so the active network is then checked
                // directly.
                final boolean noConnectivity =
                        intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                // The broadcast extra and a fresh query of the active network must both agree
                // before the status is moved.
                if (!noConnectivity && isWifiEnabled()) {
                    // move the doodle status from 22 (waiting for wifi) to 21
                    mDevicePreferences.setDoodleIfStatus(CloudService.DOODLE_COMING_SOON,
                            CloudService.DOODLE_WAITING_FOR_NETWORK);

                    Intent i = new Intent();
                    i.setAction("com.motorola.avatar.cloud.client.STATUS_CHANGE");
                    sendBroadcast(i);

                    // Stopping leads to onDestroy, which unregisters this receiver.
                    stopSelf();
                }
            }
        }
    }
}
