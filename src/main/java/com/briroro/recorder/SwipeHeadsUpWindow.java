/*
 * Shows a full-width floating notification that closes itself after a delay and lets the user drag
 * it sideways or flick it up to close it. The touch listener fixes a swipe direction once a drag
 * passes 20 pixels. A sideways drag moves and fades the content, and on release the content either
 * slides off screen or returns to the center. Showing registers the window in NotificationRegistry
 * under windowId, and dismissing reports it there. The auto-dismiss timer is cancelled on touch
 * and restarted when the content springs back.
 */
package com.briroro.recorder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * 可响应左右滑动和上滑关闭的通知条弹窗.
 *
 */

public abstract class SwipeHeadsUpWindow extends FloatingWindow {
    public int screenWidth;
    protected int windowId;
    private View contentView;

    /**
     * Screen coordinates of the latest event; raw values are used so that translating the content
     * does not shift the measured drag.
     */
    private float rawX = 0;
    private float rawY = 0;

    private float downX = 0;
    private float downRawY = 0;

    /**
     * Offset at which the content counts as fully off screen and fully faded; it equals the screen
     * width in pixels.
     */
    private float slideDistance;

    private SwipeDirection swipeDirection = SwipeDirection.NONE;

    private Handler handler;

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private int autoDismissDelay;
    private VelocityTracker velocityTracker;
    private int maxFlingVelocity;
    private int pointerId;
    /**
     * Current horizontal offset of the content during a drag, reset to 0 on release.
     */
    private int translationX;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rawX = event.getRawX();
            rawY = event.getRawY();

            trackVelocity(event);

