/*
 * Activities built on this hold one package lock in CloudNotifyFacade while resumed, so
 * shouldDownloadStart and downloadCompleted do nothing while such a screen is in front.
 */
package com.motorola.avatar;

import android.support.v4.app.FragmentActivity;

public class CloudLockActivity extends FragmentActivity {

    private static final String TAG = Avatar.TAG + "-" + CloudLockActivity.class.getSimpleName();

    @Override
    protected void onPause() {
        CloudNotifyFacade.unlockPackage();
        super.onPause();
    }

    @Override
    protected void onResume() {
        CloudNotifyFacade.lockPackage();
        super.onResume();
    }
}
