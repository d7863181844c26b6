package com.motorola.moxie.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

/*
 * MoxieAndroidPower contains any application that needs information from Android Java API
 */
public class MoxieAndroidPower {
	private static final String TAG = "MoxieCommon-" + MoxieAndroidPower.class.getSimpleName();

    /**
     * @return 0 for no charging, 1 for AC charger, 2 for USB
     *
     * Following call can return current Battery status, but we are not incorporating it now
     * because it doesn't include if it is USB or AC Charger
     * mStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
     */
	public static int getDeviceChargeStatus() {
		// All methods here read the context stored by MoxieCommonInitialize, so that call must
		// come first.
		int chargeReturnValue = 0;
		Context ctx = MoxieCommon.getAppCtx();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky battery broadcast returns the last battery
		// intent without subscribing to updates.
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);

		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

		// USB is checked before AC. Any other plug type, or -1 when the extra is absent, gives 0.
		if (usbCharge == true) {
			chargeReturnValue = 2;
		} else if (acCharge == true) {
			chargeReturnValue = 1;
		}

		return chargeReturnValue;
	}

	/*
	 * Returns current battery level (as percent of full charge)
	 */
	public static int getBatteryLevel() {
		Context ctx = MoxieCommon.getAppCtx();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Float division keeps the fraction before scaling, e.g. level 45 and scale 50 give 90.
		// The result is truncated toward zero.
		int batteryPct = (int) ((float) level / scale * 100);

		return batteryPct;
	}

    /*
	 * isScreenOn gets the current screen state, if the screen is on will
	 * return true, if the screen is off it will return false
	 */
	public static boolean isScreenOn() {
		PowerManager pm = (PowerManager) MoxieCommon.getAppCtx().getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
}
