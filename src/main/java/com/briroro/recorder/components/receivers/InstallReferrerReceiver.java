/*
 * Saves and reports the store's install referrer the first time an INSTALL_REFERRER broadcast
 * arrives; all other actions are ignored.
 */
package com.briroro.recorder.components.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.EventTracker;
import com.briroro.recorder.Logger;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallReferrerReceiver";

    @Override
    public void onReceive(Context context, final Intent intent) {
        Logger.log(TAG, "InstallReferrerReceiver\u3002onReceive: ");
        if (!TextUtils.equals(intent.getAction(), "com.android.vending.INSTALL_REFERRER")) {
            return;
        }
        try {
            // Once the saved flag is set, later referrer broadcasts are ignored. The flag is set
            // before the value is stored and reported, so a failure in either step is not retried.
            // A missing "referrer" extra stores null and still marks it saved.
            if (!AppSettings.getInstance(context).isReferrerSaved()) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String referrer = bundle.getString("referrer");
                    AppSettings.getInstance(context).markReferrerSaved();
                    AppSettings.getInstance(context).setReferrer(referrer);

                    EventTracker.getInstance(context).reportReferrer(context, referrer);
                }
            }
        } catch (Exception e) {
        }
    }

}
