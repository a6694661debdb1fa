/*
 * Gets the user's screen-capture consent from MediaProjectionManager and sends the outcome to
 * RecordManager as a local broadcast. When AppSettings says the prompt is due, it first shows an
 * explanatory dialog. In that dialog an animated hand moves onto a checkbox, ticks it, then moves
 * onto a start-now button, and dismissing the dialog launches the system request. onActivityResult
 * stores the answer in resultCode and resultData, and deliverResult broadcasts it. Home-key
 * presses, finish() and onDestroy() all call deliverResult, and resultHandled limits it to one
 * broadcast. Anything other than RESULT_OK with non-null data is reported as a cancel with a
 * toast.
 */
package com.briroro.recorder.components.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.HomeKeyMonitor;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.Logger;
import com.briroro.recorder.RecordManager;
import com.briroro.recorder.SystemUICrashChecker;
import com.briroro.recorder.ToastUtils;

/**
 * PermissionPromptActivity asks for screen recording permission.
 */

public class PermissionPromptActivity extends BaseTrackedActivity {

    /**
     * Guards deliverResult so the result broadcast is sent at most once, though home
     * press, finish() and onDestroy() all reach it.
     */
    private boolean resultHandled = false;

    /**
     * These views are found in the prompt dialog by onShow and read by the animation callbacks.
     * They stay null when the prompt is skipped.
     */
    private ImageView checkboxView;
    private ImageView handView;
    private TextView startNowView;

    /**
     * The animator sets are kept so onHide can stop them when the dialog closes. Each stays null
     * until its delayed runnable has run.
     */
    private AnimatorSet checkAnimator;
    private AnimatorSet startNowAnimator;

    /**
     * A home press while the prompt or the system request is showing delivers the current result
     * at once, which is a cancel unless one was already stored.
     */
    private HomeKeyMonitor.HomeKeyListener homeKeyListener = new HomeKeyMonitor.HomeKeyListener() {
        @Override
        public boolean onHomePressed() {
            deliverResult();
            return true;
        }
    };
    /**
     * Starting at RESULT_CANCELED, the broadcast reports a cancel until onActivityResult
     * stores a real outcome.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    /**
     * This stays null until onActivityResult runs. deliverResult treats a null value as a cancel
     * even if resultCode is RESULT_OK.
     */
    private Intent resultData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The prompt is marked as shown before it is displayed. When it is not due, the capture
        // request is made at once with no explanation.
        if (AppSettings.getInstance(this).shouldShowPermissionPrompt()) {
            AppSettings.getInstance(this).setPermissionPromptShown();
            onShow();
        } else {
            requestScreenCapture();
        }

