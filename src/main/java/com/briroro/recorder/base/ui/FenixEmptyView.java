/*
 * FrameLayout for an empty state: it inflates a layout holding an icon and a message, and its
 * setters forward to those two child views. Every constructor chains to the three-argument one,
 * which stores the context and inflates the layout, so the setters work right after construction.
 */
package com.briroro.recorder.base.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class FenixEmptyView extends FrameLayout {

    /**
     * Kept so setMessage(int) can resolve string resources.
     */
    private Context context;

    private ImageView iconView;

    private TextView messageView;

    public FenixEmptyView(Context context) {
        this(context, null);
    }

    public FenixEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FenixEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        // Inflates with this view as the root, so the layout's views become children of this
        // FrameLayout and the findViewById calls below can reach them.
        inflate(context, R.layout.fenix_empty_view, this);
        iconView = findViewById(R.id.fenix_empty_icon);
        messageView = findViewById(R.id.fenix_empty_message);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIcon(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    public void setMessage(int textResId) {
        setMessage(context.getString(textResId));
    }

    public void setMessage(String text) {
        messageView.setText(text);
    }

}
