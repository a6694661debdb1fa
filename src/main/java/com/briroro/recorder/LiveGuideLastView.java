/*
 * Final page of a live-streaming guide: it inflates its layout into itself and exposes setters for
 * the title, the description and the start button's click handler. Every constructor chains to the
 * three-argument one, so the layout is inflated and the children looked up whether the view is
 * made in code or from XML.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class LiveGuideLastView extends FrameLayout {

    private ImageView iconView;
    private ImageView arrowView;
    private TextView  titleView;
    private TextView  descView;
    private TextView  startButton;

    public LiveGuideLastView(Context context) {
        this(context, null);
    }

    public LiveGuideLastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveGuideLastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's views as children of this
        // FrameLayout, so the findViewById calls below search them.
        inflate(getContext(), R.layout.fenix_live_guide_last_view_layout, this);
        titleView = findViewById(R.id.live_guide_title);
        descView = findViewById(R.id.live_guide_desc);
        startButton = findViewById(R.id.live_guide_start);
        iconView = findViewById(R.id.live_guide_icon);
        arrowView = findViewById(R.id.live_guide_arrow);
    }

    public void setContent(String title, String desc) {
        titleView.setText(title);
        descView.setText(desc);
    }

    public void setOnStartBtnClickListener(final View.OnClickListener listener) {
        // A null listener is ignored, so it cannot clear a listener set earlier.
        if (listener != null) {
            startButton.setOnClickListener(listener);
        }
    }
}