        Logger.d("PermissionPromptActivity", "onCreate");
        // This is registered after the prompt or the request has started, and onActivityResult
        // unregisters it once the system answers.
        HomeKeyMonitor.register(this, "permission", homeKeyListener);
    }

    /**
     * The empty body means a back press never finishes this Activity. It ends only through a
     * dialog, a home press or the request result.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        Logger.d("PermissionPromptActivity", "onDestroy");
        SystemUICrashChecker.checkCrashOnResume(this);
        // This covers destruction that did not pass through finish() first, so RecordManager still
        // gets a result.
        deliverResult();
        super.onDestroy();
    }

    private void onShow() {
        @SuppressLint("InflateParams")
        View contentView = View.inflate(this, R.layout.fenix_permission_dialog_layout, null);

        TextView textView = contentView.findViewById(R.id.fenix_permission_prompt_msg);
        String appName = getString(R.string.app_name);
        String msg = getString(R.string.fenix_permission_prompt_msg, appName);
        // The string is formatted with the app name and then parsed as HTML, so its markup shows
        // as styled text.
        textView.setText(Html.fromHtml(msg));
        // Dismissal, whether through OK or a cancel, calls markStartTime, then launches the system
        // capture request, then stops the hand animation through onHide.
        new CustomDialog.CustomDialogBuilder(this)
                .setView(contentView)
                .setCancelable(true)
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setPositiveButton(R.string.fenix_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SystemUICrashChecker.markStartTime();
                        requestScreenCapture();
                        onHide();
                    }
                })
                .show();
        // These views are looked up after show(). Widths and screen positions are zero until
        // layout, which is why the measuring waits for the global layout callback below.
        checkboxView = contentView.findViewById(R.id.fenix_permission_prompt_checkbox);
        startNowView = contentView.findViewById(R.id.fenix_permission_prompt_start_now);
        handView = contentView.findViewById(R.id.fenix_permission_prompt_hand);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] checkboxScreenLocation = new int[2];
                int[] handScreenLocation = new int[2];
                getScreenLocation(checkboxView, checkboxScreenLocation);
                getScreenLocation(handView, handScreenLocation);

                int checkboxWidth = checkboxView.getWidth();
                int checkboxHeight = checkboxView.getHeight();
                float originFingerX = handView.getTranslationX();
                float originFingerY = handView.getTranslationY();

                // The target translation is the current translation plus the offset from the hand
                // to the checkbox centre. For a checkbox at x=300 that is 40 wide, and a hand at
                // x=100 with translation 0: 300 - 100 + 0 + 40/2 = 220, which puts the hand's left
                // edge on the checkbox centre. The division by 2 is integer division.
                float checkboxFingerDx = (checkboxScreenLocation[0] - handScreenLocation[0] + originFingerX + checkboxWidth / 2);
                float checkboxFingerDy = (checkboxScreenLocation[1] - handScreenLocation[1] + originFingerY + checkboxHeight / 2);
                animateHand(handView, originFingerX, originFingerY, checkboxFingerDx, checkboxFingerDy);

                // The listener is removed after the first pass so that later layouts, such as the
                // one after the checkbox image changes, do not start the animation again.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Fills location with the view's top-left corner in screen coordinates, so the array must have
     * length 2.
     */
    @SuppressWarnings("SameParameterValue")
    private void getScreenLocation(View view, int[] location) {
        view.getLocationOnScreen(location);
    }

    private void animateHand(final View view, final float originFingerX, final float originFingerY,
                             final float checkboxFingerDx, final float checkboxFingerDy) {
        // The Handler is bound to the calling thread's looper, here the main thread. After 100 ms
        // the hand moves to the checkbox over 800 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                        new float[]{originFingerX, checkboxFingerDx});
                final ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                        new float[]{originFingerY, checkboxFingerDy});

                checkAnimator = new AnimatorSet();
                checkAnimator.playTogether(animatorX, animatorY);
                checkAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // When the hand arrives, the checkbox switches to its checked image. The
                        // hand's position is then measured again so the second move starts where
                        // the first one ended.
                        checkboxView.setImageResource(R.drawable.fenix_permission_prompt_check_icon);

                        int[] startNowScreenLocation = new int[2];
                        int[] handScreenLocation = new int[2];

                        getScreenLocation(startNowView, startNowScreenLocation);
                        getScreenLocation(handView, handScreenLocation);

                        int startNowWidth = startNowView.getWidth();
                        int startNowHeight = startNowView.getHeight();
                        float originFingerX = handView.getTranslationX();
                        float originFingerY = handView.getTranslationY();

                        // This is the same offset formula as for the checkbox, aimed at the centre
                        // of the start-now view.
                        float startNowFingerDx = (startNowScreenLocation[0] - handScreenLocation[0] + originFingerX + startNowWidth / 2);
                        float startNowFingerDy = (startNowScreenLocation[1] - handScreenLocation[1] + originFingerY + startNowHeight / 2);
                        animateStartNow(handView, originFingerX, originFingerY, startNowFingerDx, startNowFingerDy);
                    }
                });

                checkAnimator.setDuration(800);
                checkAnimator.start();
            }
        }, 100);
    }

    private void animateStartNow(final View view, final float originFingerX, final float originFingerY,
                                 final float startNowFingerDx, final float startNowFingerDy) {
        // The second move starts 200 ms after the first ends and takes 1500 ms. The start-now view
        // is marked selected when the hand arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                        new float[]{originFingerX, startNowFingerDx});
                final ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                        new float[]{originFingerY, startNowFingerDy});

                startNowAnimator = new AnimatorSet();
                startNowAnimator.playTogether(animatorX, animatorY);
                startNowAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Set selected state.
                        startNowView.setSelected(true);
                        super.onAnimationEnd(animation);
                    }
                });

                startNowAnimator.setDuration(1500);
                startNowAnimator.start();
            }
        }, 200);
    }

    private void onHide() {
        // Listeners are removed before end() because end() jumps to the final values and would
        // otherwise fire onAnimationEnd, which would start the next move or change the views after
        // the dialog has closed.
        if (checkAnimator != null) {
            checkAnimator.removeAllListeners();
            checkAnimator.end();
            checkAnimator.cancel();
        }
        if (startNowAnimator != null) {
            startNowAnimator.removeAllListeners();
            startNowAnimator.end();
            startNowAnimator.cancel();
        }
    }

    private void requestScreenCapture() {
        MediaProjectionManager projectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            // Request code 1 is the only code onActivityResult stores. Any other code finishes
            // without a stored result, which ends up as a cancel.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
        } catch (ActivityNotFoundException e) {
            // No activity handles the screen capture request; show an error dialog that finishes this Activity.
            showNoPermissionDialog();
        }
    }

    @Override
    public void finish() {
        super.finish();
        Logger.d("PermissionPromptActivity", "finish");
        // deliverResult calls finish() again; resultHandled is already true by then, so
        // the second call returns at once.
        deliverResult();
    }

    @Override
    public void onActivityResult(int requestCode, int ret, Intent data) {
        Logger.d("PermissionPromptActivity", "onActivityResult");
        // Once the system request has answered, home presses no longer deliver a result.
        HomeKeyMonitor.unregister(PermissionPromptActivity.this, "permission");
        if (requestCode != 1) {
            finish();
            return;
        }
        //record the mediaProjection data
        resultCode = ret;
        resultData = data;

        // finish() leads to deliverResult, which broadcasts the stored result.
        finish();
    }

    private void sendResultBroadcast(int ret, Intent data) {
        // The intent names RecordManager explicitly and sets an action string. The extras carry
        // the consent Intent (null on cancel) under "data" and the code under "result_code", and
        // the intent is sent through LocalBroadcaster rather than the system.
        Intent startIntent = new Intent(this, RecordManager.class);
        startIntent.setAction("com.briroro.recorder.SCREEN_RECORD_PERMISSION");
        startIntent.putExtra("data", data);
        startIntent.putExtra("result_code", ret);
        LocalBroadcaster.getInstance(this).sendBroadcast(startIntent);
    }

    /**
     * This dialog is shown when no activity can handle the capture intent. Dismissing it calls
     * finish(), which then delivers a cancel because no result was stored.
     */
    private void showNoPermissionDialog() {
        @SuppressLint("InflateParams")
        View contentView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ((ImageView) (contentView.findViewById(R.id.emoji_icon))).setImageResource(R.drawable.fenix_system_lacked_dialog_warn);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView textView = contentView.findViewById(R.id.emoji_message);
        textView.setText(R.string.fenix_unable_to_obtain_permission_prompt);

        new CustomDialog.CustomDialogBuilder(this)
                .setCancelable(true)
                .setView(contentView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.fenix_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void deliverResult() {
        if (resultHandled) {
            return;
        }

        resultHandled = true;
        // Both branches call finish(). When the call comes from finish() itself, the second
        // finish() sees resultHandled already set and returns.
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            // The user agrees to record the screen.
            sendResultBroadcast(Activity.RESULT_OK, resultData);
            finish();
        } else {
            // Denial, null data, a wrong request code, a home press before any answer and
            // destruction before a result all reach this branch. Each shows the toast and
            // broadcasts a cancel with null data.
            ToastUtils.showLongToast(this, R.string.fenix_no_permission_tip);
            sendResultBroadcast(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    public String getPageName() {
        // Uses the fully qualified class name as the page name that BaseTrackedActivity asks for.
        return getClass().getName();
    }

}
