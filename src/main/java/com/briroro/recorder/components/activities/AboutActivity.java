/*
 * Screen with a title bar, whose back button closes it, and a version label filled in during
 * onCreate. Its two public click handlers take a View, the form android:onClick expects, and open
 * the privacy policy or the user agreement through WebViewActivity.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;

public class AboutActivity extends BaseTrackedActivity {
    private TextView appNameView;
    private TextView versionView;

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.fenix_about_activity);
        initTitleBar();
        initAboutViews();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.fenix_title)).setText(R.string.fenix_menu_about);
        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                AboutActivity.this.finish();
            }
        });
    }

    /**
     * Both views must exist in the layout set just before in onCreate; otherwise findViewById
     * returns null and the setText call throws.
     */
    private void initAboutViews() {
        this.appNameView = findViewById(R.id.about_app_name);
        this.versionView = findViewById(R.id.about_version);
        this.versionView.setText(getVersionName(this));
    }

    public void onPrivacyClick(View view) {
        WebViewActivity.openPrivacyPolicy(this);
    }

    public void onUserAgreementClick(View view) {
        WebViewActivity.openUserAgreement(this);
    }

    /**
     * Ignores the context and returns a fixed string, so the label is not read from the installed
     * package.
     */
    private static String getVersionName(Context context) {
        return "1.0.2";
    }
}