            switch (event.getAction()) {
                // A touch stops the auto-dismiss timer, which restarts only when a release springs
                // the content back.
                case MotionEvent.ACTION_DOWN:
                    cancelAutoDismiss();
                    downX = event.getRawX();
                    downRawY = event.getRawY();
                    pointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    switch (swipeDirection) {
                        // The direction is fixed once per gesture. More than 20 px sideways wins
                        // over upward movement, and a downward drag never picks a direction.
                        case NONE:
                            if (Math.abs(rawX - downX) > 20) {
                                // Horizontal
                                swipeDirection = SwipeDirection.HORIZONTAL;
                            } else if (downRawY - rawY > 20) {
                                // Vertical
                                swipeDirection = SwipeDirection.VERTICAL;
                            }
                            break;
                        case HORIZONTAL:
                            slideTo((int) (rawX - downX));
                            break;
                        // After VERTICAL is chosen, the next move event that is still more than 20
                        // px above the touch-down point dismisses the window.
                        case VERTICAL:
                            if (downRawY - rawY > 20) {
                                endSwipe();
                            }
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Velocity in pixels per second, capped at the system's maximum fling
                    // velocity, for the pointer recorded at touch-down.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity(pointerId);
                    // A release without a chosen direction counts as a tap: the content's click
                    // runs and the window closes.
                    if (swipeDirection == SwipeDirection.NONE) {
                        // No swipe
                        contentView.performClick();
                        endSwipe();
                        return false;
                    }
                    // The X speed pushes the target further along the current drag side. With a
                    // 1080 px screen, translationX -300 and velocity 900 give -1200, which is at
                    // or below -1080, so the window slides out left.
                    float targetX = translationX > 0 ? translationX + Math.abs(velocity)
                            : translationX - Math.abs(velocity);
                    // Three outcomes. Past -slideDistance the content slides out left and fades to
                    // 0, between the two edges it springs back to 0 at full opacity, and past
                    // +slideDistance it slides out right. The extra 10 px carries it fully past
                    // the edge. At offset 0 the speed pushes toward the left.
                    if (targetX <= -slideDistance) {
                        float startAlpha = 1 - Math.abs(translationX) / slideDistance;
                        startAlpha = startAlpha >= 0 ? startAlpha : 0;
                        animateSlide(translationX, (-(slideDistance + 10)), startAlpha, 0);
                    } else if (targetX <= slideDistance) {
                        float startAlpha = 1 - Math.abs(translationX) / slideDistance;
                        startAlpha = startAlpha >= 0 ? startAlpha : 0;
                        animateSlide(translationX, 0, startAlpha, 1);
                    } else {
                        float startAlpha = 1 - Math.abs(translationX) / slideDistance;
                        startAlpha = startAlpha >= 0 ? startAlpha : 0;
                        animateSlide(translationX, slideDistance + 10, startAlpha, 0);
                    }
                    // Resetting here makes the next gesture start from offset 0.
                    translationX = 0;
                    swipeDirection = SwipeDirection.NONE;
                    break;
                default:
                    return false;
            }

            return true;
        }
    };

    public SwipeHeadsUpWindow(Context context) {
        super(context);
        handler = new Handler();
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Auto-dismiss defaults to 5 seconds unless setAutoDismissDelay changes it before
        // showWithGravity.
        autoDismissDelay = 5 * 1000;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;
        slideDistance = screenWidth;
    }

    @Override
    public void setContent(View contentView) {
        this.contentView = contentView;
        this.contentView.setOnTouchListener(touchListener);
        super.setContent(contentView);
    }

    /**
     * Any gravity but BOTTOM uses the heads-up animation at the window's current position. BOTTOM
     * places the window at the screen height and uses the bottom sheet animation. In both cases
     * the auto-dismiss timer starts after show.
     */
    public void showWithGravity(int gravity) {
        if (gravity != Gravity.BOTTOM) {
            layoutParams.windowAnimations = R.style.fenix_heads_up_window_anim;
            show();
        } else {
            layoutParams.windowAnimations = R.style.fenix_bottom_sheet_window_anim;
            setPosition(0, DeviceInfo.getScreenHeight(context));
            show();
        }
        Logger.log("HeadsUpFloatingWindow", "Heads up window show:" + isShowing());
        scheduleAutoDismiss(autoDismissDelay);
    }

    public void setAutoDismissDelay(int autoDismissDelay) {
        this.autoDismissDelay = autoDismissDelay;
    }

    @Override
    public void show() {
        super.show();
        // Registration runs on every show, under the current windowId.
        registerInRegistry();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        Logger.log("HeadsUpFloatingWindow", "Heads up window dismiss:" + isShowing());
        // Cleanup runs only if isShowing() reports false after super.dismiss().
        if (!isShowing()) {
            resetViewPosition();
            handler.removeCallbacks(dismissRunnable);
            NotificationRegistry.getInstance().dismiss(windowId);
        }
    }

    private void registerInRegistry() {
        NotificationRegistry.Entry entry = new NotificationRegistry.Entry();
        entry.id = windowId;
        entry.notification = this;
        NotificationRegistry.getInstance().register(entry);
    }

    private void resetViewPosition() {
        if (contentContainer != null) {
            contentContainer.setX(0);
            contentContainer.setY(0);
            contentContainer.setAlpha(1f);
        }
    }

    private void scheduleAutoDismiss(int autoDismissDelay) {
        handler.postDelayed(dismissRunnable, autoDismissDelay);
    }

    private void cancelAutoDismiss() {
        handler.removeCallbacks(dismissRunnable);
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Fades and slides together from the given offset. An end alpha of 0 dismisses the window and
     * recycles the velocity tracker, and an end alpha of 1 restarts the auto-dismiss timer. Any
     * value in between only moves the content.
     */
    private void animateSlide(float startX, float endX, final float startAlpha, final float endAlpha) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(contentContainer, View.ALPHA, startAlpha, endAlpha);
        ObjectAnimator slide = ObjectAnimator.ofFloat(contentContainer, View.TRANSLATION_X, startX, endX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alpha, slide);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endAlpha == 0) {
                    dismiss();
                    if (velocityTracker != null) {
                        velocityTracker.clear();
                        try {
                            velocityTracker.recycle();
                        } catch (IllegalStateException ignored) {
                        }
                        velocityTracker = null;
                    }
                } else if (endAlpha == 1) {
                    scheduleAutoDismiss(autoDismissDelay);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    /**
     * Each move event animates from the last offset to the new one and fades in proportion. On a
     * 1080 px screen an offset of 270 gives alpha 1 - 270/1080 = 0.75. Dragging the full width
     * gives alpha 0, which dismisses the window when that animation ends.
     */
    private void slideTo(int targetX) {
        float startAlpha = 1 - Math.abs(translationX) / slideDistance;
        float endAlpha = 1 - Math.abs(targetX) / slideDistance;
        startAlpha = startAlpha >= 0 ? startAlpha : 0;
        endAlpha = endAlpha >= 0 ? endAlpha : 0;
        animateSlide(translationX, targetX, startAlpha, endAlpha);
        // translationX takes the target at once, so the next move starts from it even while this
        // animation still runs.
        translationX = targetX;
    }

    /**
     * Dismisses and releases the velocity tracker. Recycle errors are ignored, and the field is
     * nulled so trackVelocity obtains a fresh tracker on the next touch.
     */
    private void endSwipe() {
        dismiss();

        if (velocityTracker != null) {
            velocityTracker.clear();
            try {
                velocityTracker.recycle();
            } catch (IllegalStateException ignored) {
            }
            velocityTracker = null;
        }
    }

    enum SwipeDirection {VERTICAL, HORIZONTAL, NONE}
}
