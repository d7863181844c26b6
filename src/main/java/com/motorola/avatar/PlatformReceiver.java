/*
 * A broadcast receiver whose onReceive ignores every broadcast it gets.
 */
package com.motorola.avatar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlatformReceiver extends BroadcastReceiver {
    public PlatformReceiver () {
    }

   @Override
   public void onReceive (Context context, Intent intent) { 
   }
}
