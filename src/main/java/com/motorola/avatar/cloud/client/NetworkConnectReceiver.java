package com.motorola.avatar.cloud.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receiver that listens on network connectivity changes.  This is designed so we can respond as
 * soon as network connectivity is available.
 */
public class NetworkConnectReceiver extends BroadcastReceiver {
    /**
     * Pending requests: notifyOnAny accepts any connection, notifyOnUnmetered only an unmetered
     * one. receiverActive records whether a receiver is registered, which keeps it to at most one.
     */
    static Boolean notifyOnAny = false;
    static Boolean notifyOnUnmetered = false;
    static Boolean receiverActive = false;

    /**
     * Clears pending requests without unregistering. The next connected event then unregisters the
     * receiver.
     */
    public static void reset() {
        synchronized (NetworkConnectReceiver.class) {
            notifyOnAny = false;
            notifyOnUnmetered = false;
        }
    }

    /**
     * Records the request and registers a receiver only if none is active. Repeated calls only set
     * flags.
     */
    public static void notifyOnConnectivity(Context context, boolean unmeteredOnly) {
        synchronized (NetworkConnectReceiver.class) {
            if (unmeteredOnly) {
                notifyOnUnmetered = true;
            } else {
                notifyOnAny = true;
            }

            // Check if need to register listener.
            if (!receiverActive) {
                receiverActive = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                NetworkConnectReceiver receiver = new NetworkConnectReceiver();
                context.registerReceiver(receiver, intentFilter);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
       if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
           // Check if no longer network connectivity.
           boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
           // Disconnect broadcasts are ignored; the receiver stays registered until a connection
           // arrives.
           if (!noConnectivity) {
               synchronized (NetworkConnectReceiver.class) {
                   handleConnectivityAction(context);
               }
           }
       }
    }

     /**
     * Handle notification of new network state.  Notify if have network.
     * Then, clean up if no longer need receiver.
     * @param context the application context
     */
    private void handleConnectivityAction(Context context) {

       // Get the active network info - return immediately if not connected.
       ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo ni = cm.getActiveNetworkInfo();
       if ((ni == null) || !ni.isConnected())
            return;

       // Check if conditions are right to start the CloudService.
       boolean startService = false;
       // Unmetered satisfies both kinds of request. Metered satisfies only notifyOnAny and leaves
       // notifyOnUnmetered pending.
       if (!cm.isActiveNetworkMetered()) {
           // Unmetered connectivity satisfies every pending request, so notify.
           notifyOnUnmetered = false;
           notifyOnAny = false;
           startService = true;
       } else if (notifyOnAny) {
           // Has network connectivity but metered. So just notify if need any.
           notifyOnAny = false;
           startService = true;
       }
       // Clean up if should just ignore any of the connectivity messages.
       if (!notifyOnUnmetered && !notifyOnAny) {
           // Exceptions are swallowed, so a failed unregister does not stop the flags being
           // cleared.
           try {
               context.unregisterReceiver(this);
           } catch (Exception e) {
           }
           // Cleared so the next notifyOnConnectivity registers a new receiver.
           receiverActive = false;
       }

       // If needed, notify to do connectivity required stuff.
       if (startService) {
           Intent cloudIntent = new Intent(context, CloudService.class);
           context.startService(cloudIntent);
       }
    }
}
