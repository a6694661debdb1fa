/*
 * Hosts the result dialog shown after a video or GIF recording finishes. The static helpers put
 * the file path and a type code (0 video, 1 GIF) into an intent. onCreate rejects a missing path,
 * shows the dialog and logs a show event. When the dialog is dismissed, the activity ends and
 * control passes to the rate and premium checks.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.AnalyticsReporter;
import com.briroro.recorder.RateManager;
import com.briroro.recorder.RecordResultDialog;
import com.briroro.recorder.PremiumGate;

//视频和GIF录制完成后弹出的结果窗
public class RecordResultActivity extends BaseTrackedActivity{

    public static void showVideoResult(Context context, String path) {
        launch(context, path, 0);
    }

    public static void showGifResult(Context context, String path) {
        launch(context, path, 1);
    }

    private static void launch(Context context, String path, int type) {
        Intent intent = new Intent(context, RecordResultActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("type", type);
        // NEW_TASK lets callers pass a non-activity context; CLEAR_TOP removes any activities
        // above an existing instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String path = intent.getStringExtra("path");
        // A null or empty path ends the activity with no dialog shown and no event logged.
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }
        // A missing type extra reads as 0, the video case.
        int type = intent.getIntExtra("type", 0);
        RecordResultDialog shareDialog = new RecordResultDialog(this, path, type);
        shareDialog.setOnDismissListener(this::onDialogDismissed);
        shareDialog.show();
        reportShown(type);
    }

    /**
     * Finishes first, then checks for the rate dialog. What it returns goes to the
     * record-limit check, and the live-sale check runs after that.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        finish();
        boolean rateCount = RateManager.tryShowRateDialog(this, 255);
        PremiumGate.checkRecordLimit(rateCount);
        PremiumGate.tryShowLiveSale();
    }

    private void reportShown(int type) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "record_result_dialog");
        // Any type other than 1 is reported as video.
        bundle.putString("source", type == 1 ? "gif" : "video");
        AnalyticsReporter.logEvent("show", bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }
}
