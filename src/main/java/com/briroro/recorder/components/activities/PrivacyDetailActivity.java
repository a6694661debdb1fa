/*
 * Shows a privacy page in a WebView, loading the URL from the "pri_url" extra or a bundled HTML
 * asset when that extra is missing or empty, and closes through onClickBack.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * 详情界面
 */
public class PrivacyDetailActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_gdpr_activity_privacy_details);
        Intent intent =getIntent();
        String url = intent.getStringExtra("pri_url");
        //判断是否为空
        if (TextUtils.isEmpty(url)){
            url="file:///android_asset/default_privacy_content.html";
        }
        WebView wv = findViewById(R.id.wv_content);
        wv.loadUrl(url);
    }

    public void onClickBack(View view){
        finish();
    }
}
