/*
 * Robolectric tests for the credits, learn-more and opt-in screens and for the Wi-Fi and bye-bye
 * dialogs shown by AvatarDialogs. Each test builds its activity with Robolectric, clicks views or
 * dialog buttons, and reads the effects back from shadows. Those effects are started activities,
 * posted notifications, loaded web content and preferences. Started activities are popped one at a
 * time from the shadow application, so each click that launches something is followed by exactly
 * one read. Dialog button clicks are followed by idling the main looper, so posted work has run
 * before the checks.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Credits, learn more, opt-in and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Notifications posted by the code under test are read through this manager's shadow.
     */
    private final Application mApp = Application.getInstance();
    private final NotificationManager mNotifications =
            (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Pops the next recorded activity start; null when nothing was started since the previous pop.
     */
    private Intent nextStarted() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void creditsShowTheAboutFileAndScrollUnlessHeld() throws IOException {
        // The file goes under the app's data directory, and the preference set below holds its
        // path relative to that directory.
        File about = new File(mApp.getApplicationInfo().dataDir, "content/windy/windy/about.html");
        about.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(about)) {
            out.write("<html>\n<body>Made by the windy team</body>\n</html>\n");
        }
        Prefs.put("lua.PREFS_ABOUT", "content/windy/windy/about.html");

        AvatarCredits credits = Robolectric.buildActivity(AvatarCredits.class).setup().get();
        WebView page = credits.findViewById(R.id.credit_text);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        // The newlines written to the file are gone from the loaded data:
        // "<html>\n<body>…</body>\n</html>\n" arrives as "<html><body>…</body></html>" with no
        // trailing newline.
        assertEquals("<html><body>Made by the windy team</body></html>", loaded.data);
        assertEquals("file://" + about.getParent() + "/", loaded.baseUrl);

        // Advancing the looper by 330 ms lets the automatic scroll run. Only the fact that it
        // moved is checked, not its step size.
        ShadowLooper.idleMainLooper(330, TimeUnit.MILLISECONDS);
        int scrolled = page.getScrollY();
        assertTrue(scrolled > 0);
        long now = SystemClock.uptimeMillis();
        // A touch down is expected to hold the scroll: after another 330 ms the position is
        // exactly what it was.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(330, TimeUnit.MILLISECONDS);
        assertEquals(scrolled, page.getScrollY());
    }

    @Test
    public void learnMoreDisableOpensTheAppDetailsAndOkGoesBack() {
        AvatarLearnMore learnMore = Robolectric.buildActivity(AvatarLearnMore.class,
                AvatarLearnMore.getLaunchIntent(mApp)).setup().get();
        TextView text = learnMore.findViewById(R.id.editTextLearnMore2);
        // The second text is the string resource unchanged, and it carries a URL span; only the
        // first span is checked.
        assertEquals(mApp.getText(R.string.learnmoretext2).toString(), text.getText().toString());
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("http://www.showcase.example/", links[0].getURL());

        learnMore.findViewById(R.id.editTextDisable).performClick();
        Intent details = nextStarted();
        // Disable opens the system app-details screen for this package, while the learn-more
        // screen itself stays open.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.motorola.avatar", details.getDataString());
        assertFalse(learnMore.isFinishing());

        learnMore.findViewById(R.id.editTextOk).performClick();
        assertTrue(learnMore.isFinishing());
    }

    @Test
    public void optInLoopsItsVideoOpensTheSiteAndLearnMoreAndMarksItsNotificationViewed() {
        // The posted notification uses a custom content view; apply inflates it here so its views
        // can be clicked like ordinary ones.
        AvatarOptIn.showNotification(mApp);
        Notification posted = shadowOf(mNotifications).getNotification(AvatarOptIn.NOTIFICATION_ID);
        View content = posted.contentView.apply(mApp, null);
        assertEquals(mApp.getString(R.string.optout_notify_title), ((TextView) content.findViewById(R.id.title)).getText());
        content.findViewById(R.id.showdialog).performClick();
        Intent open = nextStarted();
        assertEquals(AvatarOptIn.class.getName(), open.getComponent().getClassName());

        // Opening the opt-in screen is expected to cancel its notification and store both a viewed
        // flag and a viewed-time key. Only the key's presence is checked, not its value.
        AvatarOptIn optIn = Robolectric.buildActivity(AvatarOptIn.class, open).setup().get();
        assertNull(shadowOf(mNotifications).getNotification(AvatarOptIn.NOTIFICATION_ID));
        assertTrue(Prefs.get("PREFS_NOTIFICATION_OPT_OUT_VIEWED", false));
        assertTrue(Prefs.contains("PREFS_TIME_OPT_OUT_VIEWED"));

        VideoView video = optIn.findViewById(R.id.video_view);
        ShadowVideoView videoShadow = shadowOf(video);
        assertEquals("android.resource://com.motorola.avatar/" + R.raw.optin, videoShadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, videoShadow.getCurrentVideoState());
        // A new MediaPlayer is handed to the prepared listener, so the test can see that the
        // listener turns looping on.
        MediaPlayer player = new MediaPlayer();
        videoShadow.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());

        // The title text and the link title are expected to open the same site through
        // ACTION_VIEW.
        for (int id : new int[] { R.id.editTextTitle, R.id.linkTitle }) {
            optIn.findViewById(id).performClick();
            Intent site = nextStarted();
            assertEquals(Intent.ACTION_VIEW, site.getAction());
            assertEquals("http://www.showcase.example/", site.getDataString());
        }
        optIn.findViewById(R.id.btn_learnmore).performClick();
        assertEquals(AvatarLearnMore.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wifiDialogOpensTheWifiPickerAndCancelOnlyCloses() {
        // setClass sends the intent straight to AvatarDialogs, and the action selects which dialog
        // it shows.
        Intent wifi = new Intent(AvatarDialogs.ACTION_SHOW_WIFI_DIALOG).setClass(mApp, AvatarDialogs.class);
        AvatarDialogs dialogs = Robolectric.buildActivity(AvatarDialogs.class, wifi).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.wifiDlgMessage), shadowOf(dialog).getMessage().toString());
        // OK starts the system Wi-Fi picker and finishes the dialog activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", nextStarted().getAction());
        assertTrue(dialogs.isFinishing());

        // A new activity is built from the same intent; Cancel starts nothing but still finishes
        // it.
        dialogs = Robolectric.buildActivity(AvatarDialogs.class, wifi).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(nextStarted());
        assertTrue(dialogs.isFinishing());
    }

    @Test
    public void byeByeCancelsTheShowNotificationAndIsSkippedOnceDontShowAgainIsKeptWithOk() {
        Prefs.put("lua.PREFS_NOTIFICATION_SM_ICON", "hat_notification");
        Intent byebye = new Intent(AvatarDialogs.ACTION_SHOW_BYEBYE_DIALOG).setClass(mApp, AvatarDialogs.class);
        String dontAsk = AvatarDialogs.PREFS_BYEBYE_DONT_ASK_AGAIN;

        // checked, then unchecked, then OK: nothing kept
        AvatarSettings.showNotification(mApp);
        // Opening the bye-bye dialog is expected to cancel the show notification posted just
        // before.
        Robolectric.buildActivity(AvatarDialogs.class, byebye).setup();
        assertNull(shadowOf(mNotifications).getNotification(AvatarSettings.NOTIFICATION_ID));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox box = dialog.findViewById(R.id.checkbox_dontshowagain);
        // Two clicks leave the box unchecked again, so OK stores nothing and the read with default
        // false stays false.
        box.performClick();
        box.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(dontAsk, false));

        // checked and OK: kept, and the next bye-bye only cancels the notification
        Robolectric.buildActivity(AvatarDialogs.class, byebye).setup();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // One click checks the box, and OK then stores the don't-ask-again flag in the default
        // shared preferences.
        dialog.findViewById(R.id.checkbox_dontshowagain).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(dontAsk, false));

        AvatarSettings.showNotification(mApp);
        // After the reset, any dialog seen by getLatestAlertDialog could only come from the launch
        // below.
        ShadowAlertDialog.reset();
        AvatarDialogs skipped = Robolectric.buildActivity(AvatarDialogs.class, byebye).setup().get();
        // With the flag stored, the activity finishes without a dialog, yet the notification is
        // still cancelled.
        assertTrue(skipped.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(mNotifications).getNotification(AvatarSettings.NOTIFICATION_ID));
    }
}
