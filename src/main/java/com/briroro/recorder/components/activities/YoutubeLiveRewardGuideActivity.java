/*
 * Shows a guide screen for live rewards whose single action button opens the PayPal account editor
 * and closes the guide. onCreate inflates the layout first. Then onShow wires the title and back
 * button, and onHide wires the action button and description, so both depend on setContentView
 * having run.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.base.ui.FontTextView;

public class YoutubeLiveRewardGuideActivity extends QuitBroadcastActivity {

    private FontTextView rewardDescView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_live_reward_guide_activity_layout);
        onShow();
        onHide();
    }

    private void onShow() {
        TextView title = findViewById(R.id.fenix_title);
        title.setText(getResources().getString(R.string.dination_title));
        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void onHide() {
        findViewById(R.id.live_start_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor is started before finish so it takes this guide's place, and the
                // click is logged for analytics.
                PaypalAccountEditActivity.start(YoutubeLiveRewardGuideActivity.this, "from_guide", true);
                Analytics2.logRewardGuideClick();
                finish();
            }
        });
        rewardDescView = findViewById(R.id.live_reward_des);
        rewardDescView.setText(R.string.paypal_account_fillin_guide);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, YoutubeLiveRewardGuideActivity.class));
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }
}
