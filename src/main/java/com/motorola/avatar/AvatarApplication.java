/*
 * Keeps the application context in a static for code that has no context of its own. It also does
 * two one-time jobs, each guarded by a Prefs timestamp key. The first posts an ongoing
 * notification when the PACKAGE_NAME app is not installed and Deprecator finds signs of earlier
 * use; the notification's body and close button send broadcasts to DeprecationReceiver. The second
 * deletes the download, content, image and shared directories. goToStore tries three ways in turn
 * to open the store listing.
 */
package com.motorola.avatar;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.File;

public class AvatarApplication extends Application {

	private static final String TAG = "Spotlight-" + AvatarApplication.class.getSimpleName();
	
	private static final String PACKAGE_NAME = "com.google.android.spotlightstories";
	
	private static final int NOTIFICATION_TITLE = R.string.gss_notification_promo_heading;
	private static final int NOTIFICATION_TEXT = R.string.gss_notification_promo_subheading;
	private static final int NOTIFICATION_ICON = R.drawable.spotlight_notification;
	private static final int PINTENT_REQUEST_CODE = 634301;
	private static final int NOTIFICATION_ID = 244110934;
	
	/**
	 * Set to the Application in the constructor and replaced by getApplicationContext in onCreate.
	 * The static helpers here and every Prefs call read it.
	 */
	private static Context mContext;

	public static Context getContext() {
		return mContext;
	}

	/**
	 * First tries the store app's main activity by explicit component with the https listing. If
	 * that throws, the same link goes to any handler, and if that also throws, the market: scheme
	 * is tried, and a failure there propagates to the caller.
	 */
	public static void goToStore(Context context) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME));
			ComponentName comp = new ComponentName("com.android.vending", "com.google.android.finsky.activities.MainActivity");
			i.setComponent(comp);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			
		} catch (Exception e) {

			try {				
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception e4) {				
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}		
	
	public static Intent getGotoStoreIntent() {
		Intent i = new Intent(DeprecationReceiver.DEPRECATE_GOTO_STORE);
		// Both intents name DeprecationReceiver explicitly as this package's name plus
		// ".DeprecationReceiver", so their broadcasts reach only that receiver.
		ComponentName comp = new ComponentName(mContext.getPackageName(), mContext.getPackageName() + ".DeprecationReceiver");
		i.setComponent(comp);
		return i;
	}
	
	public static Intent getCloseIntent() {
		Intent i = new Intent(DeprecationReceiver.DEPRECATE_CLOSE_NOTIFICATION);
		ComponentName comp = new ComponentName(mContext.getPackageName(), mContext.getPackageName() + ".DeprecationReceiver");
		i.setComponent(comp);
		return i;
	}

	private static Notification getStandardNotification(int icon, String title, String text) {
		Intent startIntent = getGotoStoreIntent();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, startIntent, 0);
        
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(text)
        .setWhen(0)
        .setAutoCancel(true)        
        .setContentIntent(pendingIntent);
		
        Notification n = builder.build();
		
		// The no-clear and ongoing flags keep the notification from being swiped or cleared with
		// the others.
		n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return n;
	}

	private static Notification getCustomNotification(int smIcon, String contentTitle, String contentText) {
		Context context = getContext();

		// Both PendingIntents use PINTENT_REQUEST_CODE but differ in action, so they stay
		// distinct. With equal actions, the second would match the first.
		PendingIntent notificationCloseIntent = PendingIntent.getBroadcast(mContext, PINTENT_REQUEST_CODE, getCloseIntent(), 0);
		
		Intent startIntent = getGotoStoreIntent();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, PINTENT_REQUEST_CODE, startIntent, 0);

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_deprecate);		
		contentView.setImageViewResource(R.id.icon_deprecate, smIcon);
		
		contentView.setTextViewText(R.id.title_deprecate, contentTitle);
		contentView.setTextViewText(R.id.text_deprecate, contentText);
		contentView.setOnClickPendingIntent(R.id.content_deprecate, pendingIntent);
		contentView.setOnClickPendingIntent(R.id.close_deprecate, notificationCloseIntent);
        
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smIcon)
                .setContent(contentView)
                .setWhen(0)
                .setAutoCancel(false);
		
		Notification n = builder.build();
		
		n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return n;
	}
	
	
	public static void postDeprecationNotification() {
		Context context = getContext();
		Notification notification = getCustomNotification(R.drawable.spotlight_notification, context.getString(NOTIFICATION_TITLE), mContext.getString(NOTIFICATION_TEXT));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
	
	public static void cancelDeprecationNotification() {
		Context context = getContext();

	    // Overwrites the posted timestamp with the current time and cancels every notification of
	    // this app, not only NOTIFICATION_ID.
	    Prefs.put(Prefs.PREFS_NOTIFICATION_DEPRECATE_POSTED, System.currentTimeMillis());
	    NotificationManager notificatonMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificatonMgr.cancelAll();
	}
	
	public AvatarApplication() {
		// Set as soon as the application object exists, so getContext is not null for code that
		// runs before onCreate.
		mContext = this;
	}
	
	@Override
	public void onCreate() {
		mContext = getApplicationContext();

		// The key is written before the check, so the check runs only once even if posting fails.
		// getPackageInfo throws when PACKAGE_NAME is not installed, and only then can the
		// notification appear.
		if (Prefs.contains(Prefs.PREFS_NOTIFICATION_DEPRECATE_POSTED) == false) {
			Prefs.put(Prefs.PREFS_NOTIFICATION_DEPRECATE_POSTED, System.currentTimeMillis());
			try {
				getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			} catch (Exception e) {
				if (Deprecator.shouldPostNotification(mContext)) {
					postDeprecationNotification();
				}
			}
		}
		
		// This runs after the check above, which needs persist.lua and the content directories.
		// Each DeviceStorage getter recreates a missing directory, which is then removed along
		// with its contents.
		if (Prefs.contains(Prefs.PREFS_SHOWS_DELETED) == false) {
			Prefs.put(Prefs.PREFS_SHOWS_DELETED, System.currentTimeMillis());
			deleteRecursively(DeviceStorage.getDownloadCacheDir(getApplicationContext()));
			deleteRecursively(DeviceStorage.getContentDir(getApplicationContext()));
			deleteRecursively(DeviceStorage.getImageContentDir(getApplicationContext()));
			deleteRecursively(DeviceStorage.getSharedDir(getApplicationContext()));
		}
	}
	
    /**
     * Works depth first, deleting children before their directory because File.delete fails on a
     * non-empty directory. A null or missing path returns at once, and failed deletes are ignored.
     */
    static public void deleteRecursively(File fileOrDirectory) {
    	if (!(fileOrDirectory != null && fileOrDirectory.exists())) {
    		return;
    	}
    	 
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
            	deleteRecursively(child);
            }
        }

        fileOrDirectory.delete();
    }
}
