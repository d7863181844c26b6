/*
 * Relaunches the Avatar service from a shortcut or any other intent, passing on its command line,
 * scene and reason extras, and then closes at once without showing a screen.
 */
package com.motorola.avatar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class AvatarShortcut extends Activity {

    private static final String TAG = Avatar.TAG + "-" + AvatarShortcut.class.getSimpleName();
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            startAvatar(intent);
        }
    }
    
    /**
     * A new intent that reaches an existing instance restarts the show in the same way as
     * onCreate.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startAvatar(intent);
    }
    
    private void startAvatar(Intent intent) {
        Toast.makeText(AvatarShortcut.this, "Loading...", Toast.LENGTH_LONG).show();
        
        // Stopping first means the start below begins a new run with these extras. Extras missing
        // from the incoming intent are passed on as null.
        stopService(new Intent(AvatarShortcut.this, Avatar.class));
        Intent startAvatar = new Intent(getApplicationContext(), Avatar.class);
        startAvatar.putExtra("com.motorola.avatar.EXTRA_CMDLINE", intent.getStringExtra("com.motorola.avatar.EXTRA_CMDLINE"));
        startAvatar.putExtra("com.motorola.avatar.EXTRA_SCENE", intent.getStringExtra("com.motorola.avatar.EXTRA_SCENE"));
        startAvatar.putExtra("com.motorola.avatar.EXTRA_REASON", intent.getStringExtra("com.motorola.avatar.EXTRA_REASON"));
        startService(startAvatar);
        finish();
    }
}
