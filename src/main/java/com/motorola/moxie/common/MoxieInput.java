package com.motorola.moxie.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Passes fling and long press to Native through GestureListener, and forwards raw touch, key and
 * trackball input to Native directly.
 */
public class MoxieInput extends GestureDetector {

	private static final String TAG = "MoxieCommon-" + MoxieInput.class.getSimpleName();
	private int mPreviousId = -1;
	private boolean mTouchActive = true;
	private MoxieView mOwner;

	public class TouchInfoRunnable implements Runnable {
		private MotionEvent event;

		public TouchInfoRunnable(MotionEvent eventCopy) {
			this.event = eventCopy;
		}

		@Override
		public void run() {
			// event is a private copy made in onTouchEvent, so it stays valid after the caller's
			// event is recycled.
			final int pointerCount = event.getPointerCount();
			int id;
			int action;
			int x, y;
			int index;
			// Every pointer is visited with the same masked action. A pointer down or up is
			// reported once, on the visit of the action-index pointer.
			for (index = 0; index < pointerCount; index++) {
				x = (int) event.getX(index);
				y = (int) event.getY(index);
				id = event.getPointerId(index);
				// Masking strips the pointer index bits, so a secondary pointer's down or up
				// matches the POINTER constants.
				action = event.getActionMasked();
				int actionIndex = event.getActionIndex();
				Native.setActiveTouch(index, id);
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					Native.onTouchDown(id, x, y, event.getEventTime(), true);
					break;
				case MotionEvent.ACTION_MOVE:
					Native.onTouchMove(id, x, y, event.getEventTime(), false);
					break;
				case MotionEvent.ACTION_UP:
					Native.onTouchUp(id, x, y, event.getEventTime(), false);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					Native.onActionOutside(id, x, y, event.getEventTime());
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					if (index != actionIndex) break;
					id = event.getPointerId(actionIndex);
					x = (int) event.getX(actionIndex);
					y = (int) event.getY(actionIndex);
					Native.onAction(id, x, y, event.getEventTime(),
							true);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					if (index != actionIndex) break;
					id = event.getPointerId(actionIndex);
					x = (int) event.getX(actionIndex);
					y = (int) event.getY(actionIndex);
					Native.onAction(id, x, y, event.getEventTime(),
							false);
					break;
				}
			}

		}
	}

	/**
	 * there are several interesting methods we will neet to listen for: e.g.
	 * onLongPress(MotionEvent e): longclick onFling(): for fling / acceleration
	 * onDown(): possibly for finger down interaction onShowPress(): ??
	 * onSingleTapUp(): for double check onDoubleTap(): for double click
	 * 
	 * listening events include: down, long, show, up, cancel, move, fling
	 */
	public static class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent motionEvent) {
			return super.onDown(motionEvent);
		}

		@Override
		public boolean onFling(MotionEvent eStart, MotionEvent eStop,
				float velocityX, float velocityY) {
			Native.onTouchFling(velocityX, velocityY);
			return super.onFling(eStart, eStop, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent motionEvent) {
			final float x = motionEvent.getX();
			final float y = motionEvent.getY();
			Native.onTouchLong(x, y);
			super.onLongPress(motionEvent);
		}

		@Override
		public void onShowPress(MotionEvent motionEvent) {
			super.onShowPress(motionEvent);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			return super.onSingleTapConfirmed(motionEvent);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent motionEvent) {
			return super.onSingleTapUp(motionEvent);
		}

	}

	public MoxieInput(Context context, GestureDetector.SimpleOnGestureListener onGestureListener,
			MoxieView owner) {
		super(context, onGestureListener);
		this.mOwner = owner;
	}

	/* Events that don't go see the GestureDetector */

	/**
	 * Copies the touch event, offsets it by the given window position and
	 * queues it on the owner view.
	 */
	public boolean onTouchEvent(int x, int y, MotionEvent event) {
		// The copy drops historical samples, so only the latest position is sent. The offset
		// shifts coordinates, e.g. a touch at 10,20 with x,y of 100,200 becomes 110,220.
		MotionEvent myEvent = MotionEvent.obtainNoHistory(event);
		myEvent.offsetLocation(x, y);
		mOwner.queueEvent(new TouchInfoRunnable(myEvent));
		return true;
	}

	/*Occurs on DPAD / Keyboard keypresses */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys reach Native only while touch is active. Otherwise they are reported as unhandled.
		return mTouchActive ? Native.onKeyEvent(keyCode, true) : false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		if (mTouchActive) {
			// Hack, simulate trackball center-click event
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				// DPAD center also sends a trackball press at 0,0 before the key-up.
				Native.onTrackball(0, 0, true);
			}

			result = Native.onKeyEvent(keyCode, false);
		}
		return result;
	}

	/**
	 * Menu keys bypass the mTouchActive check.
	 */
	public boolean onMenuKeyDown(int keyCode) {
		return Native.onKeyEvent(keyCode, true);
	}

	public boolean setMenuClick(int keyCode) {
		return Native.onClickEvent(keyCode);
	}

	public boolean onMenuKeyUp(int keyCode) {
		return Native.onKeyEvent(keyCode, false);
	}

	public boolean setTouchActiveEvent(boolean touchActive) {
		// The local flag changes whatever Native returns.
		mTouchActive = touchActive;
		return Native.onTouchActive(touchActive);
	}

	public boolean onTrackballEvent(MotionEvent event) {
		if (mTouchActive) {
			final boolean isUp = event.getAction() == MotionEvent.ACTION_UP;
			Native.onTrackball(event.getX(), event.getY(), isUp);
		}
		// Always false, so the trackball event is never reported as consumed.
		return false;
	}

}
