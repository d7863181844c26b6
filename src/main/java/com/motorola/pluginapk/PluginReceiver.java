/*
 * Relays a broadcast to the plugin BroadcastReceiver named in an intent extra, after checking that
 * the class is a BroadcastReceiver of an installed plugin and is declared in that plugin's
 * manifest. The receiver gets a PluginContext built for that plugin and a copy of the intent whose
 * action comes from a second extra; failures are logged.
 */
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
    public void onReceive(Context context, Intent intent) {
        // Get plugin class name string to target
        String clsName = intent.getStringExtra("com.motorola.pluginapk.intentExtra.CLASS");
        if (clsName == null) {
            return;
        }
        try {
            // Passing false loads the class without running its static initializers before the
            // checks below.
            Class<?> cls = Class.forName(clsName, false, context.getClassLoader());
            if (!BroadcastReceiver.class.isAssignableFrom(cls)) {
                return;
            }
            PluginPackageManager mgr = PluginPackageManager.getInstance();
            PluginApk apk = mgr != null ? mgr.getInstalledApk(cls) : null;
            if (apk == null || !apk.isDefinedInManifest(cls)) {
                return;
            }
            BroadcastReceiver receiver = (BroadcastReceiver)cls.newInstance();
            Intent pluginIntent = new Intent(intent);
            // If the action extra is absent, the copy's action becomes null.
            pluginIntent.setAction(intent.getStringExtra("com.motorola.pluginapk.intentExtra.ACTION"));
            PluginContext p = new PluginContext();
            p.init(apk, context);
            receiver.onReceive(p, pluginIntent);
        } catch (Exception e) {
            Log.e(TAG, "Plugin receiver " + clsName + " failed", e);
        }
    }
}
