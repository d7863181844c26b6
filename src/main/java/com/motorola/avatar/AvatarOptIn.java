/*
 * Shows the opt-in screen: a looping bundled video, a button that opens the learn-more screen with
 * a custom transition, and title views that open a web page. It also builds and cancels the
 * status-bar notification that launches this screen. That notification and cancelNotification
 * share one fixed id. Every resume cancels the notification, and the first time this happens it
 * also records that the opt-out notice was viewed.
 */
package com.motorola.avatar;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.VideoView;

public class AvatarOptIn extends CloudLockActivity {
	private static final String TAG = Avatar.TAG + "-" + AvatarOptIn.class.getSimpleName();
	/**
	 * Shared by showNotification and cancelNotification, so a cancel removes exactly the
	 * notification that was posted.
	 */
	public static final int NOTIFICATION_ID = 542390934;

	/**
	 * -1 means no saved playback position. onPause overwrites it with the current position, and
	 * onResume seeks only when it is zero or more, so the first resume after onCreate leaves the
	 * video that onCreate started alone.
	 */
	private int mStopPosition = -1;
	private VideoView mVideoView;
	private Typeface mTypeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// no pixel pipes for our video view
		Utils.disablePixelPipe(getWindow().getAttributes());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_optin);
		mTypeface = Typeface.createFromAsset(getAssets(), "fonts/gothici.ttf");
		mVideoView = (VideoView) findViewById(R.id.video_view);
		// Builds an android.resource URI that points at the raw video bundled in this package.
		String path = "android.resource://" + getPackageName() + "/" + R.raw.optin;
        mVideoView.setVideoURI(Uri.parse(path));
		mVideoView.start();
		// Looping can only be set on the MediaPlayer, which the VideoView hands over once it is
		// prepared.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
			}
		});
		TextView btnLearnMore = (TextView) findViewById(R.id.btn_learnmore);
		btnLearnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(AvatarLearnMore.getLaunchIntent(AvatarOptIn.this),
						ActivityOptions.makeCustomAnimation(AvatarOptIn.this,
								R.anim.animation_fw_enter, R.anim.animation_fw_leave).toBundle());
			}
		});
		// One listener is shared by the title text and the title image, so either view opens the
		// same page in an external viewer.
		View.OnClickListener url = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.showcase.example/"));
				startActivity(intent);
			}
		};
		((TextView) findViewById(R.id.editTextTitle)).setOnClickListener(url);
		((ImageView) findViewById(R.id.linkTitle)).setOnClickListener(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mVideoView.suspend();
		mVideoView.stopPlayback();
		mVideoView = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The position has to be read before stopPlayback, because stopping releases the player
		// the position comes from.
		mStopPosition = mVideoView.getCurrentPosition();
		mVideoView.stopPlayback();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, not only the first, so the notification is dismissed whenever this
		// screen comes to the front.
		cancelNotification(this);
		if (mStopPosition >= 0) {
			mVideoView.seekTo(mStopPosition);
			mVideoView.start();
		}
	}
	
    public static Intent getLaunchIntent(Context ctxt) {
        Intent intent = new Intent(ctxt, AvatarOptIn.class);
        // NEW_TASK is needed because callers such as the notification PendingIntent start this
        // activity from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void showNotification(Context ctxt) {
        String contentTitle = ctxt.getString(R.string.optout_notify_title);
        String contentText = ctxt.getString(R.string.optout_notify_subtitle);

        Notification notification = getCustomNotification(ctxt, R.drawable.hat, 
                R.drawable.hat_notification, contentTitle, contentText);

        NotificationManager nm = (NotificationManager)ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, notification);
    }

    private static Notification getCustomNotification(Context ctxt, int smIcon, int icon,
            String contentTitle, String contentText) {
        Intent intent = getLaunchIntent(ctxt);
        // Request code 0 and no flags: a later call with an equal intent gets back the same
        // PendingIntent.
        PendingIntent dialogLaunchIntent = PendingIntent.getActivity(ctxt, 0, intent, 0);

        RemoteViews contentView
            = new RemoteViews(ctxt.getPackageName(), R.layout.notification_optin);
        contentView.setImageViewResource(R.id.icon, icon);
        contentView.setTextViewText(R.id.title, contentTitle);
        contentView.setTextViewText(R.id.text, contentText);
        contentView.setOnClickPendingIntent(R.id.showdialog, dialogLaunchIntent);
        
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctxt).
                setSmallIcon(smIcon).
                setContent(contentView).
                setWhen(0).
                setAutoCancel(false);  
        return notificationBuilder.build();
    }

    public static void cancelNotification(Context ctxt) {
        NotificationManager nm = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
        
        // The flag and its timestamp are written once, on the first cancel, so later resumes do
        // not move the recorded view time forward.
        if (!Prefs.contains("PREFS_NOTIFICATION_OPT_OUT_VIEWED")) {
        	Prefs.put("PREFS_NOTIFICATION_OPT_OUT_VIEWED", true);
        	Prefs.put("PREFS_TIME_OPT_OUT_VIEWED", System.currentTimeMillis());
        }
    }
}
