/*
 * Runs the splash and options screen for the current downloaded show and offers four actions:
 * replay it, add a home-screen shortcut, remove it, or read more. Text, images, the command line
 * and the shortcut details all come from Prefs. Static helpers serve other components too: they
 * add or remove the launcher shortcut, post or cancel the persistent notification, and delete the
 * show's local state. A local "onStop" broadcast closes the screen, and a hidden hat-tap sequence
 * leads to the credits screen.
 */
package com.motorola.avatar;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.motorola.avatar.cloud.client.CloudService;

import java.util.Random;

public class AvatarSettings extends CloudLockActivity {

    private static final String TAG = Avatar.TAG + "-" + AvatarSettings.class.getSimpleName();

    public static final boolean FINISH_ON_START = false;

    public static final boolean ENABLE_HAT_ANIMATION = true;

    /**
     * One id is shared by notify in showNotification and cancel in cancelNotification, so the
     * second call removes what the first posted.
     */
    public static final int NOTIFICATION_ID = 542690934;

    /**
     * Prefs key for the command line handed to the Avatar service, both by the play button here
     * and by the notification's play action.
     */
    public static final String PREFS_CMDLINE = "com.motorola.avatar.AvatarSettings.PREFS_CMDLINE";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    private static final int NOTIFICATION_ALARM_TIMEOUT = 1000 * 60 * 60 * 24;

    private String mPackageName;

    private String mChapterImagePath;

    private String mShortcutBitmapPath;

    private AnimationDrawable mHatConvertAnimation;

    private AnimationDrawable mHatShakeAnimation;

    private Typeface mTypeface;

    /**
     * Shows the bye-bye dialog once on back press. The play, shortcut and remove buttons clear it
     * first so that leaving through them shows no dialog.
     */
    private boolean mShowNotificationOnExit = false;

    /**
     * Stops repeated taps on play from restarting the service more than once. onResume clears it
     * again.
     */
    private boolean mStartedDoodle;

    private LocalBroadcastManager mLocalBroadcastManager;

    private BroadcastReceiver mLocalReceiver;

    private String mCmdLine;

    /**
     * Counts hat taps since the last onPause. Taps 1 to 4 shake the hat, tap 5 swaps in the
     * convert animation, and tap 6 or later opens the credits.
     */
    private int mHatClickCount = 0;

    private ImageView mViewHat;

    /**
     * 1000 * 30 = 30,000 ms, so an idle hat shakes every 30 seconds.
     */
    private static final int HAT_ANIM_DELAY = 1000 * 30;

    private Handler mHandler = new Handler();

    private Runnable mHatShakeAnimRunnable = new Runnable() {

        @Override
        public void run() {
            // The loop ends once five taps have been counted, so the shake no longer fights the
            // convert animation.
            if (mHatClickCount < 5) {
                // Stopping before starting makes an AnimationDrawable play again from its first
                // frame, because start() alone does nothing while it is already running.
                mHatShakeAnimation.stop();
                mHatShakeAnimation.start();
                mHandler.postDelayed(this, HAT_ANIM_DELAY);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        Utils.disablePixelPipe(attrs);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The extra is optional, and the default is no dialog on exit.
        if ((getIntent() != null) && getIntent().hasExtra("showNotificationOnExit")) {
            mShowNotificationOnExit = getIntent().getExtras().getBoolean(
                    "showNotificationOnExit");
        } else {
            mShowNotificationOnExit = false;
        }

        // define Broadcast Receivers
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("onStop");

        // Lets other components close this screen with a local "onStop" broadcast. It is
        // registered here and unregistered in onDestroy, so the two calls must stay paired.
        mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("onStop")) {
                    AvatarSettings.this.finish();
                }
            }
        };

        mLocalBroadcastManager.registerReceiver(mLocalReceiver, localFilter);

        // Gets properties from prefs

