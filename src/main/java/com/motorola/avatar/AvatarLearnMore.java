/*
 * Information screen with linked learn-more text, a control that opens the system app-details
 * settings page for com.motorola.avatar, and an OK control that goes back with a custom
 * transition. getLaunchIntent gives other code an intent that starts this screen as a new task.
 */
package com.motorola.avatar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class AvatarLearnMore extends CloudLockActivity {
	
    private static final String TAG = Avatar.TAG + "-" + AvatarLearnMore.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.disablePixelPipe(getWindow().getAttributes());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learnmore);
		
		TextView disableText = (TextView) findViewById(R.id.editTextDisable);
		disableText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent i = new Intent();
                i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // If no activity handles the settings intent, the exception is swallowed and
                // nothing happens.
                i.setData(Uri.parse("package:com.motorola.avatar"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(i);
                } catch (Exception e) {
                    // oh well
                }
            }
        });
		
		TextView okText = (TextView) findViewById(R.id.editTextOk);
		okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // OK goes through onBackPressed so that it plays the same custom transition as the
                // back key.
                onBackPressed();
            }
        });
    }
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // The transition is applied right after the finishing call so that it replaces the default
	    // animation.
	    overridePendingTransition(R.anim.animation_bw_enter, R.anim.animation_bw_leave);
	}
	
    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
    
    @Override
    protected void onResume() {
        // The text is set again on each resume; LinkMovementMethod makes its links respond to
        // taps.
        TextView htmlText = (TextView) findViewById(R.id.editTextLearnMore2);
        htmlText.setText(R.string.learnmoretext2);
        htmlText.setMovementMethod(LinkMovementMethod.getInstance());
        super.onResume();
    }
    
    public static Intent getLaunchIntent(Context ctxt) {
        final Intent intent = new Intent(ctxt, AvatarLearnMore.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
