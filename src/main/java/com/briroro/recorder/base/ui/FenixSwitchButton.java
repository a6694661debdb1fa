/*
 * Toggle switch in which a thumb view slides along a track inside a FrameLayout, and the drawables
 * of both change with the checked state. A click on the thumb or the container goes first to an
 * optional ClickInterceptor, which can veto it, then flips the state with an animation and
 * notifies the listener. setChecked changes the state with no animation and no callback. The
 * thumb's travel is only known after layout, so onLayout computes it and re-applies a checked
 * state.
 */
package com.briroro.recorder.base.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.fenix.videoeditor.screenrecorder.R;

public class FenixSwitchButton extends FrameLayout implements View.OnClickListener {
    private View thumbView;
    private View trackView;
    /**
     * X translation of the thumb when checked: container width minus thumb width; 0 until the
     * first layout.
     */
    private float thumbMaxTranslation;

    private boolean checked;
    private FenixSwitchButton.OnCheckedChangeListener checkedListener;
    private ClickInterceptor clickInterceptor;

    private ObjectAnimator slideAnimator;

    public FenixSwitchButton(Context context) {
        this(context, null);
    }

    public FenixSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FenixSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Inflated without a parent and added by hand, so the layout root becomes the single child
        // of this FrameLayout.
        View container = LayoutInflater.from(getContext()).inflate(R.layout.fenix_switch_btn_layout, null);

        trackView = container.findViewById(R.id.fenix_switch_track);
        thumbView = container.findViewById(R.id.fenix_switch_thumb);
        // Both the thumb and the container send clicks to onClick, so a tap anywhere toggles the
        // switch.
        thumbView.setOnClickListener(FenixSwitchButton.this);
        setOnClickListener(FenixSwitchButton.this);
        addView(container);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed on every layout so a resize moves the end of travel. Example: width 100 and
        // thumb 40 give 60.
        thumbMaxTranslation = getWidth() - thumbView.getWidth();
        // Catches up a checked state that was set before the width was known. An unchecked thumb
        // already sits at translation 0.
        if (thumbMaxTranslation != 0 && checked) {
            thumbView.setTranslationX(thumbMaxTranslation);
            setSwitchResource(checked);
        }
    }

    public void setClickInterceptor(ClickInterceptor interceptor) {
        this.clickInterceptor = interceptor;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The interceptor sees the current state; returning true drops the click without changing
        // anything.
        if (clickInterceptor != null && clickInterceptor.intercept(checked)) {
            return;
        }
        // A disabled switch ignores clicks, but the interceptor is still asked first.
        if (isEnabled()) {
            applyChecked(!checked, true);
        }
    }

    private void applyChecked(boolean checked, boolean anim) {
        // Applying the same state does nothing, so repeated setChecked calls cause no redraw and
        // no callback.
        if (this.checked != checked) {
            // Cancelling a running slide leaves the thumb where it stopped, and the new animation
            // starts from that position.
            if (slideAnimator != null && slideAnimator.isStarted()) {
                slideAnimator.cancel();
            }
            if (anim) {
                animateThumb(checked);
                if (checkedListener != null) {
                    // this.checked still holds the old value here, so !this.checked is the new
                    // state being applied.
                    checkedListener.onChecked(this, !this.checked);
                }
            } else {
                setThumbToCheckedState(checked);
                setSwitchResource(checked);
            }
            // Stored after the listener call, so a listener that reads getCheckStatus sees the old
            // state.
            this.checked = checked;
        }
    }

    public void setChecked(boolean checked) {
        // Changes made in code skip the animation and the listener, so the listener only hears
        // clicks.
        applyChecked(checked, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Forwarded so the thumb, which has its own click listener, is enabled and disabled with
        // the container.
        thumbView.setEnabled(enabled);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        thumbView.setClickable(clickable);
    }

    public boolean getCheckStatus() {
        return checked;
    }

    private void animateThumb(final boolean checked) {
        if (thumbMaxTranslation == 0) {
            return;
        }
        float newTranslation = checked ? thumbMaxTranslation : 0;
        // Animates from the current translation to the target end over 250 ms; the drawables swap
        // when the animation starts, not when it ends.
        slideAnimator = ObjectAnimator.ofFloat(thumbView, TRANSLATION_X, newTranslation);
        slideAnimator.setDuration(250L);
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                setSwitchResource(checked);
            }
        });
        slideAnimator.start();
    }

    private void setThumbToCheckedState(boolean checked) {
        // Before the first layout the offset is unknown; onLayout places a checked thumb later.
        if (thumbMaxTranslation == 0) {
            return;
        }
        float newTranslation = checked ? thumbMaxTranslation : 0;
        thumbView.setTranslationX(newTranslation);
    }

    private void setSwitchResource(boolean checked) {
        int trackResId = checked ? R.drawable.fenix_switch_btn_track_checked : R.drawable.fenix_switch_btn_track_normal;
        trackView.setBackgroundResource(trackResId);
        int thumbResId = checked ? R.drawable.fenix_switch_btn_thumb_checked : R.drawable.fenix_switch_btn_thumb_normal;
        thumbView.setBackgroundResource(thumbResId);
    }

    public interface OnCheckedChangeListener {
        void onChecked(FenixSwitchButton view, boolean isChecked);
    }

    public interface ClickInterceptor {
        boolean intercept(boolean isChecked);
    }
}
