/*
 * Wraps one view in a system overlay window that it can add, remove, move, resize and reconfigure.
 * All window settings live in a single LayoutParams. setParams changes only the groups selected by
 * the WPARAM bit mask and then pushes the result to the WindowManager, but only while the window
 * is attached; settings changed while detached are held until setEnabled(true) adds the view with
 * them. The constructor applies defaults for every group. It also probes the platform by
 * reflection for a touch overlay window type and a system UI listener field. System UI visibility
 * changes are forwarded as a local broadcast.
 */
package com.motorola.avatar;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class AvatarOverlay {
    public final static String TAG = Avatar.TAG + "-" + AvatarOverlay.class.getSimpleName();
    public final static String TITLE = "AvatarOverlay";

    /**
     * Bit flags for the updateFlags argument of setParams, one per group of window settings; the
     * arguments of groups whose bit is clear are ignored.
     */
    public final static int WPARAM_POSITION = 1 << 0;
    public final static int WPARAM_SIZE = 1 << 1;
    public final static int WPARAM_ALPHA = 1 << 2;
    public final static int WPARAM_TYPE = 1 << 3;
    public final static int WPARAM_ORIENTATION = 1 << 4;
    public final static int WPARAM_TOUCH = 1 << 5;
    public final static int WPARAM_SCREEN_ON = 1 << 6;
    /**
     * -1 has every bit set, so it selects every group, including bits not yet defined.
     */
    public final static int WPARAM_ALL = -1;

    private View mView;
    /**
     * mVisible tracks view visibility, and mHasWindow tracks whether the view is currently added
     * to the WindowManager; the two change independently.
     */
    private boolean mVisible = false;
    private boolean mHasWindow = false;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWParams;
    private Display mDisplay;
    private Point mAvailSize;
    private Point mRealSize;
    private boolean mIsFullscreen;
    private boolean mShowTSB;

    /**
     * Window type that setParams uses when it is passed type 0.
     */
    private int mTouchOverlayLayerVal;

    public AvatarOverlay(final Context context, final View view) {
        mView = view;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWParams = new WindowManager.LayoutParams();
        mWParams.setTitle(TITLE);
        mWParams.gravity = (Gravity.TOP | Gravity.LEFT);

        // full screen layout, shown over the lock screen
        mWParams.flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // disable pixel pipelines
        Utils.disablePixelPipe(mWParams);

        mDisplay = mWindowManager.getDefaultDisplay();
        mAvailSize = new Point();
        mRealSize = new Point();
        // default touch layer, used when the platform lacks TYPE_TOUCH_SYSTEM_OVERLAY
        mTouchOverlayLayerVal = WindowManager.LayoutParams.TYPE_TOAST;
		// If the field is missing or cannot be read, the exception is swallowed and TYPE_TOAST is
		// kept.
		try {
			// we shouldn't assume our platform has this field!
			Field f1 = WindowManager.LayoutParams.class.getField("TYPE_TOUCH_SYSTEM_OVERLAY");
			if (f1 != null) {
				mTouchOverlayLayerVal = f1.getInt(null);
			}
        } catch (Exception e) {
        }
        // Where the platform has this LayoutParams field, it is set to true; otherwise the failure
        // is ignored and the params stay as they are.
        try {
			// we shouldn't assume our platform has this field!
			Field f1 = WindowManager.LayoutParams.class.getField("hasSystemUiListeners");
			if (f1 != null) {
				f1.setBoolean(mWParams,true);
			}
        } catch (Exception e) {
        }
        
        // Visibility changes go out as a local broadcast with action "onSystemUIVizUpdate" and an
        // int extra named "visibility", for whichever in-process receiver listens for it.
        mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				Intent intent = new Intent();
				intent.setAction("onSystemUIVizUpdate");
				intent.putExtra("visibility", visibility);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		});

        // Initial defaults for every group: position 0,0; full real display size with no size
        // adjustment; alpha 1 and translucent; the touch overlay type; orientation -1; not
        // touchable and no touches from outside; keep screen on. The window is not attached yet,
        // so nothing reaches the WindowManager here.
        setParams(0, 0, 0, 0, true, false, 1.0f, false, 0, -1, false, false, true, WPARAM_ALL);
    }

    /**
     * Calls with no change do nothing, so each addView is matched by one removeView. mHasWindow is
     * updated even when there is no WindowManager.
     */
    public void setEnabled(boolean enabled) {
        if (enabled != mHasWindow) {
            if (mWindowManager != null) {
                if (enabled) {
                  mWindowManager.addView(mView, mWParams);
                } else {
                    mWindowManager.removeView(mView);
                }
            }
            mHasWindow = enabled;
        }
    }

    /**
     * INVISIBLE, not GONE, so the view keeps its layout inside the overlay window while hidden.
     */
    public void setVisible(boolean show) {
        if (show != mVisible) {
            if (show) {
                mView.setVisibility(View.VISIBLE);
            } else {
                mView.setVisibility(View.INVISIBLE);
            }
            mVisible = show;
        }
    }

    /**
     * Only the groups selected in updateFlags are changed. The other arguments are ignored, so
     * callers pass placeholder values for them.
     */
    public void setParams(int x, int y, int width, int height, boolean fullscreen, boolean showTSB, float alpha,
            boolean opaque, int type, int orientation, boolean touchable, boolean touchableOutsideBounds,
            boolean keepScreenOn, int updateFlags) {
        if (Avatar.DEBUG) Log.d(TAG, "setParams: " + x + ", " + y + ", " + width + ", " + height + ", " +
                fullscreen + ", " + showTSB + ", " + alpha + ", " + opaque + ", " + type + ", " + orientation + ", " + touchable + ", " + touchableOutsideBounds + ", " + keepScreenOn + ", " + updateFlags);
        // update window parameters
        if ((updateFlags & WPARAM_POSITION) != 0) {
            mWParams.x = x;
            mWParams.y = y;
        }
        if ((updateFlags & WPARAM_SIZE) != 0) {
            mIsFullscreen = fullscreen;
            mShowTSB = showTSB;
            if (fullscreen) {
                // fullscreen
                mDisplay.getSize(mAvailSize);
                mDisplay.getRealSize(mRealSize);
                // With showTSB, the app-available size (which can leave out system decorations) is
                // used instead of the real display size. In fullscreen mode width and height are
                // added as adjustments: for example, real size 1080x1920 with width -20 and height
                // 0 gives a 1060x1920 window.
                mWParams.width = showTSB ? mAvailSize.x : mRealSize.x;
                mWParams.height = showTSB ? mAvailSize.y : mRealSize.y;
                mWParams.width += width;
                mWParams.height += height;
            } else {
                // fixed size
                mWParams.width = width;
                mWParams.height = height;
            }
        }
        if ((updateFlags & WPARAM_ALPHA) != 0) {
            mWParams.alpha = alpha;
            mWParams.format = opaque ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
        }
        if ((updateFlags & WPARAM_TYPE) != 0) {
        	// type 0 selects the touch overlay layer value
            mWParams.type = (type == 0) ? mTouchOverlayLayerVal : type;
        }
        if ((updateFlags & WPARAM_ORIENTATION) != 0) {
            mWParams.screenOrientation = orientation;
        }
        if ((updateFlags & WPARAM_TOUCH) != 0) {
            // Clears both flags: a touchable overlay can also take focus, and an untouchable one
            // cannot.
            if (touchable) {
                // touchable window
                mWParams.flags &=
                        ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else {
                mWParams.flags |=
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            // Clearing FLAG_NOT_TOUCH_MODAL makes the window modal, so touches outside its bounds
            // are delivered to it instead of the windows below.
            if (touchableOutsideBounds) {
                mWParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            } else {
                mWParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            }
        }
        if ((updateFlags & WPARAM_SCREEN_ON) != 0) {
            if (keepScreenOn) {
                mWParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            } else {
                mWParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            }
        }
        // This is a no-op while the window is detached. The stored params take effect on the next
        // setEnabled(true).
        updateWindowParams();
    }

    public void setOrientation(int orientation) {
        // Only the orientation bit is set, so the other arguments are placeholders.
        setParams(0, 0, 0, 0, false, false, 0.0f, false, 0, orientation, false, false, false, WPARAM_ORIENTATION);
    }

    public void setScreenLock(boolean keepScreenOn) {
        setParams(0, 0, 0, 0, false, false, 0.0f, false, 0, 0, false, false, keepScreenOn, WPARAM_SCREEN_ON);
    }

    public void move(int x, int y, int width, int height, boolean fullscreen, boolean showTSB) {
        // Position and size change together; fullscreen and showTSB are stored and reported by
        // getFullScreen and getShowTSB.
        setParams(x, y, width, height, fullscreen, showTSB, 0.0f, false, 0, 0, false, false, false, WPARAM_POSITION | WPARAM_SIZE);
    }

    public int getX() {
        return mWParams.x;
    }

    public int getY() {
        return mWParams.y;
    }

    public int getWidth() {
        return mWParams.width;
    }

    public int getHeight() {
        return mWParams.height;
    }

    public boolean getFullScreen() {
        return mIsFullscreen;
    }

    public boolean getShowTSB() {
        return mShowTSB;
    }

    public float getAlpha() {
        return mWParams.alpha;
    }

    public boolean getOpaque() {
        return mWParams.format == PixelFormat.OPAQUE;
    }

    public int getType() {
        return mWParams.type;
    }

    public int getOrientation() {
        return mWParams.screenOrientation;
    }

    /**
     * Reports only FLAG_NOT_TOUCHABLE. setParams always changes it together with
     * FLAG_NOT_FOCUSABLE.
     */
    public boolean getTouchable() {
        return (mWParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /**
     * True when FLAG_NOT_TOUCH_MODAL is clear, which matches the touchableOutsideBounds argument
     * of setParams.
     */
    public boolean getTouchableOutsideBounds() {
        return (mWParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0;
    }

    public boolean getKeepsScreenOn() {
        return (mWParams.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void updateWindowParams() {
        if (mHasWindow && mWindowManager != null) {
            mWindowManager.updateViewLayout(mView, mWParams);
        }
    }
}
