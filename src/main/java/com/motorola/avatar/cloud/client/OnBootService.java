/*
 * Schedules a repeating wakeup alarm that starts CloudService, first one hour after creation and
 * then every 12.5 hours, and requests GCM registration when none is stored. onCreate does all the
 * work; start commands return START_NOT_STICKY, so the system does not recreate the service after
 * killing it.
 */
package com.motorola.avatar.cloud.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.android.gcm.GCMRegistrar;

/**
 * Background service which will start the CloudService at the given interval.
 */
public class OnBootService extends Service {
    @SuppressWarnings("unused")
    private static String TAG = OnBootService.class.getSimpleName();

    /**
     * 45,000,000 ms equals 12.5 hours between alarm firings.
     */
    public static long TIME_BETWEEN_RUNS_MS = 45000000L; //Runs every 12.5 hours.
    /**
     * 3,600,000 ms, one hour.
     */
    public static long TIME_BEFORE_FIRST_RUN_MS = 1*60*60*1000;


    @Override
    public void onCreate() {
        // Set up repeating alarm that starts the CloudService.
        Intent i = new Intent(this, CloudService.class);
        PendingIntent pI = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent built from the same intent and request code matches any earlier one,
        // so cancelling first keeps repeated creation from stacking alarms.
        alarm.cancel(pI);
        // Elapsed-realtime time counts through sleep, and the wakeup type wakes the device to
        // fire.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + (TIME_BEFORE_FIRST_RUN_MS)), TIME_BETWEEN_RUNS_MS, pI);
        setupGoogleCloudMessaging();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    // Set up communication with GCM server
    private void setupGoogleCloudMessaging() {
        // Registration is requested only when the id GCMRegistrar returns is empty; otherwise the
        // existing one is kept.
        if (GCMRegistrar.getRegistrationId(this.getApplicationContext()).equals("")) {
            GCMIntentService.register(this.getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
