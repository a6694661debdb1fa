package com.briroro.recorder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/** A round button of the live floating menu: a background with one content view inside. */
public class SubActionButton extends FrameLayout {

    public SubActionButton(Context context, FrameLayout.LayoutParams layoutParams, Drawable background,
                           View contentView, FrameLayout.LayoutParams contentParams) {
        super(context);
        setLayoutParams(layoutParams);
        setBackground(background);
        if (contentView != null) {
            addView(contentView, contentParams);
        }
        setClickable(true);
    }

    /** One builder may build several buttons; each takes the content view set just before it. */
    public static class Builder {
        private final Context context;
        private FrameLayout.LayoutParams layoutParams;
        private Drawable backgroundDrawable;
        private View contentView;
        private FrameLayout.LayoutParams contentParams;

        public Builder(Context context) {
            this.context = context;
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        public Builder setLayoutParams(FrameLayout.LayoutParams params) {
            this.layoutParams = params;
            return this;
        }

        public Builder setBackgroundDrawable(Drawable drawable) {
            this.backgroundDrawable = drawable;
            return this;
        }

        public Builder setContentView(View view, FrameLayout.LayoutParams params) {
            this.contentView = view;
            this.contentParams = params;
            return this;
        }

        public SubActionButton build() {
            Drawable background = backgroundDrawable == null ? null
                    : backgroundDrawable.getConstantState() == null ? backgroundDrawable
                    : backgroundDrawable.getConstantState().newDrawable().mutate();
            return new SubActionButton(context, new FrameLayout.LayoutParams(layoutParams), background,
                    contentView, contentParams);
        }
    }
}
