/*
 * Debug screen that sends hand-entered values to InstallReporter. Three buttons record the text in
 * their matching field as a placement under a fixed key, and a fourth reports activation with its
 * field's text.
 */
package com.briroro.recorder.components.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseActivity2;
import com.briroro.recorder.InstallReporter;

public class InstallReportTestActivity extends BaseActivity2 implements View.OnClickListener {

    private EditText splashInput;
    private EditText bannerImageInput;
    private EditText bannerVideoInput;
    private EditText installInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_debug_installreport_layout);

        findViewById(R.id.click_splash).setOnClickListener(this);
        findViewById(R.id.click_banner_img).setOnClickListener(this);
        findViewById(R.id.click_banner_video).setOnClickListener(this);
        findViewById(R.id.button_install).setOnClickListener(this);
        splashInput = findViewById(R.id.editText_splash);
        bannerImageInput = findViewById(R.id.editText_banner_image);
        bannerVideoInput = findViewById(R.id.editText_banner_video);
        installInput = findViewById(R.id.editText_install);
    }

    /**
     * Each case reads its own field when clicked, so an empty field sends an empty string; unknown
     * view ids do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.click_splash:
                InstallReporter.recordPlacement(this, "splash_ad", splashInput.getText().toString());
                break;
            case R.id.click_banner_img:
                InstallReporter.recordPlacement(this, "pic_banner", bannerImageInput.getText().toString());
                break;
            case R.id.click_banner_video:
                InstallReporter.recordPlacement(this, "vid_banner", bannerVideoInput.getText().toString());
                break;
            case R.id.button_install:
                InstallReporter.reportActivation(this, installInput.getText().toString());
                break;
            default:
                break;
        }
    }
}
