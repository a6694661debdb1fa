/*
 * Collects options for a consent screen and hands them to ConsentActivity when show is called. The
 * options are whether it can be cancelled, the layout resource and the page to load. Setters
 * return the builder for chaining, and anything not set keeps its field default.
 */
package com.briroro.recorder;

import android.content.Context;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.ConsentActivity;

public class ConsentDialogBuilder {
    private boolean cancelable = false;
    private int layoutRes = R.layout.fenix_gdpr_activity_consent;
    private Context context;
    /**
     * By default the consent text is loaded from an HTML page bundled in the app's assets.
     */
    private String contentUrl = "file:///android_asset/default_privacy_content.html";

    public ConsentDialogBuilder(Context context) {
        this.context = context;
    }

    public ConsentDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ConsentDialogBuilder setLayout(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public ConsentDialogBuilder setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
        return this;
    }

    public void show(ConsentHelper.ConsentResultCallback consentResultCallback) {
        ConsentActivity.open(this.context, this.cancelable, this.layoutRes, this.contentUrl, consentResultCallback);
    }
}