        mPackageName = Prefs.get("lua.PREFS_PACKAGE_NAME");
        mChapterImagePath = Prefs.get("lua.PREFS_SPLASH_SCREEN_BKGD");
        mCmdLine = Prefs.get(PREFS_CMDLINE);

        String dataDir = getApplicationContext().getApplicationInfo().dataDir;

        if (mChapterImagePath != null) {
            // A bitmap that fails to load leaves the layout's default background in place.
            Bitmap bmp = Utils.loadBitmap(dataDir, mChapterImagePath);
            if (bmp != null) {
                ImageView v = (ImageView) findViewById(R.id.background);
                v.setImageBitmap(bmp);
            }
        }

        String titleImgPath = Prefs.get("lua.PREFS_SPLASH_SCREEN_TITLE");
        if (titleImgPath != null) {
            Bitmap bmp = Utils.loadBitmap(dataDir, titleImgPath);
            ImageView v = (ImageView) findViewById(R.id.title);
            v.setImageBitmap(bmp);
            v.setVisibility(View.VISIBLE);
        }

        mViewHat = (ImageView) findViewById(R.id.hat);

        mViewHat.setVisibility(View.VISIBLE);
        // Both animations are loaded once and reused. onResume puts the shake animation back on
        // the hat, because tap 5 replaces the background.
        mHatConvertAnimation = (AnimationDrawable) getResources().getDrawable(
                R.drawable.anim_hatconvert);
        mHatShakeAnimation = (AnimationDrawable) getResources().getDrawable(
                R.drawable.anim_hatshake);
        mViewHat.setBackground(mHatShakeAnimation);

