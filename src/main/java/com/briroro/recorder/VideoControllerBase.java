/*
 * Base for an overlay controller that fades a subclass-supplied controller view in and out and
 * drives periodic progress updates through one UI Handler. Message 1 hides the controller and is
 * scheduled as an auto-hide timer; message 2 calls onProgressTick() and reposts itself while
 * playing and not being dragged. Showing restarts both the progress loop and the hide timer, fades
 * use a 300 ms alpha animation, and detaching from the window cancels the fade and clears all
 * pending messages.
 */
package com.briroro.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * VideoController 控制控件
 */
public abstract class VideoControllerBase extends FrameLayout {

    /**
     * Changes when a fade starts, not when it ends, so a hide requested during a fade-in still
     * sees the controller as visible.
     */
    protected boolean controllerVisible;
    // animator to show/hide
    public ObjectAnimator fadeAnimator;
    //当前播放状态
    public int playState = 2;
    //正在拖动进度条
    public boolean userInteracting;
    //是否开启自动隐藏功能
    private boolean autoHide = true;
    // 保存自动隐藏控制条时间
    private static final int DEFAULT_SHOWTIME = 3000;
    /**
     * UI handler used to do view-related work
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        // For message 2 the tick repeats every getUpdatePlayTime() ms only while playing and not
        // dragging; once it stops, the loop restarts on the next showForDelay().
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hideIfVisible();
                    break;
                case 2:
                    //更新进度条
                    onProgressTick();
                    if (!userInteracting && isPlaying()) {
                        // A fresh message is taken because the one being handled is still in
                        // dispatch and cannot be sent again.
                        msg = uiHandler.obtainMessage(2);
                        uiHandler.sendMessageDelayed(msg, getUpdatePlayTime());
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * 当Controller隐藏和显示调用接口
     */
    protected VisibilityListener visibilityListener;

    public VideoControllerBase(Context context) {
        this(context, null);
    }

    public VideoControllerBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoControllerBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 调整控制条的上边距
     */
    public void applyMarginsLater() {
        // Only screens with a cutout get a margin; the work is posted to the controller view so it
        // runs later on the UI queue instead of inside this call.
        if (CutoutHelper.hasCutout(getMediaController())) {
            getMediaController().post(() -> applyStatusBarMargin());
        }
    }

    private void applyStatusBarMargin() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getMediaController().getLayoutParams();
        if (params != null) {
            // The top margin equals the cutout height only when the controller sits at the very
            // top of the screen; otherwise it is set back to 0.
            int marginTop = ScreenUtils.getLocationOnScreen(getMediaController()).y == 0
                    ? CutoutHelper.getCutoutHeight(getMediaController()) : 0;
            params.setMargins(0, marginTop, 0, 0);
            getMediaController().setLayoutParams(params);
        }
    }

    /**
     * 显示Controller
     */
    public void showWithAutoHide() {
        // A timeout of 0 keeps the controller shown, chosen when playState is 3 or 4 or nothing is
        // playing; otherwise it hides after 3000 ms.
        int timeout = playState == 3 || playState == 4 || !isPlaying() ?
                0 : DEFAULT_SHOWTIME;
        showForDelay(timeout);
    }

    public void showForDelay(int timeout) {
        if (!controllerVisible) {
            fadeIn();
        }
        onShown();

        // Any running tick loop is dropped before a new first tick is queued 50 ms later, so
        // repeated shows never run two loops at once.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessageDelayed(2, 50);

        // Each show restarts the hide timer; with auto-hide off or a timeout of 0 no hide is
        // scheduled.
        uiHandler.removeMessages(1);
        // 超时为0时不自动隐藏
        if (autoHide && timeout != 0) {
            Message msg = uiHandler.obtainMessage(1);
            uiHandler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * 设置是否自动隐藏
     *
     * @param autoHide true or false
     */
    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public void hideIfVisible() {
        if (controllerVisible) {
            fadeOut();
        }
    }

    protected abstract boolean isPlaying();

    protected void fadeIn() {
        // Any running fade blocks a new one, so a show during a fade-out is dropped. The animator
        // runs alpha from its current value to 1.
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            return;
        }
        if (getMediaController() == null) {
            return;
        }
        controllerVisible = true;
        getMediaController().setVisibility(View.VISIBLE);
        fadeAnimator =
                ObjectAnimator.ofFloat(getMediaController(), "alpha", 1f);
        fadeAnimator.setDuration(300);
        fadeAnimator.start();
    }

    protected void fadeOut() {
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            return;
        }
        // The view is made INVISIBLE only when the animation ends, so it keeps its layout space
        // and stays visible while fading.
        controllerVisible = false;
        fadeAnimator =
                ObjectAnimator.ofFloat(getMediaController(), "alpha", 0f);
        fadeAnimator.setDuration(300);
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                getMediaController().setVisibility(View.INVISIBLE);
            }
        });
        fadeAnimator.start();
    }

    protected abstract View getMediaController();

    protected abstract void onShown();

    protected abstract void onProgressTick();


    /**
     * Pending hides and ticks are removed so no callback reaches the view after it leaves the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelFade();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    private void cancelFade() {
        if (fadeAnimator != null) {
            // Listeners are removed before end(), which jumps to the final value and would
            // otherwise run the fade-out listener that sets the view invisible.
            fadeAnimator.removeAllListeners();
            fadeAnimator.end();
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    /**
     * Get update play time delay
     *
     * @return the play time gap of update
     */
    protected int getUpdatePlayTime() {
        // Interval in ms between progress ticks; subclasses may override it.
        return 50;
    }

    // reveal, fade
    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    public void setOnControllerVisibilityChangeListener(VisibilityListener l) {
        visibilityListener = l;
    }

}
