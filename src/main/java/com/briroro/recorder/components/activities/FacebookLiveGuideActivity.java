package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.RtmpPreferences;

/**
 * How to go live on Facebook through RTMP: where to find the server URL and stream key. Its
 * button marks the guide as shown and, when opened from the platform list, opens the server
 * editor for Facebook.
 */
public class FacebookLiveGuideActivity extends BaseTrackedActivity implements View.OnClickListener {
    private static final String EXTRA_CONTINUE = "continue_to_editor";

    public static void start(Context context, boolean continueToEditor) {
        Intent intent = new Intent(context, FacebookLiveGuideActivity.class);
        intent.putExtra(EXTRA_CONTINUE, continueToEditor);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_facebook_live_guide_layout);
        findViewById(R.id.fenix_facebook_guide_next).setOnClickListener(this);
    }

    @Override
    public String getPageName() {
        return "FacebookLiveGuideActivity";
    }

    @Override
    public void onClick(View view) {
        RtmpPreferences.getInstance(this).markFacebookSettingShown();
        if (getIntent().getBooleanExtra(EXTRA_CONTINUE, false)) {
            EditServerActivity.launchFromSource(this, "facebook");
        }
        finish();
    }
}
