/*
 * Restarts the Avatar service with the fixed command line "-package calibrate -scene kpi" and
 * closes without showing a screen.
 */
package com.motorola.avatar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AvatarTest2 extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The running service is stopped so the new command line begins a fresh run.
		stopService(new Intent(this, Avatar.class));
		Intent startAvatar = new Intent(this, Avatar.class);
		startAvatar.putExtra("com.motorola.avatar.EXTRA_CMDLINE", "-package calibrate -scene kpi");
		startService(startAvatar);
		finish();
	}
}
