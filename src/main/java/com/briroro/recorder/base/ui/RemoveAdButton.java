/*
 * LinearLayout whose whole content comes from one inflated layout resource; every constructor
 * chains to the three-argument one, which inflates it.
 */
package com.briroro.recorder.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenix.videoeditor.screenrecorder.R;

public class RemoveAdButton extends LinearLayout {

    public RemoveAdButton(Context context) {
        this(context, null);
    }

    public RemoveAdButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoveAdButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Adds the layout's views as children of this LinearLayout, so this view's own XML
        // attributes lay them out.
        inflate(context, R.layout.fenix_layout_remove_ad_btn, this);
    }
}
