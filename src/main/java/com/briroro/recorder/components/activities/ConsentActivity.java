/*
 * Shows a consent screen until the user agrees, and reports the outcome to a callback held in a
 * static field. open stores the callback, layout and privacy URL in static fields that the
 * activity reads when it is created. open answers true at once if asked to check the region and
 * the user is outside the GDPR region, or if consent is already stored. Agree stores consent and
 * answers true, and back answers false; the callback is called at most once.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ConsentHelper;
import com.briroro.recorder.ConsentPreferences;
import com.briroro.recorder.GdprEventReporter;
import com.briroro.recorder.RegionChecker;

public class ConsentActivity extends Activity {
    /**
     * Static because open runs before the activity exists; cleared after a single call.
     */
    private static ConsentHelper.ConsentResultCallback pendingCallback;
    private static int layoutId = R.layout.fenix_gdpr_activity_consent;
    private static String privacyUrl;

    public static void open(Context context, boolean checkLocation, int layoutResId, String url, ConsentHelper.ConsentResultCallback callback) {
        pendingCallback = callback;
        layoutId = layoutResId;
        privacyUrl = url;
        // With checkLocation false the region is not checked, and the stored consent alone
        // decides.
        if (checkLocation && !RegionChecker.isInGdprRegion(context)) {
            notifyResult(true);
            return;
        }
        if (!ConsentPreferences.getUapConsent(context)) {
            final Intent intent = new Intent(context, ConsentActivity.class);
            context.startActivity(intent);
        } else {
            notifyResult(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        // Only the default layout is filled in with the app's icon and name; a custom layout is
        // shown as inflated.
        if (layoutId == R.layout.fenix_gdpr_activity_consent) {
            ApplicationInfo applicationInfo = getApplicationInfo();
            ((ImageView) findViewById(R.id.iv_app_icon)).
                    setImageDrawable(getResources().getDrawable(applicationInfo.icon));
            ((TextView) findViewById(R.id.tv_app_name)).setText(getString(applicationInfo.labelRes));
        }
        GdprEventReporter.reportShown(this, "main");
    }


    public void onClickAgree(View view) {
        ConsentPreferences.setUapConsent(this, true);
        // finish runs before the callback, so the callback runs while this screen is already
        // finishing.
        finish();
        notifyResult(true);
        GdprEventReporter.reportClick(this, "main", "main_btn");
    }

    public void onClickTermsService(View view) {
        Intent intent = new Intent(ConsentActivity.this, PrivacyDetailActivity.class);
        // The privacy URL is passed to PrivacyDetailActivity under the pri_url key.
        intent.putExtra("pri_url", privacyUrl);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back answers false after the default handling finishes the activity.
        notifyResult(false);
    }

    /**
     * Closing the screen any way other than agree or back drops the callback without calling it;
     * a rotation keeps it for the new instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingCallback != null && isFinishing()) {
            pendingCallback = null;
        }
    }

    private static void notifyResult(boolean isSuccess) {
        if (pendingCallback != null) {
            pendingCallback.onResult(isSuccess);
            pendingCallback = null;
        }
    }
}
