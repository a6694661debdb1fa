/*
 * Shows a countdown number in a small centred overlay window that ignores touch and focus, for
 * example before a recording starts. start adds the view to the WindowManager, shows the first
 * number and schedules tickTask, which counts down once a second. On each tick the old number
 * fades out, and the fade's end listener shows the next number with a scale-in. stop removes the
 * window, cancels the pending tick and notifies the listener. The running flag and
 * remainingSeconds are shared by the start/stop methods and the tick task.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FontTextView;

/**
 * A countdown view, start/stop by {@link #start(int)} and {@link #stop()};
 */
public class CountdownView extends FrameLayout implements ThemeListener {
    /**
     * Guards the window add/remove in start and stop, and is checked by tickTask so that a tick
     * already queued after stop does nothing.
     */
    private boolean running = false;
    private Animation scaleAnimation;
    private Animation fadeAnimation;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private TextView countdownText;
    private int remainingSeconds = 0;
    private CountdownController controller;
    private CountdownListener listener;
    /**
     * Scheduled 800 ms after start, then every 1000 ms. Example for start(3): 3 shows at once, 2
     * at 800 ms, 1 at 1800 ms, and at 2800 ms the count reaches 0 and stop runs.
     */
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }

            // The count is decremented before the test, so start(0) shows "0" and the first tick
            // (-1) calls stop without showing another number.
            remainingSeconds--;
            if (remainingSeconds > 0) {
                // The fade only hides the old number. The new value is set by showNumber from the
                // fade's end listener 200 ms later, by which time remainingSeconds is already
                // decremented.
                playFadeOut();
                MainThread.postDelayed(this, 1000);
            } else {
                stop();
            }
        }
    };

    public interface CountdownListener {
        void onCountdownFinished();
    }

    public CountdownView(Context context) {
        super(context);
        windowManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams();

        initViews();
        initAnimations();
    }

    private void playFadeOut() {
        countdownText.startAnimation(fadeAnimation);
    }

    /**
     * Reads remainingSeconds at call time and plays a 500 ms scale-in, so each 1000 ms tick is 200
     * ms fade, 500 ms scale and about 300 ms at rest.
     */
    private void showNumber() {
        countdownText.setText(String.valueOf(remainingSeconds));
        countdownText.startAnimation(scaleAnimation);
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = FloatPermissionManager
                .getInstance().getOverlayWindowType(getContext());
        params.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and key input reach whatever is
        // under the overlay. The window is a square of the countdown size.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = getResources().getDimensionPixelSize(R.dimen.fenix_countdown_size);
        params.height = getResources().getDimensionPixelSize(R.dimen.fenix_countdown_size);
        params.gravity = Gravity.CENTER;
        params.windowAnimations = R.style.fenix_common_dialog_anim;
        return params;
    }

    private void initViews() {
        controller = CountdownController.getInstance();
        // Registers this view with ThemeManager, which routes theme changes to onThemeChanged.
        ThemeManager.getInstance().addListener(this);

        countdownText = new FontTextView(getContext());
        Resources res = getResources();
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.fenix_countdown_text_size));
        countdownText.setTypeface(TypefaceLoader.
                getTypeface(getContext(), Typeface.BOLD));
        int shadowRadius = res.getDimensionPixelSize(R.dimen.fenix_countdown_shadow_radius);
        // Arguments are blur radius r, x offset r and y offset 2r. For example, r = 4 px gives a 4
        // px blur shifted 4 px right and 8 px down.
        countdownText.setShadowLayer(shadowRadius, shadowRadius, shadowRadius * 2,
                ThemeResolver.getColor(R.color.theme_rec_count_down_bg));
        countdownText.setTextColor(ThemeResolver.getColor(R.color.theme_rec_count_down));
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setAlpha(0.8f);
        addView(countdownText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void initAnimations() {
        // Grows from 0 to full size around the view's centre (0.5, 0.5 relative to self).
        scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);

        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(200);
        // Chaining the next number to onAnimationEnd keeps the fade and the next scale-in in order
        // instead of overlapping.
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNumber();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Calling start while already running does not add the window again. It only resets the count,
     * cancels the pending tick and restarts the schedule. running is set before addView, and any
     * exception from addView is caught and dropped.
     */
    synchronized public void start(int seconds) {
        if (!running) {
            running = true;
            countdownText.clearAnimation();
            countdownText.setVisibility(VISIBLE);
            try {
                windowManager.addView(CountdownView.this, layoutParams);
            } catch (Exception ignored) {
            }
        }
        this.remainingSeconds = seconds;
        // Removing the pending tick first means a restart never leaves two tick chains posted at
        // once.
        MainThread.removeCallbacks(tickTask);
        showNumber();
        MainThread.postDelayed(tickTask, 800);
    }

    /**
     * Also called by tickTask when the count ends. The listener is notified on every call,
     * including when the countdown was not running, because that check wraps only the window
     * removal.
     */
    synchronized public void stop() {
        if (running) {
            running = false;
            countdownText.clearAnimation();
            countdownText.setVisibility(GONE);
            try {
                windowManager.removeView(CountdownView.this);
            } catch (Exception ignored) {
                // ignore
            }
        }
        MainThread.removeCallbacks(tickTask);
        if (listener != null) {
            listener.onCountdownFinished();
        }
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    @Override
    public void onThemeChanged() {
        // Forwards theme changes to the CountdownController singleton taken in initViews. The
        // colours set in initViews are not reapplied here.
        controller.refresh();
    }
}
