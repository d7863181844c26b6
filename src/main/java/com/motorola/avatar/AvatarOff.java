/*
 * Headless activity that stops the Avatar service as soon as it is created, then finishes itself.
 */
package com.motorola.avatar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AvatarOff extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stopService(new Intent(this, Avatar.class));
		finish();
	}
}
