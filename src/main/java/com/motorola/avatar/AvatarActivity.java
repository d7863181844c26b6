/*
 * Runs a translucent activity that mirrors its lifecycle, focus, key and back events as local
 * broadcasts and forwards touches to the Avatar service. Window settings (system UI visibility,
 * background colour, pixel format, orientation, opaque nav bar, fullscreen) are kept in fields.
 * They come from intent extras or an Action_updateParams broadcast, and syncIntentParameters
 * reapplies them on create, resume, focus gain and configuration change. A receiver registered in
 * onCreate and removed in onDestroy also handles quit and orientation-lock requests.
 * monitorActivityStart starts a thread that waits on sFocusLock for onResume and broadcasts onStop
 * if the focus flag is still false afterwards.
 */
package com.motorola.avatar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

import org.codeaurora.Performance;

public class AvatarActivity extends CloudLockActivity {
    private static final String TAG = Avatar.TAG + "-" + AvatarActivity.class.getSimpleName();

    /**
     * Intent extra keys read by syncIntentParameters; the quit handler also reads
     * EXTRA_OPAQUE_TSB.
     */
    public static final String EXTRA_VISIBILITY = "com.motorola.avatar.AvatarActivity.EXTRA_VISIBILITY";
    public static final String EXTRA_BACKGROUND = "com.motorola.avatar.AvatarActivity.EXTRA_BACKGROUND";
    public static final String EXTRA_TRANSPARENT = "com.motorola.avatar.AvatarActivity.EXTRA_TRANSPARENT";
    public static final String EXTRA_ORIENTATION = "com.motorola.avatar.AvatarActivity.EXTRA_ORIENTATION";
    public static final String EXTRA_OPAQUE_TSB = "com.motorola.avatar.AvatarActivity.EXTRA_OPAQUE_TSB";
    public static final String EXTRA_FULLSCREEN = "com.motorola.avatar.AvatarActivity.EXTRA_FULLSCREEN";
    /**
     * Local broadcast actions handled by mReceiver.
     */
    public static final String Action_quit = "Action_quit";
    public static final String Action_lockOrientation = "Action_lockOrientation";
    public static final String Action_updateParams = "Action_updateParams";
    private static final boolean USE_CPU_BOOST = false;
    /**
     * Delay after a system UI visibility change before mHideRunnable restores mSystemUIVis.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 2000;

    /**
     * Longest time, in ms, the start monitor waits for onResume before checking the focus flag.
     */
    private static final int START_ACTIVITY_HALT_DELAY = 6000;

    /**
     * Flags passed to View.setSystemUiVisibility; 0 by default and replaced by EXTRA_VISIBILITY.
     */
    private int mSystemUIVis = 0;
    private int mBackgroundColor = Color.TRANSPARENT;
    private boolean mTransparent = true;
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean mOpaqueTSB = false;

    private boolean mFullscreen = false;

    /**
     * Shared by all instances. onResume sets it true and onPause sets it false, both holding
     * sFocusLock; the start monitor thread waits on that lock and reads the flag after its wait.
     */
    private static Boolean sIsInFocus = new Boolean(false);
    private static final Object sFocusLock = new Object();

