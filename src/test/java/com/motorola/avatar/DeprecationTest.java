/*
 * Drives the deprecation flow: each broadcast is sent through the app and the main looper is
 * idled, so DeprecationReceiver handles it before the checks run. Disable turns the application
 * off. Close cancels both posted notifications and stores the current time under
 * PREFS_NOTIFICATION_DEPRECATE_POSTED. Go-to-store opens the store page, in the store app or in
 * any web handler when no store app resolves; it also cancels the notifications and closes the
 * shade. The last test reads the manifest through the package manager.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeprecationTest {
    private final Application mApp = Application.getInstance();

    private ShadowNotificationManager notifications() {
        // Robolectric's shadow of the notification manager lists the notifications that are still
        // posted.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void deliver(Intent intent) {
        mApp.sendBroadcast(intent);
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void postBoth() {
        AvatarApplication.postDeprecationNotification();
        AvatarOptIn.showNotification(mApp);
        // The deprecation notification and the opt-in one are both posted, so each test can see
        // both being cancelled.
        assertEquals(2, notifications().size());
    }

    @Test
    public void disableTurnsTheAppOff() {
        deliver(new Intent(DeprecationReceiver.DEPRECATE_DISABLE));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mApp.getPackageManager().getApplicationEnabledSetting(mApp.getPackageName()));
    }

    @Test
    public void closeCancelsTheNotificationsAndKeepsTheTime() {
        postBoth();
        // A stale value of 1 ms is stored first, so the check below passes only if the close
        // handling writes a current time.
        Prefs.put(Prefs.PREFS_NOTIFICATION_DEPRECATE_POSTED, 1L);
        long before = System.currentTimeMillis();
        deliver(AvatarApplication.getCloseIntent());
        assertEquals(0, notifications().size());
        assertTrue(Prefs.get(Prefs.PREFS_NOTIFICATION_DEPRECATE_POSTED, 0L) >= before);
    }

    @Test
    public void gotoStoreOpensTheStorePageCancelsAndClosesTheShade() {
        postBoth();
        deliver(AvatarApplication.getGotoStoreIntent());
        // getNextStartedActivity takes the earliest activity start that the app has recorded.
        Intent store = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.spotlightstories",
                store.getDataString());
        // Activity checks are off by default in Robolectric, so the intent aimed at the store
        // app's package is recorded as started even though nothing on the device resolves it.
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        assertEquals(0, notifications().size());
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The shade-closing broadcast is expected as the last broadcast sent.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void gotoStoreWithoutTheStoreAppOpensTheWebPage() {
        // A device with a browser and no store app.
        shadowOf(mApp).checkActivities(true);
        // With activity checks on, an intent that no activity resolves cannot start. Only the
        // https VIEW filter added below resolves, so the intent that does start must carry no
        // component.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(browser, web);
        postBoth();

        deliver(AvatarApplication.getGotoStoreIntent());
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.spotlightstories"),
                page.getData());
        // With no component set, the page is left to whichever activity resolves the https link.
        assertNull(page.getComponent());
        assertEquals(0, notifications().size());
    }

    @Test
    public void receiverIsGuardedByTheSignatureDeprecationPermission() throws Exception {
        PackageManager pm = mApp.getPackageManager();
        // A permission on the receiver entry means only apps holding DEPRECATION can send it
        // broadcasts.
        assertEquals(Manifest.permission.DEPRECATION,
                pm.getReceiverInfo(new ComponentName(mApp, DeprecationReceiver.class), 0).permission);
        // Signature protection grants the permission only to apps signed with the same
        // certificate.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                pm.getPermissionInfo(Manifest.permission.DEPRECATION, 0).protectionLevel);
        // The app holds it itself, for the broadcasts of its own notification.
        assertTrue(Arrays.asList(pm.getPackageInfo(mApp.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.DEPRECATION));
    }
}
