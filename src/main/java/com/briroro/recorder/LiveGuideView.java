/*
 * One page of a live-streaming guide with an image, a title, a description and a next button.
 * Every constructor chains to the three-argument one, which inflates the layout into this view and
 * looks up the children. setContent fills the children and setOnNextBtnClickListener wires the
 * button.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class LiveGuideView extends FrameLayout {

    private ImageView imageView;
    private TextView  titleView;
    private TextView  descView;
    private TextView nextButton;

    public LiveGuideView(Context context) {
        this(context, null);
    }

    public LiveGuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.fenix_live_guide_view_layout, this);
        imageView = findViewById(R.id.live_guide_image);
        titleView = findViewById(R.id.live_guide_title);
        descView = findViewById(R.id.live_guide_desc);
        nextButton = findViewById(R.id.live_guide_next);
    }

    public void setContent(int resource, String title, String desc) {
        // The image is loaded from a resource id through GlideHelper's request manager for this
        // view's context, not set directly on the ImageView.
        GlideHelper.requestManager(getContext()).load(resource).into(imageView);
        titleView.setText(title);
        descView.setText(desc);
    }

    public void setOnNextBtnClickListener(final View.OnClickListener listener) {
        // Passing null leaves any earlier listener in place.
        if (listener != null) {
            nextButton.setOnClickListener(listener);
        }
    }
}
