package com.motorola.pluginapk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PluginReceiver extends BroadcastReceiver {
    private static final String TAG = "PluginReceiver";
    
    public PluginReceiver() {
    }
    
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        // Get plugin class name string to target
        String clsName = paramIntent.getStringExtra("com.motorola.pluginapk.intentExtra.CLASS");
        if (clsName == null) {
            return;
        }
        try {
            Class<?> cls = Class.forName(clsName, false, paramContext.getClassLoader());
            if (!BroadcastReceiver.class.isAssignableFrom(cls)) {
                return;
            }
            PluginPackageManager mgr = PluginPackageManager.getInstance();
            PluginApk apk = mgr != null ? mgr.getInstalledApk(cls) : null;
            if (apk == null || !apk.isDefinedInManifest(cls)) {
                return;
            }
            BroadcastReceiver mReceiver = (BroadcastReceiver)cls.newInstance();
            Intent intent = new Intent(paramIntent);
            intent.setAction(paramIntent.getStringExtra("com.motorola.pluginapk.intentExtra.ACTION"));
            PluginContext p = new PluginContext();
            p.init(apk, paramContext);
            mReceiver.onReceive(p, intent);
        } catch (Exception e) {
            Log.e(TAG, "Plugin receiver " + clsName + " failed", e);
        }
    }
}
