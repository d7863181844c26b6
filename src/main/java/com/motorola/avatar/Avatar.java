/*
 * Runs the show engine as a started service. onCreate builds the MoxieView and its AvatarOverlay
 * once, registers both receivers and starts the watchdog and memory monitor. Each onStartCommand
 * hands a command line to play, which stores it with its reason, shows the overlay, informs
 * AvatarNative and launches AvatarActivity. While the service lives, the two receivers turn
 * activity, key and device broadcasts into AvatarNative calls. mCmdLine and mReason are shared by
 * play, getCanPreempt and the restart runnable, and sInstance lets other code reach the live
 * service.
 */
package com.motorola.avatar;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.motorola.moxie.common.MoxieCommon;
import com.motorola.moxie.common.MoxieScheduler;
import com.motorola.moxie.common.MoxieView;

/**
 * The show service. Each start plays the command line it is given in an overlay window around the
 * render view, with AvatarActivity started behind it for focus and key events; device and activity
 * events are passed to the engine while the show plays. Stopping the service ends the show.
 */
public class Avatar extends Service {
    public static final String TAG = "Avatar";

    /**
     * Follows the engine's logging setting; Application sets it at start.
     */
    public static boolean DEBUG = false;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no instance
     * is alive; callers have to check for that.
     */
    private static Avatar sInstance = null;

    private MoxieView mView;
    private AvatarOverlay mOverlay;
    private AvatarAnalytics mAnalyticsManager;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Handler mHandler;

    /**
     * The last command line and reason given to play. The restart runnable replays them and
     * getCanPreempt reads mReason.
     */
    private String mCmdLine;
    private String mReason;
    private boolean mPlaying = false;
    /**
     * Written by each restart call and read only when the runnable fires, so the latest restart
     * call decides whether the show replays.
     */
    private boolean mReplayOnRestart = false;

    /**
     * Copies the replay flag, command line and reason into locals before stopSelf. When replay was
     * asked for, it then starts the service again with the same two extras, so onStartCommand
     * plays the same show.
     */
    private final Runnable mRestartRunnable = new Runnable() {
        @Override
        public void run() {
            boolean play = mReplayOnRestart;
            String cmdLine = mCmdLine;
            String reason = mReason;
            stopSelf();
            if (play) {
                Intent intent = new Intent(Avatar.this, Avatar.class);
                intent.putExtra(AvatarReceiver.EXTRA_CMDLINE, cmdLine);
                intent.putExtra(AvatarReceiver.EXTRA_REASON, reason);
                startService(intent);
            }
        }
    };

    public static Avatar getInstance() {
        return sInstance;
    }

