package com.briroro.recorder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * The float menu's videos button. It shows the (themed) animated videos icon, which plays while
 * the menu is open, or the stop icon while a recording runs. With system animations off the
 * animation's first frame stands still.
 */
public class AnimatedImageView extends ImageView {
    private AnimationDrawable animation;
    private boolean showingVideo = true;

    public AnimatedImageView(Context context) {
        super(context);
    }

    public void setAnimationDrawable(AnimationDrawable drawable) {
        animation = drawable;
    }

    public boolean isAnimationEnabled() {
        return Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    public void showVideoIcon() {
        showingVideo = true;
        if (animation != null) {
            setImageDrawable(animation);
        } else {
            setImageResource(R.drawable.fenix_float_rec_videos_1);
        }
    }

    public void showStopIcon() {
        showingVideo = false;
        stopAnimating();
        setImageResource(R.drawable.fenix_float_rec_stop_selector);
    }

    public void startAnimating() {
        if (showingVideo && animation != null && isAnimationEnabled()) {
            animation.start();
        }
    }

    public void stopAnimating() {
        if (animation != null) {
            animation.stop();
        }
    }
}
