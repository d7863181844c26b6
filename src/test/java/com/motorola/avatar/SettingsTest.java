/*
 * Robolectric tests for AvatarSettings, the splash and options screen, and for the show
 * notification it posts. setUp writes small PNG files into the app's data directory. It also
 * stores the lua.* preferences that point to them, along with the screen texts and the kept
 * command line, so every test reads the same values. The helpers build the screen from its launch
 * intent, filter recorded broadcasts by action, and pull bitmaps and texts out of views. tearDown
 * stops any show a test started. image and bitmap are package-visible because WidgetTest reuses
 * them.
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
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.avatar.cloud.client.DevicePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/** The splash / options screen and the show notification, with lua.* preferences as the engine sets them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Directory relative to the data directory that holds the doodle files; the paths stored in
     * the preferences are relative in the same way.
     */
    private static final String DOODLE = "content/windy/windy/";
    private final Application mApp = Application.getInstance();
    private final String mData = mApp.getApplicationInfo().dataDir;

    /**
     * Writes a 4x4 ARGB PNG to the given path under the data directory, creating parent
     * directories first. The file only has to decode as an image.
     */
    static void image(String path) throws IOException {
        File file = new File(Application.getInstance().getApplicationInfo().dataDir, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Before
    public void setUp() throws IOException {
        image(DOODLE + "splash.png");
        image(DOODLE + "title.png");
        image(DOODLE + "icon.png");
        Prefs.put("lua.PREFS_PACKAGE_NAME", "windy");
        Prefs.put("lua.PREFS_SPLASH_SCREEN_BKGD", DOODLE + "splash.png");
        Prefs.put("lua.PREFS_SPLASH_SCREEN_TITLE", DOODLE + "title.png");
        Prefs.put("lua.PREFS_SPLASH_SCREEN_SUBTITLE", "Windy flies again");
        Prefs.put("lua.PREFS_SPLASH_SCREEN_FOOTER", "Find Windy on your home screen");
        // Two replay captions joined by "|"; the screen is expected to show one of them.
        Prefs.put("lua.PREFS_SPLASH_SCREEN_REPLAY_TEXT", "Again!|Once more!");
        Prefs.put("lua.PREFS_SPLASH_SCREEN_SHORTCUT_TEXT", "Keep Windy");
        Prefs.put("lua.PREFS_SPLASH_SCREEN_UNINSTALL_TEXT", "Bye Windy");
        Prefs.put("lua.PREFS_DOODLE_TITLE", "Windy");
        Prefs.put("lua.PREFS_DOODLE_ICON", DOODLE + "icon.png");
        Prefs.put("lua.PREFS_NOTIFICATION_ICON", DOODLE + "icon.png");
        Prefs.put("lua.PREFS_NOTIFICATION_SM_ICON", "hat_notification");
        Prefs.put("lua.PREFS_NOTIFICATION_TITLE", "Windy is here");
        Prefs.put("lua.PREFS_NOTIFICATION_TEXT", "Tap to play");
        Prefs.put("lua.PREFS_WIDGET_ENABLED", "true");
        Prefs.put("lua.PREFS_WIDGET_FINAL_ICON", DOODLE + "icon.png");
        // The command line that the replay button and the notification's play button are expected
        // to start.
        Prefs.put(AvatarSettings.PREFS_CMDLINE, "-package windy");
    }

    @After
    public void tearDown() {
        Device.stopShow();
    }

    /**
     * Builds the screen from its own launch intent and runs it to resumed. The flag adds the extra
     * that the back-button test relies on.
     */
    private ActivityController<AvatarSettings> splash(boolean showNotificationOnExit) {
        Intent intent = AvatarSettings.getLaunchIntent(mApp);
        if (showNotificationOnExit) {
            intent.putExtra("showNotificationOnExit", true);
        }
        return Robolectric.buildActivity(AvatarSettings.class, intent).setup();
    }

    /**
     * All broadcasts the app has sent so far, narrowed to one action, in sending order.
     */
    private List<Intent> broadcasts(String action) {
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * The view must be an ImageView holding a BitmapDrawable, or one of the casts throws.
     */
    static Bitmap bitmap(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheImagesAndTextsTheEngineSet() {
        AvatarSettings splash = splash(false).get();
        // The decor view is the root from which the text helper looks up each text view.
        View root = splash.getWindow().getDecorView();

        assertNotNull(bitmap(splash.findViewById(R.id.background)));
        ImageView title = splash.findViewById(R.id.title);
        assertNotNull(bitmap(title));
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Windy flies again", text(root, R.id.subtitle));
        assertEquals("Find Windy on your home screen", text(root, R.id.widget_info_text));
        // matches reads the pipe as a regex alternative, so this passes for "Again!" or "Once
        // more!" but not for the raw preference value.
        assertTrue(text(root, R.id.restart_text).matches("Again!|Once more!"));
        assertEquals("Keep Windy", text(root, R.id.shortcut_text));
        assertEquals("Bye Windy", text(root, R.id.uninstall_text));
    }

    @Test
    public void replayStartsTheKeptCommandLineOncePerResume() {
        ActivityController<AvatarSettings> splash = splash(false);
        View replay = splash.get().findViewById(R.id.btn_restart);

        // Two quick clicks record only one stop of the Avatar service and one requested show, so
        // the second click is ignored while the screen stays resumed.
        replay.performClick();
        replay.performClick();
        assertEquals(Avatar.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(mApp).getNextStoppedService());
        Avatar show = Device.startRequestedShow();
        // A show started by replay is not preemptible and gets the kept command line.
        assertFalse(show.getCanPreempt());
        assertTrue(Device.engineGot("nOnPlayPackageEvent[-package windy]"));
        assertNull(Device.startRequestedShow());

        // Pausing and resuming the screen lets replay start a show again.
        splash.pause().resume();
        replay.performClick();
        assertNotNull(Device.startRequestedShow());
    }

    @Test
    public void addShortcutSendsTheDoodleTitleAndIconAndFinishes() {
        AvatarSettings splash = splash(false).get();
        // The click is expected to send the launcher's install-shortcut broadcast, with the doodle
        // title, a bitmap icon and an intent back to AvatarSettings, and then close the screen.
        splash.findViewById(R.id.btn_shortcut).performClick();

        Intent install = broadcasts("com.android.launcher.action.INSTALL_SHORTCUT").get(0);
        assertEquals("Windy", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(AvatarSettings.class.getName(), open.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void neverShowAsksAndOnlyYesRemovesTheDoodle() {
        // Names the current doodle and an asset storage id in the device preferences before the
        // screen opens.
        DevicePreferences device = new DevicePreferences(mApp);
        device.setCurrentDoodleName("windy");
        device.saveCurrentAssetStorageId("md5");
        AppWidgetManager widgets = AppWidgetManager.getInstance(mApp);
        // The widget shows the doodle title now; after Yes it is expected to fall back to the app
        // name.
        int widget = shadowOf(widgets).createWidget(AvatarWidgetProvider.class, R.layout.widget);
        assertEquals("Windy", text(shadowOf(widgets).getViewFor(widget), R.id.text));
        AvatarSettings.showNotification(mApp);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        AvatarSettings splash = splash(false).get();

        splash.findViewById(R.id.btn_neverShow).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.uninstallDlgMessage), shadowOf(dialog).getMessage().toString());
        // No leaves everything in place: the screen stays open, and the preference, the icon file
        // and the notification all remain.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(splash.isFinishing());
        assertEquals("Windy", Prefs.get("lua.PREFS_DOODLE_TITLE"));
        assertTrue(new File(mData, DOODLE + "icon.png").exists());
        assertNotNull(shadowOf(nm).getNotification(AvatarSettings.NOTIFICATION_ID));

        splash.findViewById(R.id.btn_neverShow).performClick();
        // Yes is expected to do all of the following: stop the show service, mark the doodle
        // rejected and delete the whole content directory. It also removes the shortcut by title,
        // clears the doodle title preference, resets the widget and cancels the notification.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
        assertEquals(Avatar.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertTrue(device.didUserRejectedDoodle("windy"));
        assertFalse(new File(mData, "content").exists());
        Intent uninstall = broadcasts("com.android.launcher.action.UNINSTALL_SHORTCUT").get(0);
        assertEquals("Windy", uninstall.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNull(Prefs.get("lua.PREFS_DOODLE_TITLE"));
        assertEquals(mApp.getString(R.string.widget_app_name), text(shadowOf(widgets).getViewFor(widget), R.id.text));
        assertNull(shadowOf(nm).getNotification(AvatarSettings.NOTIFICATION_ID));
    }

    @Test
    public void sixthHatClickOpensTheCreditsAndLearnMoreOpensItsScreen() {
        AvatarSettings splash = splash(false).get();
        View hat = splash.findViewById(R.id.hat);
        // Five clicks start nothing; only the sixth opens the credits.
        for (int i = 0; i < 5; i++) {
            hat.performClick();
        }
        assertNull(shadowOf(mApp).getNextStartedActivity());
        hat.performClick();
        assertEquals(AvatarCredits.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        splash.findViewById(R.id.btn_learnmore).performClick();
        assertEquals(AvatarLearnMore.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOpensTheByeByeDialogOnlyWhenAskedAndALocalOnStopFinishes() {
        // Without the extra, back simply finishes the screen and starts nothing.
        ActivityController<AvatarSettings> plain = splash(false);
        plain.get().onBackPressed();
        assertTrue(plain.get().isFinishing());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // With showNotificationOnExit set, back starts AvatarDialogs with the bye-bye action.
        ActivityController<AvatarSettings> asked = splash(true);
        asked.get().onBackPressed();
        Intent byebye = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AvatarDialogs.class.getName(), byebye.getComponent().getClassName());
        assertEquals(AvatarDialogs.ACTION_SHOW_BYEBYE_DIALOG, byebye.getAction());

        // One screen stays resumed while another goes through pause, stop and destroy before the
        // local "onStop" broadcast. Only the live screen is expected to finish.
        AvatarSettings other = splash(false).get();
        ActivityController<AvatarSettings> closed = splash(false).pause().stop().destroy();
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("onStop"));
        ShadowLooper.idleMainLooper();
        assertTrue(other.isFinishing());
        assertFalse(closed.get().isFinishing());
    }

    @Test
    public void showNotificationPostsTheEngineTextsAndIconWithItsThreeButtons() {
        // The small icon is looked up by resource name from the preference: "hat_notification"
        // becomes R.drawable.hat_notification.
        AvatarSettings.showNotification(mApp);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(AvatarSettings.NOTIFICATION_ID);
        assertEquals(R.drawable.hat_notification, notification.getSmallIcon().getResId());
        // The custom content view is inflated so its three buttons can be clicked. Options opens
        // the screen, close starts the bye-bye dialog, and launchshow plays the kept command line.
        View content = notification.contentView.apply(mApp, null);
        assertEquals("Windy is here", text(content, R.id.title));
        assertEquals("Tap to play", text(content, R.id.text));
        assertNotNull(bitmap(content.findViewById(R.id.icon)));

        content.findViewById(R.id.options).performClick();
        assertEquals(AvatarSettings.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        content.findViewById(R.id.close).performClick();
        assertEquals(AvatarDialogs.ACTION_SHOW_BYEBYE_DIALOG, shadowOf(mApp).getNextStartedActivity().getAction());
        content.findViewById(R.id.launchshow).performClick();
        assertTrue(Device.startRequestedShow().isPlaying());
        assertTrue(Device.engineGot("nOnPlayPackageEvent[-package windy]"));

        AvatarSettings.cancelNotification(mApp);
        assertNull(shadowOf(nm).getNotification(AvatarSettings.NOTIFICATION_ID));
    }
}
