package com.briroro.recorder.module.rate.like;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;

/** A rating star: the checked star when liked, the unchecked one otherwise. */
public class LikeButton extends ImageView {
    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLiked(false);
    }

    public void setLiked(boolean liked) {
        setSelected(liked);
        setImageResource(liked ? R.drawable.fenix_rate_star_check : R.drawable.fenix_rate_star_uncheck);
    }
}
