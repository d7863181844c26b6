/*
 * Samples memory once a second on a background thread between start and stop, logging when the
 * system is low on memory or close to its low-memory threshold. Each sample also stores the
 * process PSS in a static field, which getPss hands to any caller.
 */
package com.motorola.avatar;

import android.app.ActivityManager;
import android.os.Debug;
import android.util.Log;

public class MemoryMonitor {

    public static final String TAG = Avatar.TAG + "-" + MemoryMonitor.class.getSimpleName();
    private static final long MEMORY_SAMPLE_INTERVAL = 1000;

    private static Debug.MemoryInfo mMemoryInfo = new Debug.MemoryInfo();
    private static long mCurrentPss = 0;
    private static boolean mMonitorMemory = false;
    private static Thread mMemoryThread = null;

    public static void start() {
        mMemoryThread = new Thread(new Runnable() {

            @Override
            public void run() {
            	// With no Avatar service instance the thread ends at once and takes no samples.
            	Avatar svc = Avatar.getInstance();
				if (svc != null) {
	                ActivityManager actManager = (ActivityManager) svc.getSystemService("activity");
	                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	                while (mMonitorMemory) {
	                    boolean shouldPrint = false;
	                    actManager.getMemoryInfo(memInfo);
	                    if (memInfo.lowMemory){
	                        Log.e(TAG, "System is low on memory!");
	                        shouldPrint = true;
	                    }else if (memInfo.availMem*0.9F < memInfo.threshold){
	                        Log.w(TAG, "System is within 90% of the low memory threshold.");
	                        shouldPrint = true;
	                    }
	                    if(shouldPrint){
	                        Log.i(TAG, "Memory info: "
	                            + "avail=" + memInfo.availMem + ", "
	                            + "total=" + memInfo.totalMem + ", "
	                            + "thresh=" + memInfo.threshold);
	                    }

	                    // Debug.getPss reports kilobytes; getPss returns 0 until the first sample
	                    // is taken.
	                    mCurrentPss = Debug.getPss();

	                    try {
	                        Thread.sleep(MEMORY_SAMPLE_INTERVAL);
	                    } catch (InterruptedException e) { }
	                }
				}
            }
        });

        // Set before the thread starts so its first loop check sees true.
        mMonitorMemory = true;
        mMemoryThread.start();
    }

    public static void stop() {
        mMonitorMemory = false;
        // The interrupt cuts the one-second sleep short, so the thread sees the cleared flag
        // promptly.
        mMemoryThread.interrupt();
        mMemoryThread = null;
    }

    public static int getPss() {
        return (int)mCurrentPss;
    }
}
