/*
 * Bubble tip shown as an overlay on a MergeMediaPlayer, in a zoom form and a slide form that
 * differ in their texts and icons. A show call runs only when no tip is showing, a player is given
 * and the store's matching flag is true. It then sets that flag to false, so later calls return
 * early while it stays false. The tip goes away on any touch, on an explicit dismiss, or, with
 * auto-disappear on, when a 3000 ms animator used as a timer ends. Dismissing removes the overlay
 * and drops the player reference.
 */
package com.briroro.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

/**
 * @description Mosaic tool prompt view
 */
public class MosaicPromptView extends FrameLayout {
    private TextView titleText;
    private TextView subtitleText;
    private ImageView iconOne;
    private ImageView iconTwo;

    /**
     * Blocks a second show while a tip is up, and turns dismiss into a no-op once the tip has
     * gone.
     */
    private boolean isShowing;
    /**
     * Held only while the tip is showing; dismiss sets it back to null.
     */
    private MergeMediaPlayer mergePlayer;

    private boolean isZoomTip;
    //Timer for dismissing the tip automatically
    private ValueAnimator animator;

    /**
     * The timer's listener reads this when it fires, not when it starts, so setting it to false
     * afterwards keeps the tip on screen.
     */
    private boolean autoDisappear;

    public MosaicPromptView(Context context) {
        this(context, null);
    }

    public MosaicPromptView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MosaicPromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.fenix_mosaic_prompt_view_layout, this);

        titleText = findViewById(R.id.fenix_mosaic_prompt_view_prompt_tv);
        subtitleText = findViewById(R.id.fenix_mosaic_prompt_view_prompt_tv_two);
        iconOne = findViewById(R.id.fenix_mosaic_prompt_view_prompt_iv_one);
        iconTwo = findViewById(R.id.fenix_mosaic_prompt_view_prompt_iv_two);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch dismisses the tip. With autoDisappear on, cancelling the timer already calls
        // dismiss through the listener, and the direct call after it then returns early because
        // isShowing is already false.
        if (animator != null) {
            animator.cancel();
        }
        dismiss();
        return super.onTouchEvent(event);
    }

    public void setAutoDisappear(boolean autoDisappear) {
        this.autoDisappear = autoDisappear;
    }

    public void showZoomTip(MergeMediaPlayer mergeMediaPlayer, boolean disappear) {
        if (isShowing || mergeMediaPlayer == null) {
            return;
        }
        //Read preference
        if (!VideoEditConfigStore.getInstance(getContext()).isMusicZoomBubbleShown()) {
            return;
        }
        //Show this tip only once
        VideoEditConfigStore.getInstance(getContext()).setMusicZoomBubbleShown(false);
        // Set before the timer starts, because the timer reads autoDisappear.
        setAutoDisappear(disappear);
        // The timer starts before the player is stored, but it dismisses nothing until isShowing
        // is set at the end of this method.
        startAutoDismissTimer();
        mergePlayer = mergeMediaPlayer;

        titleText.setText(R.string.fenix_merge_mosaic_zoom_bubble_text);
        subtitleText.setVisibility(GONE);
        iconOne.setImageResource(R.drawable.fenix_mosaic_prompt_zoom_out_icon);
        iconTwo.setImageResource(R.drawable.fenix_mosaic_prompt_zoom_in_icon);

        // isShowing is set only after the overlay is added, because dismiss uses it to decide
        // whether there is an overlay to remove.
        mergePlayer.addOverlay(this);
        isZoomTip = true;
        isShowing = true;
    }

    public void showSlideTip(MergeMediaPlayer mergeMediaPlayer, boolean disappear) {
        if (isShowing || mergeMediaPlayer == null) {
            return;
        }
        //Read preference
        if (!VideoEditConfigStore.getInstance(getContext()).isMusicSlideBubbleShown()) {
            return;
        }

        // Same once-only rule as the zoom tip, using the slide flag.
        VideoEditConfigStore.getInstance(getContext()).setMusicSlideBubbleShown(false);
        setAutoDisappear(disappear);
        startAutoDismissTimer();
        mergePlayer = mergeMediaPlayer;

        titleText.setText(R.string.fenix_merge_mosaic_slide_bubble_text);
        subtitleText.setText(R.string.fenix_merge_mosaic_two_finger_move_guide);
        // The slide tip shows the subtitle that the zoom tip hides, so its visibility is set on
        // every show.
        subtitleText.setVisibility(VISIBLE);
        iconOne.setImageResource(R.drawable.fenix_mosaic_prompt_slide_icon);
        iconTwo.setImageResource(R.drawable.fenix_mosaic_prompt_two_finglers_move);

        mergePlayer.addOverlay(this);
        isZoomTip = false;
        isShowing = true;
    }

    private void startAutoDismissTimer() {
        // Cancelling an earlier timer can run its listener's dismiss. Here that does nothing,
        // since both show methods reach this point only while isShowing is false.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (autoDisappear) {
            // The animated value is never read; the 0-to-1 animation only supplies a 3000 ms
            // delay.
            animator = ValueAnimator.ofInt(0, 1)
                    .setDuration(3000);
            // Both cancel and end lead to dismiss, so stopping the timer early also removes the
            // tip. ValueAnimator.cancel is followed by an end callback, and dismiss's guard
            // absorbs that second call.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    if (!autoDisappear) {
                        return;
                    }
                    dismiss();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!autoDisappear) {
                        return;
                    }
                    dismiss();
                }
            });
            animator.start();
        }
    }

    /**
     * Removes the tip from the player if it is showing
     */
    public void dismiss() {
        // Repeated calls return here, which covers the cancel-then-end pair from the timer and the
        // extra call from onTouchEvent.
        if (!isShowing) {
            return;
        }
        isShowing = false;

        if (isZoomTip) {
            dismissZoomTip();
        } else {
            dismissSlideTip();
        }
    }

    /**
     * The overlay is removed only if a player was stored by a show call.
     */
    private void dismissZoomTip() {
        //Detach from the player
        if (mergePlayer != null) {
            mergePlayer.removeOverlay(this);
        }
        mergePlayer = null;
    }

    private void dismissSlideTip() {
        //Detach from the player
        if (mergePlayer != null) {
            mergePlayer.removeOverlay(this);
        }
        mergePlayer = null;
    }
}
