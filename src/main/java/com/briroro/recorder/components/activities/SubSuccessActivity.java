package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * Tells the user the subscription went through; OK closes it.
 */
public class SubSuccessActivity extends Activity {

    public static void start(Context context) {
        Intent intent = new Intent(context, SubSuccessActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_sub_success_activity);
        findViewById(R.id.sub_success_ok).setOnClickListener(v -> finish());
    }
}