    /**
     * Redraws every widget of the app, as a cloud status change does.
     */
    public static void refreshWidget() {
        Context ctxt = Application.getContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctxt);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(AvatarWidgetProvider.WIDGET_PROVIDER);
        AvatarWidgetProvider.updateWidgets(ctxt, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onCreate() {
        if (DEBUG) Log.d(TAG, "onCreate called");
        super.onCreate();
        // Set before the rest of setup, so getInstance already returns this service while the view
        // and receivers are being built.
        sInstance = this;
        // Created in onCreate, which runs on the main thread, so the restart posts and the
        // watchdog probe all run on the main looper.
        mHandler = new Handler();

        mAnalyticsManager = new AvatarAnalytics(this);
        mAnalyticsManager.updateParentContext(this);
        mAnalyticsManager.initialize(AvatarAnalytics.getDefaultUID());

        // The view is made first because both the overlay and MoxieCommon's initialization take
        // it.
        mView = new MoxieView(this);
        mOverlay = new AvatarOverlay(this, mView);
        MoxieCommon.MoxieCommonInitialize(this, mView);

        IntentFilter localFilter = new IntentFilter();
        // These names are the actions mLocalReceiver handles. An action left out here never
        // reaches the engine, and each one other than onKeyDispatch and onSystemUIVizUpdate is
        // passed to nOnActivityEvent under its own name.
        for (String action : new String[] { "onStart", "onResume", "onPause", "onStop", "onRestart",
                "onBackPressed", "onUserLeaveHint", "onLowMemory", "onDummyActivityGainedFocus",
                "onDummyActivityLostFocus", "onKeyDispatch", "onSystemUIVizUpdate" }) {
            localFilter.addAction(action);
        }
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach this receiver.
        mLocalBroadcastManager.registerReceiver(mLocalReceiver, localFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Registered at runtime rather than in the manifest, because screen on and off broadcasts
        // are delivered only to receivers registered this way.
        registerReceiver(mSystemReceiver, filter);

        // The watchdog checks that the main thread keeps running its posts.
        AvatarWatchdog watchdog = AvatarWatchdog.getInstance();
        watchdog.addMonitor(new AvatarWatchdog.Monitor() {
            public boolean postRunnable(Runnable runnable) {
                // Handler.post returns false when the main looper is quitting, and that result is
                // what the watchdog gets back.
                return mHandler.post(runnable);
            }
        }, "main");
        watchdog.start();
        MemoryMonitor.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent nothing plays and the service is left as it is.
        if (intent != null) {
            String cmdLine = intent.getStringExtra(AvatarReceiver.EXTRA_CMDLINE);
            // A missing command line becomes empty, and a non-empty scene is appended as an
            // option. For example, "demo" with scene "park" gives "demo -scene park", while no
            // command line with that scene gives " -scene park" with a leading space.
            if (cmdLine == null) cmdLine = "";
            String scene = intent.getStringExtra(AvatarReceiver.EXTRA_SCENE);
            if (scene != null && !scene.isEmpty()) {
                cmdLine = cmdLine + " -scene " + scene;
            }
            play(cmdLine, intent.getStringExtra(AvatarReceiver.EXTRA_REASON));
        }
        // If the process is killed, the system does not recreate the service until the next start,
        // so a show never resumes without its intent.
        return START_NOT_STICKY;
    }

    /**
     * Each call replaces the current show. A pending restart is cancelled first so it cannot stop
     * or replay over the new show. Then the command line is saved, the overlay is shown, the
     * engine is told, and only after that is the show marked as playing and the activity launched.
     */
    private void play(String cmdLine, String reason) {
        if (DEBUG) Log.d(TAG, "Playing \"" + cmdLine + "\" (" + reason + ")");
        cancelRestart();
        mCmdLine = cmdLine;
        mReason = reason;
        Prefs.put(AvatarSettings.PREFS_CMDLINE, mCmdLine);

        mOverlay.setEnabled(true);
        mOverlay.setVisible(true);
        AvatarNative.nOnPlayPackageEvent(mCmdLine);
        // sendDisplayState reads mCmdLine and the overlay's bounds, so it has to follow the field
        // updates and setVisible above it.
        sendDisplayState();
        mPlaying = true;

        Intent activity = new Intent(this, AvatarActivity.class);
        // A new task is required because a service has no task of its own. The extras ask for
        // hidden navigation, fullscreen, sticky immersive mode, a transparent background, and the
        // overlay's orientation and fullscreen setting.
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.putExtra(AvatarActivity.EXTRA_VISIBILITY, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        activity.putExtra(AvatarActivity.EXTRA_BACKGROUND, Color.TRANSPARENT);
        activity.putExtra(AvatarActivity.EXTRA_TRANSPARENT, true);
        activity.putExtra(AvatarActivity.EXTRA_ORIENTATION, mOverlay.getOrientation());
        activity.putExtra(AvatarActivity.EXTRA_OPAQUE_TSB, false);
        activity.putExtra(AvatarActivity.EXTRA_FULLSCREEN, mOverlay.getFullScreen());
        startActivity(activity);
        AvatarActivity.monitorActivityStart();
    }

    /**
     * Tells the engine where the overlay stands on which display.
     */
    private void sendDisplayState() {
        // getSize gives the area left to apps without the system bars, while getRealSize gives the
        // whole panel. Both go to the engine, followed by the overlay's bounds, the rotation and
        // the density in dpi as text.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point avail = new Point();
        Point real = new Point();
        display.getSize(avail);
        display.getRealSize(real);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        AvatarNative.nOnChangeDisplaySize(avail.x, avail.y, real.x, real.y);
        AvatarNative.nOnStateChange(mOverlay.getFullScreen(), mOverlay.getX(), mOverlay.getY(),
                mOverlay.getWidth(), mOverlay.getHeight(), real.x, real.y, display.getRotation(),
                mCmdLine, Integer.toString(metrics.densityDpi), 0);
    }

    @Override
    public void onDestroy() {
        if (DEBUG) Log.d(TAG, "onDestroy called");
        // Cancelling first keeps a pending restart from firing into a destroyed service.
        // Action_quit is broadcast locally after this service's own receivers are removed.
        cancelRestart();
        mPlaying = false;
        AvatarNative.nOnStopPackageEvent();

        mLocalBroadcastManager.unregisterReceiver(mLocalReceiver);
        unregisterReceiver(mSystemReceiver);
        mLocalBroadcastManager.sendBroadcast(new Intent(AvatarActivity.Action_quit));

        mOverlay.setEnabled(false);
        MoxieCommon.MoxieCommonDestroy();
        AvatarReceiver.cancelAllAlarms(this);
        MoxieScheduler.getInstance().cancelFrame();
        AvatarWatchdog.getInstance().finish();
        MemoryMonitor.stop();
        mAnalyticsManager.sendSessionComplete();

        // With mView cleared, onTouchEvent and requestRender return false on any reference still
        // held to this instance.
        mView = null;
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Screen coordinates are moved into the overlay's, unless the engine takes the touch first.
     */
    public boolean onTouchEvent(View v, MotionEvent evt, PointF pt) {
        // The engine gets the first pointer's id, the point truncated to int, the pressure times
        // 100 truncated (0.57 gives 57) and whether the screen is on. If it returns true the view
        // never sees the event. Otherwise the view gets the overlay's position negated as offsets,
        // for example -100 and -40 for an overlay at 100,40.
        if (mView == null) {
            return false;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (AvatarNative.nOnInterceptTouch(evt.getPointerId(0), (int) pt.x, (int) pt.y,
                (int) (evt.getPressure() * 100), evt.getEventTime(), pm.isScreenOn())) {
            return true;
        }
        return mView.onTouchEvent(-mOverlay.getX(), -mOverlay.getY(), evt);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * A show that nobody asked for by name (a finished download or a PLAY_PACKAGE broadcast,
     * which give no reason) may be cut short for a new download; a show a user started from the
     * launcher, splash screen, shortcut or notification plays on.
     */
    public boolean getCanPreempt() {
        // Both null and "" give true; any other reason, even a single space, gives false.
        return mReason == null || mReason.isEmpty();
    }

    /**
     * Ends the show after the delay and, if replay is set, starts its command line again.
     */
    public void restart(int delayMillis, boolean replay) {
        // At most one restart is pending, because the earlier one is removed before the new one is
        // posted, and play and onDestroy also remove it. A delay of 0 still runs later on the main
        // thread, never inside this call.
        cancelRestart();
        mReplayOnRestart = replay;
        mHandler.postDelayed(mRestartRunnable, delayMillis);
    }

    public void cancelRestart() {
        mHandler.removeCallbacks(mRestartRunnable);
    }

    public boolean requestRender() {
        // Returns false once onDestroy has cleared the view; otherwise it asks the view to render
        // and returns true.
        if (mView == null) {
            return false;
        }
        mView.requestRender();
        return true;
    }

    public AvatarAnalytics getAnalyticsManager() {
        return mAnalyticsManager;
    }

    /**
     * AvatarActivity's lifecycle, focus and key broadcasts, and the overlay's system UI changes.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onKeyDispatch has to carry a KeyEvent under "event"; its key code, action and time
            // go to the engine. onSystemUIVizUpdate passes the int extra "visibility", or 0 when
            // it is absent.
            String action = intent.getAction();
            if ("onKeyDispatch".equals(action)) {
                KeyEvent event = intent.getParcelableExtra("event");
                AvatarNative.nOnKeyPress(event.getKeyCode(), event.getAction(), false, event.getEventTime());
            } else if ("onSystemUIVizUpdate".equals(action)) {
                AvatarNative.nOnSystemUIVizUpdate(intent.getIntExtra("visibility", 0));
            } else {
                AvatarNative.nOnActivityEvent(action);
            }
        }
    };

    /**
     * Screen on and power connected map to 1, and off and disconnected to 0. Headset plug passes
     * the "state" extra, or 0 when absent. A configuration change, such as a rotation, resends the
     * whole display state because the size and rotation may have changed.
     */
    private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                AvatarNative.nOnScreenEvent(1);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                AvatarNative.nOnScreenEvent(0);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                AvatarNative.nOnBatteryEvent(1);
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                AvatarNative.nOnBatteryEvent(0);
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                AvatarNative.nOnHeadsetEvent(intent.getIntExtra("state", 0));
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                AvatarNative.nOnLocaleChanged();
            } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                sendDisplayState();
            }
        }
    };
}
