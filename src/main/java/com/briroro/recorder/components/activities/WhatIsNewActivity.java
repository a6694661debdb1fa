/*
 * Shows a short list of release notes after an update and closes on a button tap, a back press or
 * a leftward fling, each using the same slide-out exit. Callers first ask shouldShowWhatIsNew(),
 * which marks the notes as pending when the stored version code is older than the installed one.
 * They then call launchForResult(), which clears that mark. The text is one string array joined
 * line by line, and the gesture detector built in onCreate receives touches that the views leave
 * unhandled.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.PermissionChecker;
import com.briroro.recorder.Logger;
import com.briroro.recorder.PackageUtils;
import com.briroro.recorder.AppSettings;

public class WhatIsNewActivity extends BaseTrackedActivity implements View.OnClickListener {


    private TextView contentText;

    private Button goButton;

    private ImageView imageView;

    /**
     * Chooses in onCreate between onHide(), which formats the third array item with the app name,
     * and onShow(), which uses the items as they are.
     */
    private boolean useFormattedText = false;
    private GestureDetector gestureDetector;

    /**
     * Raises the pending flag only when the saved version code is lower than the installed one,
     * and does not save the new code. Returns false when package info is unavailable. Otherwise
     * the result depends only on the permission check and the enabled setting, not on the flag
     * just set.
     */
    public static boolean shouldShowWhatIsNew(Context context) {
        PackageInfo packageInfo = PackageUtils.getPackageInfo2(context);
        if (packageInfo == null) {
            return false;
        }
        if (AppSettings.getInstance(context).getSavedVersionCode() < packageInfo.versionCode) {
            AppSettings.getInstance(context).setNeedShowWhatIsNew(true);
        }

        return PermissionChecker.hasRequiredPermissions(packageInfo)
                && AppSettings.getInstance(context).isWhatIsNewEnabled();
    }

    /**
     * Does nothing for a non-Activity context, because startActivityForResult exists only on
     * Activity. The pending flag is cleared only after the launch was issued.
     */
    public static void launchForResult(Context context, int requestCode) {
        if (context instanceof Activity) {
            Intent intent = new Intent(context, WhatIsNewActivity.class);
            ((Activity) context).startActivityForResult(intent, requestCode);
            AppSettings.getInstance(context).setNeedShowWhatIsNew(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fenix_what_is_new_layout);
        contentText = findViewById(R.id.fenix_what_is_new_text);
        contentText.setText(useFormattedText ? onHide() : onShow());
        goButton = findViewById(R.id.fenix_what_go_it_btn);
        imageView = findViewById(R.id.imageView);
        gestureDetector = new GestureDetector(this,onGestureListener);

        goButton.setOnClickListener(this);

    }

    /**
     * Appends a newline after every item and then deletes the last one, so {"A","B"} becomes
     * "A\nB\n" and then "A\nB". An empty array leaves the builder empty, the trim is skipped and
     * "" is returned.
     */
    private String onShow() {
        String[] items = getResources().getStringArray(R.array.fenix_whatsnew_text);
        StringBuilder builder = new StringBuilder();
        for (String s : items) {
            builder.append(s);
            builder.append("\n");
        }
        if (builder.length() > 0) {
            int index = builder.lastIndexOf("\n");
            if (index >= 0 && index < builder.length()) {
                builder.deleteCharAt(index);
            }
        }
        return builder.toString();
    }

    private String onHide() {
        String[] items = getResources().getStringArray(R.array.fenix_whatsnew_text);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            String s = items[i];
            // Only index 2 goes through String.format, with the app name as its one argument. An
            // array with fewer than three items gets no formatting.
            if (i == 2) {
                builder.append(String.format(s, getString(R.string.app_name)));
            } else {
                builder.append(s);
            }

            builder.append("\n");
        }
        if (builder.length() > 0) {
            int index = builder.lastIndexOf("\n");
            if (index >= 0 && index < builder.length()) {
                builder.deleteCharAt(index);
            }
        }
        return builder.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The platform may report a fling without its starting event, so a missing event ends
            // the check with false.
            if (e1 == null || e2 == null) {
                return false;
            }
            Logger.log("WhatIsNewActivity","the velocityX  = " + velocityX);
                    //向左滑动足够大
            if (Math.abs(e1.getX() - e2.getX()) > ViewConfiguration.get(WhatIsNewActivity.this).getScaledTouchSlop()) {
                if (velocityX < 0) {
                    finishWithAnimation();
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public boolean needsSetupCheck() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == goButton) {
            finishWithAnimation();
        }
    }

    /**
     * overridePendingTransition must follow finish() to replace the exit animation. The 0 means
     * the screen revealed underneath gets no enter animation.
     */
    private void finishWithAnimation(){
        finish();
        overridePendingTransition(0, R.anim.fenix_slide_out_left);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimation();
    }
}
