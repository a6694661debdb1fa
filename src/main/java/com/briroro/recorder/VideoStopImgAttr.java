/*
 * Themes an AnimatedImageView's stop image: it stores the themed animation on the view and shows
 * either that animation or the stop selector drawable, depending on isAnimationEnabled.
 */
package com.briroro.recorder;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

public class VideoStopImgAttr extends ThemeAttr {

    @Override
    protected void applyToView(View view) {
        if (view instanceof AnimatedImageView) {

            AnimatedImageView animatedImageView = (AnimatedImageView) view;
            // The resource must resolve to an AnimationDrawable; otherwise the cast throws
            // ClassCastException.
            AnimationDrawable drawable = (AnimationDrawable) ThemeResolver.getDrawable(resId);
            animatedImageView.setAnimationDrawable(drawable);
            if (animatedImageView.isAnimationEnabled()) {
                animatedImageView.setImageDrawable(drawable);
            } else {
                animatedImageView.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_float_rec_stop_selector));
            }
        }

    }
}
