/*
 * Dialog-only activity whose launching intent's action picks the dialog: a Wi-Fi prompt that can
 * open the system network picker, or a farewell message with a "don't show again" option. Both
 * dialogs register this activity as their dismiss listener, so dismissing either one finishes the
 * activity. The farewell path first cancels the app notification and sends a local
 * "onNotificationCanceled" broadcast. It then finishes at once if the user opted out earlier;
 * otherwise it shows the dialog and stores the opt-out in default shared preferences. Any other
 * action shows nothing and leaves the activity open.
 */
package com.motorola.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

public class AvatarDialogs extends Activity implements DialogInterface.OnDismissListener {
	
    public static final String ACTION_SHOW_WIFI_DIALOG = "com.motorola.avatar.ACTION_SHOW_WIFI_DIALOG";
    public static final String ACTION_SHOW_BYEBYE_DIALOG = "com.motorola.avatar.ACTION_SHOW_BYEBYE_DIALOG";
    public static final String PREFS_BYEBYE_DONT_ASK_AGAIN = "AvatarDialogs.PREFS_BYEBYE_DONT_ASK_AGAIN";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Utils.disablePixelPipe(getWindow().getAttributes());

        // Window features must be requested before any content is added; this activity never sets
        // a layout of its own.
        requestWindowFeature( Window.FEATURE_NO_TITLE ); // no title bar
        
        String action = getIntent().getAction();
        if (ACTION_SHOW_WIFI_DIALOG.equals(action)) {
            showWifiDialog();
        } else if (ACTION_SHOW_BYEBYE_DIALOG.equals(action)) {
            showByeBye();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    private void showWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.wifiDlgTitle);
        builder.setMessage(R.string.wifiDlgMessage);
        builder.setPositiveButton(R.string.dialog_wifi_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismissing first triggers onDismiss, which calls finish; the picker is still
                // started from this activity afterwards.
                startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        
        builder.setOnDismissListener(this);
        
        AlertDialog dialog = builder.create();
        Utils.disablePixelPipe(dialog.getWindow().getAttributes());

        dialog.show();   
    }
    
    private void showByeBye() {

    	// The notification is cancelled and the broadcast sent even when the user has chosen not
    	// to see the dialog again.
    	AvatarSettings.cancelNotification(this);

        Intent intent = new Intent();
        intent.setAction("onNotificationCanceled");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        boolean doNotShow = prefs.getBoolean(PREFS_BYEBYE_DONT_ASK_AGAIN, false);
        if (doNotShow) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.byebyeMessage);
            LayoutInflater inflater = getLayoutInflater();
            View inflatedView = inflater.inflate(R.layout.byebyewindy, null);
            final CheckBox checkBox = (CheckBox) inflatedView.findViewById(R.id.checkbox_dontshowagain);

            // start unchecked
            checkBox.setChecked(false);
            builder.setView(inflatedView);
            String[] list = {getString(R.string.dontshowagain)};
            // The single list entry acts as a clickable label that flips the checkbox each time it
            // is tapped.
            builder.setItems(list, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // toggle current state
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    // store the choice
                    if (checkBox.isChecked()) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PREFS_BYEBYE_DONT_ASK_AGAIN, true);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });

            builder.setOnDismissListener(this);

            AlertDialog dialog = builder.create();
            Utils.disablePixelPipe(dialog.getWindow().getAttributes());

            dialog.show();
        }
    }
    
    /**
     * Has the public View-parameter shape Android uses for XML onClick handlers. It stores the
     * checkbox's current state immediately, so unchecking the box clears the flag.
     */
    public void onDontAskAgainCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefs.putBoolean(PREFS_BYEBYE_DONT_ASK_AGAIN, checked);
        prefs.commit();
    }
}