        mViewHat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ++mHatClickCount;
                // Each tap cancels the pending idle shake. For taps 1 to 4 the shake is posted
                // again, so the 30 s wait starts over from the last tap.
                mHandler.removeCallbacks(mHatShakeAnimRunnable);
                if (mHatClickCount < 5) {
                    mHatShakeAnimation.stop();
                    mHatShakeAnimation.start();
                    mHandler.postDelayed(mHatShakeAnimRunnable, HAT_ANIM_DELAY);
                } else if (mHatClickCount == 5) {

                    // Tap 5 does not repost the shake runnable, which leaves the convert animation
                    // running on its own.
                    mHatShakeAnimation.stop();
                    mHatShakeAnimation.start();
                    v.setBackground(mHatConvertAnimation);
                    mHatConvertAnimation.stop();
                    mHatConvertAnimation.start();

                } else {
                    // Any tap after the fifth opens the credits. The count resets only in onPause,
                    // so leaving and coming back needs five new taps first.
                    Intent i = new Intent(AvatarSettings.this, AvatarCredits.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }

            }
        });

        mTypeface = Typeface.createFromAsset(getAssets(), "fonts/gothici.ttf");

        Button btnStart = (Button) findViewById(R.id.btn_restart);
        btnStart.setTypeface(mTypeface);
        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first tap sets the guard. Later taps return before the service is touched
                // until onResume clears the guard.
                if (!mStartedDoodle) {
                    mStartedDoodle = true;
                } else {
                    return;
                }
                mShowNotificationOnExit = false;
                // The running service is stopped first, so the start below launches a fresh show
                // with the stored command line and the "splash_play" reason.
                stopService(new Intent(AvatarSettings.this, Avatar.class));
                Intent i = new Intent(AvatarSettings.this, Avatar.class);
                i.putExtra("com.motorola.avatar.EXTRA_CMDLINE", mCmdLine);
                i.putExtra("com.motorola.avatar.EXTRA_REASON", "splash_play");
                startService(i);
            }
        });

        Button btnShortcut = (Button) findViewById(R.id.btn_shortcut);
        btnShortcut.setTypeface(mTypeface);
        btnShortcut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String shortcutTitle = Prefs.get("lua.PREFS_DOODLE_TITLE");
                String shortcutIcon = Prefs.get("lua.PREFS_DOODLE_ICON",
                        null);
                // Adds the launcher shortcut from the stored title and icon, then closes the
                // screen without the exit dialog.
                AvatarSettings.installShortcut(AvatarSettings.this, shortcutTitle,
                        shortcutIcon,
                        true);
                mShowNotificationOnExit = false;
                finish();
            }
        });

        Button btnNeverShow = (Button) findViewById(R.id.btn_neverShow);
        btnNeverShow.setTypeface(mTypeface);
        btnNeverShow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mShowNotificationOnExit = false;
                // The flag is cleared before the dialog opens. Cancelling the removal therefore
                // also drops the exit dialog for this screen.
                handleUninstall();
            }
        });

        TextView btnLearnMore = (TextView) findViewById(R.id.btn_learnmore);
        btnLearnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(AvatarLearnMore.getLaunchIntent(AvatarSettings.this),
                        ActivityOptions.makeCustomAnimation(AvatarSettings.this,
                                R.anim.animation_fw_enter, R.anim.animation_fw_leave).toBundle());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The dialog is started as a new task, because this activity finishes right after through
        // super.onBackPressed. The flag is cleared so it shows once.
        if (mShowNotificationOnExit) {
            Intent i = new Intent(this, AvatarDialogs.class);
            i.setAction("com.motorola.avatar.ACTION_SHOW_BYEBYE_DIALOG");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            mShowNotificationOnExit = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the count here means the hat sequence starts over after the screen has been
        // left. Removing the callback stops the shake loop while the screen is hidden.
        mHatClickCount = 0;
        mHandler.removeCallbacks(mHatShakeAnimRunnable);
    }

    @Override
    protected void onDestroy() {
        mLocalBroadcastManager.unregisterReceiver(mLocalReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Cleared before anything else, so play works again each time the screen comes back.
        mStartedDoodle = false;

        super.onResume();

        TextView subTitleTV = (TextView) findViewById(R.id.subtitle);
        if (subTitleTV != null) {
            subTitleTV.setTypeface(mTypeface);
            subTitleTV.setText(Prefs.get("lua.PREFS_SPLASH_SCREEN_SUBTITLE",
                    getString(R.string.splash_subtitle)));
        }

        TextView widgetTV = (TextView) findViewById(R.id.widget_info_text);
        if (widgetTV != null) {
            widgetTV.setTypeface(mTypeface);
            widgetTV.setText(Prefs.get("lua.PREFS_SPLASH_SCREEN_FOOTER",
                    getString(R.string.splash_footer)));
        }

        TextView restartTV = (TextView) findViewById(R.id.restart_text);
        if (restartTV != null) {
            restartTV.setTypeface(mTypeface);
            // Each of these texts holds choices split by '|', and one is picked at random on every
            // resume. "A|B|C" splits into 3 entries, and nextInt(3) picks index 0, 1 or 2. The
            // empty default splits into one empty string, so nextInt(1) gives 0 and the view shows
            // blank text.
            String[] msgs = Prefs.get("lua.PREFS_SPLASH_SCREEN_REPLAY_TEXT", "")
                    .split("\\|");
            Random randomGen = new Random();
            int i = randomGen.nextInt(msgs.length);
            restartTV.setText(msgs[i]);
        }

        TextView shortcutTV = (TextView) findViewById(R.id.shortcut_text);
        if (shortcutTV != null) {
            shortcutTV.setTypeface(mTypeface);
            String[] msgs = Prefs.get("lua.PREFS_SPLASH_SCREEN_SHORTCUT_TEXT", "")
                    .split("\\|");
            Random randomGen = new Random();
            int i = randomGen.nextInt(msgs.length);
            shortcutTV.setText(msgs[i]);
        }

        TextView uninstallTV = (TextView) findViewById(R.id.uninstall_text);
        if (uninstallTV != null) {
            uninstallTV.setTypeface(mTypeface);
            String[] msgs = Prefs.get("lua.PREFS_SPLASH_SCREEN_UNINSTALL_TEXT", "")
                    .split("\\|");
            Random randomGen = new Random();
            int i = randomGen.nextInt(msgs.length);
            uninstallTV.setText(msgs[i]);
        }

        // Puts the shake animation back after a fifth tap had swapped in the convert animation.
        mViewHat.setBackground(mHatShakeAnimation);

        // Starts the idle shake loop, which onPause cancels.
        mHandler.postDelayed(mHatShakeAnimRunnable, HAT_ANIM_DELAY);
    }

    private void doLocalBroadcast(String msg) {
        Intent intent = new Intent();
        intent.setAction(msg);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    // Methods
    public static Intent getLaunchIntent(Context ctxt) {
        // NEW_TASK lets this intent start from a non-activity context, such as the shortcut
        // broadcast and the notification PendingIntent built below.
        Intent i = new Intent(ctxt, AvatarSettings.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public static void installShortcut(Context ctxt, String shortcutTitle, String shortcutIcon,
            boolean install) {
        // The analytics event goes out before the title check, so it is sent even when no shortcut
        // broadcast follows.
        Avatar avatar = Avatar.getInstance();
        if (avatar != null) {
            AvatarAnalytics mgr = avatar.getAnalyticsManager();
            if (mgr != null) {
                if (install) {
                    mgr.sendEvent("Loyalty", "Install", "ShortcutInstalled", 0);
                } else {
                    mgr.sendEvent("Loyalty", "Uninstall", "ShortcutUninstalled", 0);
                }
            }
        }
        // Without a title no shortcut can be named or matched, so the call stops here.
        if ((shortcutTitle == null) || (shortcutTitle.length() == 0)) {
            return;
        }

        Intent launchIntent = getLaunchIntent(ctxt);
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutTitle);

        try {
            // The launch intent goes through URI form and is parsed back into the intent the
            // launcher stores. A parse failure ends the call without broadcasting.
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent.parseUri(launchIntent.toUri(0), 0));
        } catch (Exception ex) {
            return;
        }

        Bitmap icon = Utils.loadBitmap(ctxt.getApplicationInfo().dataDir, shortcutIcon);

        // A stored icon that is missing or fails to load falls back to the built-in hat drawable.
        if (icon != null) {
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        } else {
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(ctxt, R.drawable.linehat));
        }

        // Install and removal share the same name, target intent and icon extras. Only the
        // broadcast action differs.
        intent.setAction(install ? "com.android.launcher.action.INSTALL_SHORTCUT"
                : "com.android.launcher.action.UNINSTALL_SHORTCUT");
        ctxt.sendBroadcast(intent);
    }

    /**
     * Posts the persistent show notification and then cancels the alarm intent from
     * AvatarReceiver, so that alarm does not fire after the notification is up.
     */
    public static void showNotification(Context ctxt) {
        // Get properties from prefs
        String notificationIcon = Prefs.get("lua.PREFS_NOTIFICATION_ICON");
        String notificationSmIcon = Prefs.get("lua.PREFS_NOTIFICATION_SM_ICON");

        // This id will refer to the drawable id from resources
        int smIcon = ctxt.getResources().getIdentifier(notificationSmIcon, "drawable",
                ctxt.getPackageName());
        // getIdentifier returns 0 when no drawable matches the stored name, and that 0 is passed
        // on as the small icon.
        Bitmap icon = Utils.loadBitmap(ctxt.getApplicationInfo().dataDir, notificationIcon);
        String contentTitle = Prefs.get("lua.PREFS_NOTIFICATION_TITLE");
        String contentText = Prefs.get("lua.PREFS_NOTIFICATION_TEXT");

        Notification notification = getCustomNotification(ctxt, smIcon, icon, contentTitle,
                contentText);
        // Assignment replaces every flag the builder set with FLAG_NO_CLEAR alone, so a clear-all
        // does not dismiss the notification.
        notification.flags = Notification.FLAG_NO_CLEAR;
        ((NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                NOTIFICATION_ID, notification);

        // Cancel any pending notification alarm
        PendingIntent pintent = AvatarReceiver.getNotificationAlarmIntent(ctxt);
        AlarmManager am = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pintent);
    }

    /**
     * Builds a custom RemoteViews notification with three buttons. Play starts the Avatar service,
     * options opens this screen, and close opens the bye-bye dialog. A delete intent from
     * AvatarReceiver is also attached.
     */
    private static Notification getCustomNotification(Context ctxt, int smIcon, Bitmap icon,
            String contentTitle, String contentText) {
        Intent intent = getLaunchIntent(ctxt);
        PendingIntent settingsLaunchIntent = PendingIntent
                .getActivity(ctxt, 0, intent, 0);
        Intent i = new Intent(ctxt, AvatarDialogs.class);
        i.setAction("com.motorola.avatar.ACTION_SHOW_BYEBYE_DIALOG");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This request code matches the options intent, but the target component differs, so the
        // system keeps the two PendingIntents apart.
        PendingIntent notificationCloseIntent = PendingIntent.getActivity(ctxt, 0, i, 0);

        Intent startIntent = new Intent(ctxt, Avatar.class);
        startIntent.setAction("onStartShow");
        startIntent.putExtra("com.motorola.avatar.EXTRA_CMDLINE",
                Prefs.get(PREFS_CMDLINE));
        startIntent.putExtra("com.motorola.avatar.EXTRA_REASON", "test");
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, so play
        // always carries the current stored command line.
        PendingIntent contShowIntent = PendingIntent.getService(ctxt, 0, startIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(ctxt.getPackageName(), R.layout.notification);
        contentView.setImageViewBitmap(R.id.icon, icon);
        contentView.setTextViewText(R.id.title, contentTitle);
        contentView.setTextViewText(R.id.text, contentText);
        contentView.setOnClickPendingIntent(R.id.launchshow, contShowIntent);
        contentView.setOnClickPendingIntent(R.id.options, settingsLaunchIntent);
        contentView.setOnClickPendingIntent(R.id.close, notificationCloseIntent);

        // setWhen(0) gives the notification no visible post time. With setAutoCancel(false),
        // tapping the content does not remove it.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctxt)
                .setSmallIcon(smIcon)
                .setContent(contentView)
                .setWhen(0)
                .setAutoCancel(false)
                .setDeleteIntent(AvatarReceiver.getNotificationDeleteIntent(ctxt));
        return nb.build();
    }

    public static void cancelNotification(Context ctxt) {
        ((NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFICATION_ID);
    }

    /**
     * Asks for confirmation first. Yes stops the service, has CloudService uninstall the show,
     * wipes local state through onDeletePackage and closes the screen. No only dismisses the
     * dialog.
     */
    private void handleUninstall() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.uninstallDlgTitle);
        builder.setMessage(R.string.uninstallDlgMessage);

        builder.setPositiveButton(R.string.uninstallDlgYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopService(new Intent(AvatarSettings.this, Avatar.class));
                CloudService.uninstallCurrentDoodle(getApplicationContext());
                AvatarSettings.onDeletePackage(AvatarSettings.this);
                finish();

            }
        });

        builder.setNegativeButton(R.string.uninstallDlgNo, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            };
        });
        AlertDialog uninstallDlg = builder.create();
        uninstallDlg.show();
    }

    public static void onDeletePackage(Context ctxt) {
        // remove shortcut
        String shortcutTitle = Prefs.get("lua.PREFS_DOODLE_TITLE");
        // Title and icon are read before Prefs.clear, because the clear wipes them and
        // installShortcut needs the title to find the shortcut it removes.
        String shortcutIcon = Prefs.get("lua.PREFS_DOODLE_ICON");
        installShortcut(ctxt, shortcutTitle, shortcutIcon, false);
        Prefs.clear();
        // After the prefs are cleared, the widget is refreshed and the notification is cancelled,
        // so neither keeps showing the deleted show.
        Avatar.refreshWidget();
        cancelNotification(ctxt);
    }
}