    /*
     * Runnable that verifies the full screen activity gains focus after being started.
     * Broadcasts onStop to exit the show if the activity is not in focus within the delay.
     */
    private static Runnable sSpamStartActivity = new Runnable(){
        @Override
        public void run() {
            Context ctxt = Application.getContext();
            if(ctxt != null) {
                synchronized (sFocusLock) {
                    try {
                        // Returns early when onResume calls notifyAll, otherwise after 6000 ms;
                        // for example a resume at 1500 ms ends the wait there and the flag read
                        // below is true.
                        sFocusLock.wait(START_ACTIVITY_HALT_DELAY);
                    } catch(InterruptedException ex) {
                        // The interrupt comes from monitorActivityStart replacing this thread, so
                        // a replaced monitor exits without broadcasting and only the newest one
                        // can report.
                        return;
                    }
                }
                // Read after the lock is released; if onResume ran before the wait began, the wait
                // times out and this flag decides, and an onPause in between makes it false.
                if (!sIsInFocus) {
                    if (Avatar.DEBUG) {
                        Log.e(TAG, "Failed to start activity after "+
                                START_ACTIVITY_HALT_DELAY + " msec, exiting show!");
                    }
                    Intent intent = new Intent();
                    intent.setAction("onStop");
                    // Sent synchronously, so receivers handle onStop before this thread ends; it
                    // is the same action the activity sends from its own onStop.
                    LocalBroadcastManager.getInstance(ctxt).sendBroadcastSync(intent);
                }
            }
        }
    };

    /**
     * The current start monitor thread, replaced on each monitorActivityStart call.
     */
    private static Thread sSpamStartActivityThread = null;

    public static void monitorActivityStart() {
        //Interrupt any monitor thread that is already running.
        if (sSpamStartActivityThread != null) {
            // Interrupting wakes the old thread's wait with InterruptedException, so it returns
            // without sending onStop.
            sSpamStartActivityThread.interrupt();
            sSpamStartActivityThread = null;
        }
        sSpamStartActivityThread = new Thread(sSpamStartActivity);
        sSpamStartActivityThread.start();
    }

