/*
 * Shows a rating prompt as a dialog owned by this activity, then plays a hint animation: a hand
 * moves up and left, the five LikeButton stars light one by one, and the hand moves back and
 * disappears. onCreate calls onShow, which builds and shows the dialog and then calls onHide to
 * start the animation chain. The rate button opens a store page and adds coins, the feedback
 * button brings up a second dialog, and the close button only dismisses. The click handlers set
 * actionTaken and feedbackShown before dismissing the rating dialog, and its dismiss listener
 * reads both flags.
 */
package com.briroro.recorder.components.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.FeatureSwitch;
import com.briroro.recorder.MarketLauncher;
import com.briroro.recorder.AppNotFoundException;
import com.briroro.recorder.RateDialogTracker;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.module.rate.like.LikeButton;

/**
 * 评分页面
 */

public class RateActivity extends BaseTrackedActivity implements View.OnClickListener{

    /**
     * All of this screen's UI lives in ratingDialog, not in the activity's own window. Dismissing
     * the dialog finishes the activity, unless the feedback dialog is showing; then its dismissal does.
     */
    private ImageView closeButton;
    private TextView messageView;
    private LikeButton starOne;
    private LikeButton starTwo;
    private LikeButton starThree;
    private LikeButton starFour;
    private LikeButton starFive;
    private ImageView handView;
    private TextView rateButton;
    private TextView feedbackButton;
    /**
     * True only when the premium feature is switched on and the user is premium; here it only
     * picks the feedback button's label.
     */
    private boolean vipUser; //是否VIP用户
    /**
     * Pixel size read from a dimension resource; the hand moves by this amount on both axes, so
     * its path is diagonal.
     */
    private long handMoveDistance; //手指移动距离
    private Dialog ratingDialog;//评分dialog
    /**
     * Set by the rate and feedback clicks; while it is false, a dismissal of the rating dialog is
     * reported as a close.
     */
    private boolean actionTaken;//执行动作
    /**
     * Set to true in showFeedbackDialog and never cleared in this class.
     */
    private boolean feedbackShown;

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    //初始化参数
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onShow();
    }

    /**
     * 引导评分时弹出的评分dialog
     */
    private void onShow() {
        // Must be read before onHide runs, because both animation steps use it as their start or
        // end offset.
        handMoveDistance = getResources().getDimensionPixelSize(R.dimen.fenix_rate_hand_move_distance);
        ratingDialog = new Dialog(this, R.style.FenixTheme_CustomDialog);
        ratingDialog.setContentView(R.layout.fenix_settings_rate_activity);
        //评分关闭图标
        closeButton = ratingDialog.findViewById(R.id.fenix_rate_close);
        closeButton.setOnClickListener(this);
        //评分提示
        messageView = ratingDialog.findViewById(R.id.fenix_rate_msg);
        String msgFormat = getString(R.string.fenix_rate_dialog_msg,
                getString(com.tencent.bugly.crashreport.R.string.app_name));
        messageView.setText(msgFormat);

        //五个「Like」按钮设置
        starOne = ratingDialog.findViewById(R.id.fenix_rate_star_one);
        starTwo = ratingDialog.findViewById(R.id.fenix_rate_star_two);
        starThree = ratingDialog.findViewById(R.id.fenix_rate_star_three);
        starFour = ratingDialog.findViewById(R.id.fenix_rate_star_four);
        starFive = ratingDialog.findViewById(R.id.fenix_rate_star_five);
        //手部动画
        handView = ratingDialog.findViewById(R.id.fenix_rate_hand);
        //评分按钮
        rateButton = ratingDialog.findViewById(R.id.fenix_rate_btn);
        //反馈按钮
        feedbackButton = ratingDialog.findViewById(R.id.fenix_feedback_btn);

        vipUser = PremiumGate.isPremiumFeatureEnabled() && PremiumGate.isPremium();
        if (vipUser) {
            feedbackButton.setText(R.string.fenix_feature_vip_feedback);
        } else {
            feedbackButton.setText(R.string.fenix_feedback);
        }
        rateButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        //点击外部可关闭dialog
        ratingDialog.setCanceledOnTouchOutside(true);
        ratingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The feedback click sets feedbackShown before dismissing, so on that path the
                // activity stays alive to host the feedback dialog.
                if (!feedbackShown) {
                    finish();
                }
                // Both buttons set actionTaken before dismissing, so only a dismissal by the close
                // button, an outside touch or a cancel sends the close event.
                if (!actionTaken) {
                    RateDialogTracker.sendRateClose();
                }
            }
        });
        RateDialogTracker.sendRateShow();
        ratingDialog.show();
        // Timeline after this call: the hand starts moving at about 100 ms and stops at about 600
        // ms, the stars light from about 800 ms to 1200 ms, and the hand is back and hidden at
        // about 1300 ms.
        onHide();//开始手部动画
    }

    //添加金币
    private void addCoins(int coins) {
        // Reads the stored total and writes it back with coins added; the rate click passes 5, so
        // a stored 20 becomes 25.
        int cos = AppSettings.getInstance(this).getCoins();
        AppSettings.getInstance(this).setCoins(cos + coins);
    }

    //开始手部动画
    private void onHide() {
        // After 100 ms, moves the hand from rest by -handMoveDistance on X and Y together over 500
        // ms; the end listener chains into playStarAnimation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(handView, View.TRANSLATION_X, 0f, -handMoveDistance);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(handView, View.TRANSLATION_Y, 0f, -handMoveDistance);
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(anim1, anim2);
                animSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        playStarAnimation();
                    }
                });
                animSet.setDuration(500);
                animSet.start();
            }
        }, 100);
    }

    //依次点亮五角星，并将手部移回原位后隐藏
    private void playStarAnimation() {
        // Runs 200 ms after the outward move ends. The star delays of 0 to 400 ms and the 500 ms
        // return move start together, so the last star lights while the hand is still travelling
        // back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lightStar(starOne, 0);
                lightStar(starTwo, 100);
                lightStar(starThree, 200);
                lightStar(starFour, 300);
                lightStar(starFive, 400);

                ObjectAnimator anim1 = ObjectAnimator.ofFloat(handView, View.TRANSLATION_X, -handMoveDistance, 0f);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(handView, View.TRANSLATION_Y, -handMoveDistance, 0f);
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(anim1, anim2);
                animSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // GONE rather than INVISIBLE, so the hand stops taking layout
                                // space once the hint is done.
                                handView.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                animSet.setDuration(500);
                animSet.start();
            }
        }, 200);
    }

    //开始五角星动画
    private void lightStar(final LikeButton likeButton, int delayInMilliSec) {
        // Each star gets its own post, and each delay is counted from this call rather than from
        // the previous star.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                likeButton.setLiked(true);
            }
        }, delayInMilliSec);
    }

    //点击事件
    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            dismissDialog();
        } else if (view == rateButton) {
            // Set before dismissDialog so the dismiss listener does not report a close. Coins are
            // added even when no store app is found and only a toast is shown.
            actionTaken = true;
            openRatingStore();
            dismissDialog();
            addCoins(5);
            RateDialogTracker.sendRateClick();
        } else if (view == feedbackButton) {
            actionTaken = true;
            // Must run before dismissDialog: it sets feedbackShown, and without that the rating
            // dialog's dismissal would finish the activity that hosts the feedback dialog.
            showFeedbackDialog();
            RateDialogTracker.sendFeedbackClick();
            dismissDialog();
        }
    }

    //显示反馈对话框
    private void showFeedbackDialog() {
        // Can be cancelled by an outside touch or back, and any dismissal finishes the activity.
        CustomDialog feedbackDialog = new CustomDialog.CustomDialogBuilder(this)
                .setTitle(R.string.vids_feedback)
                .setMessage(getString(R.string.vids_feedback_dialog_message,
                        getString(R.string.fenix_recorder_gmail)))
                .setStyle(3)
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .build();
        feedbackDialog.setPosition(0);
        feedbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        feedbackDialog.show();
        feedbackShown = true;
    }



    //打开评分网站
    private void openRatingStore() {
        // When Google Play is available, opens this app's own listing by package name; otherwise
        // opens a generic market. Each path shows its own toast if no app can handle it, and
        // neither exception escapes.
        if (FeatureSwitch.isGooglePlayAvailable()) {
            try {
                MarketLauncher.openStoreListing(this, getPackageName());
            } catch (AppNotFoundException e) {
                ToastUtils.showToast(getString(R.string.fenix_no_browser_app, "Google Play"));
            }
        } else {
            try {
                MarketLauncher.openMarket();
            } catch (AppNotFoundException e) {
                ToastUtils.showToast(R.string.fenix_no_install_app_store);
            }
        }
    }

    //取消评分dialog
    private void dismissDialog() {
        // The null and isShowing checks mean that a call made after the dialog is already gone
        // does nothing.
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        dismissDialog();
        super.onBackPressed();
    }

}