    /**
     * Set in onCreate; every broadcast in this class goes through it, so none may be sent before
     * onCreate runs.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * A null intent, or one lacking an extra, keeps the stored value, because each field is its
     * own default; the stored values are then applied to the window every time. Example: an intent
     * carrying only EXTRA_FULLSCREEN=true changes just mFullscreen, reapplies the other five
     * unchanged values and adds FLAG_FULLSCREEN.
     */
    private void syncIntentParameters(Intent intent) {
        if (intent != null) {
            mSystemUIVis = intent.getIntExtra(EXTRA_VISIBILITY, mSystemUIVis);
            mBackgroundColor = intent.getIntExtra(EXTRA_BACKGROUND, mBackgroundColor);
            mTransparent = intent.getBooleanExtra(EXTRA_TRANSPARENT, mTransparent);
            mOrientation = intent.getIntExtra(EXTRA_ORIENTATION, mOrientation);
            mOpaqueTSB = intent.getBooleanExtra(EXTRA_OPAQUE_TSB, mOpaqueTSB);
            mFullscreen = intent.getBooleanExtra(EXTRA_FULLSCREEN, mFullscreen);
        }

        getWindow().getDecorView().setSystemUiVisibility(mSystemUIVis);
        // Needs the inflated layout, so this method can only run after setContentView.
        findViewById(R.id.main).setBackgroundColor(mBackgroundColor);
        getWindow().setFormat(mTransparent ? PixelFormat.TRANSPARENT : PixelFormat.OPAQUE);
        setRequestedOrientation(mOrientation);
        // Only an opaque request has an effect; see setNavBarTransparent.
        setNavBarTransparent(this, !mOpaqueTSB);
        // Applied both ways, so a later update with false removes the flag again.
        if (mFullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Avatar.DEBUG) Log.d(TAG, "onCreate called");

        Utils.disablePixelPipe(getWindow().getAttributes());
        // The theme is set before setContentView because views take their styling when inflated.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.activity_avatar);
        // Applies the launching intent's extras; this must follow setContentView because it looks
        // up R.id.main.
        syncIntentParameters(getIntent());

        // Each system UI visibility change cancels any pending restore and schedules a new one
        // 2000 ms later, so a burst of changes leads to a single restore after the last one.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int visibility) {
                        mHideHandler.removeCallbacks(mHideRunnable);
                        mHideHandler.postDelayed(mHideRunnable, AUTO_HIDE_DELAY_MILLIS);
                    }
                });


        // Set up the intent filter for this broadcast receiver
        IntentFilter filter = new IntentFilter();

        // Add all the actions you want to receive
        filter.addAction(Action_quit);
        filter.addAction(Action_lockOrientation);
        filter.addAction(Action_updateParams);

        // Register the receiver with the local broadcast manager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver stays registered from here until onDestroy unregisters it.
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
        super.onCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (Avatar.DEBUG) Log.d(TAG, "onWindowFocusChanged called with " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // On gaining focus the stored settings are reapplied with a null intent, restoring the
        // window without changing any value.
        if (hasFocus) {
            // dummy activity gained focus
            doLocalBroadcast("onDummyActivityGainedFocus");
            // Re-apply the current parameters
            syncIntentParameters(null);
        } else {
            // dummy activity lost focus
            doLocalBroadcast("onDummyActivityLostFocus");
        }
    }

    /**
     * Forwards every touch to the running Avatar service, with null as the first argument and the
     * event's view coordinates as a PointF, and always consumes it; without a service the touch is
     * dropped.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        Avatar svc = Avatar.getInstance();
        if (svc != null)
            svc.onTouchEvent(null, evt, new PointF(evt.getX(), evt.getY()));
        return true;
    }

    @Override
    protected void onStart() {
        if (Avatar.DEBUG) Log.d(TAG, "onStart called");
        super.onStart();
        // Broadcasts after super.onStart, while onPause and onStop broadcast before calling super.
        doLocalBroadcast("onStart");
    }

    @Override
    protected void onResume() {
        if (Avatar.DEBUG) Log.d(TAG, "onResume called");
        super.onResume();

        // Reapplies the stored window settings each time the activity returns to the front.
        syncIntentParameters(null);

        doLocalBroadcast("onResume");

        /*Record the activity as in focus and wake the start monitor. */
        synchronized(sFocusLock) {
            // The flag is set and notifyAll is called while holding sFocusLock, so a waiting
            // monitor wakes and reads true.
            try{
                sIsInFocus = true;
                sFocusLock.notifyAll();
            } catch(IllegalMonitorStateException ex){}
        }
    }

    @Override
    protected void onPause() {
        if (Avatar.DEBUG) Log.d(TAG, "onPause called");
        doLocalBroadcast("onPause");

        super.onPause();

        /*Track the activity focus */
        synchronized(sFocusLock) {
            // Cleared under the same lock; a monitor that times out after this treats the activity
            // as not started.
            sIsInFocus = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onStop() {
        if (Avatar.DEBUG) Log.d(TAG, "onStop called");
        // Same action the start monitor sends on timeout, so listeners handle both cases alike.
        doLocalBroadcast("onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        if (Avatar.DEBUG) Log.d(TAG, "onRestart called");
        super.onRestart();
        doLocalBroadcast("onRestart");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Avatar.DEBUG) Log.d(TAG, "onNewIntent called");
        super.onNewIntent(intent);
        // Extras present in the new intent replace the stored values; absent ones keep their
        // values.
        syncIntentParameters(intent);
    }

    @Override
    protected void onDestroy() {
        if (Avatar.DEBUG) Log.d(TAG, "onDestroy called");
        // Pairs with the registration in onCreate.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Avatar.DEBUG) Log.d(TAG, "onConfigurationChanged called with " + newConfig);
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored settings, such as orientation and fullscreen, after the
        // configuration change.
        syncIntentParameters(null);
    }

    @Override
    public void onBackPressed() {
        if (Avatar.DEBUG) Log.d(TAG, "onBackPressed called");
        doLocalBroadcast("onBackPressed");
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onUserLeaveHint() {
        if (Avatar.DEBUG) Log.d(TAG, "onUserLeaveHint called");
        doLocalBroadcast("onUserLeaveHint");
        super.onUserLeaveHint();
    }

    @Override
    public void onLowMemory() {
        if (Avatar.DEBUG) Log.d(TAG, "onLowMemory called");
        doLocalBroadcast("onLowMemory");
        super.onLowMemory();
    }

    /**
     * Sends a local broadcast with the given action
     * @param intentString String to be sent out as the Intent action
     */
    private void doLocalBroadcast(String intentString) {
        // Each lifecycle callback calls this with an action named after itself; sendBroadcast
        // delivers later on the main thread, not inside this call.
        Intent intent = new Intent();
        intent.setAction(intentString);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles quit, orientation lock and parameter update requests
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Avatar.DEBUG) Log.d(TAG, "Got intent: " + intent.toString());
            // The filter registered in onCreate admits only the three actions compared here.
            if (intent.getAction().equals(Action_quit)) {
                // The quit intent can make the nav bar opaque before the activity closes; a
                // missing extra keeps the stored choice.
                mOpaqueTSB =
                        intent.getBooleanExtra(EXTRA_OPAQUE_TSB, mOpaqueTSB);
                setNavBarTransparent(
                        AvatarActivity.this, !mOpaqueTSB);

                finish();
                // Zero resource ids turn off the closing animation.
                overridePendingTransition(0, 0);
                if (Avatar.DEBUG) {
                    Log.d(TAG, "Finished AvatarActivity");
                }
            }
            else
            if (intent.getAction().equals(Action_lockOrientation)) {
                // Unlike syncIntentParameters, a missing extra resets orientation to
                // SCREEN_ORIENTATION_UNSPECIFIED instead of keeping the stored value, and the new
                // value is reused by later reapplies.
                mOrientation = intent.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                setRequestedOrientation(mOrientation);
            }
            else
            if (intent.getAction().equals(Action_updateParams)) {
                // Same path as onNewIntent: extras that are present replace stored values and
                // everything is reapplied.
                syncIntentParameters(intent);
            }
        }
    };

    final Handler mUIHandler = new Handler();
    final Performance mPerf = new Performance();
    /**
     * Each run requests a performance lock with the fixed arguments shown, then reposts itself on
     * mUIHandler after 1000 ms, so once posted it repeats until removed from the handler.
     */
    final Runnable mUpdateUI = new Runnable() {
        @Override
        public void run() {
            mPerf.perfLockAcquire(2000, new int[] {
                     1794,
                     527,
                     783
            });
            mUIHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Intent intent = new Intent();
        intent.setAction("onKeyDispatch");
        // The KeyEvent travels as a Parcelable extra; the event still goes through normal dispatch
        // and that result is returned.
        intent.putExtra("event", event);
        mLocalBroadcastManager.sendBroadcast(intent);
        return super.dispatchKeyEvent(event);
    }

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void run() {
            // Restores the stored visibility flags, undoing whatever change the system made.
            getWindow().getDecorView().setSystemUiVisibility(mSystemUIVis);
        }
    };

    /**
     * Calls StatusBarManager.setNavBarTransparent(boolean) by reflection on the statusbar service,
     * always with false because true returns early. Any exception, such as the class or method
     * being absent, is caught and logged only in debug builds, so the request then has no effect.
     */
    @SuppressWarnings("unchecked")
    private void setNavBarTransparent(Context context, boolean isTransparent) {
        // Only the opaque request is forwarded to the status bar manager
        if (isTransparent) {
            return;
        }
        try {
            Class<?> forName = Class.forName("android.app.StatusBarManager");
            Method desiredMethod = forName.getDeclaredMethod(
                    "setNavBarTransparent", new Class[] {
                            Boolean.TYPE
                    });
            Object systemService = context.getSystemService("statusbar");
            if (systemService != null)
                desiredMethod.invoke(systemService, new Object[] {
                        Boolean.valueOf(isTransparent)
                });
        } catch (Exception e) {
            if (Avatar.DEBUG) {
                Log.v(TAG, "Failed to set the TSB transparency: ", e);
            }
        }
    }
}
