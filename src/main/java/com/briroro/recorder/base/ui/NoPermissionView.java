/*
 * ConstraintLayout for a screen shown when a permission is missing. It inflates a layout with an
 * icon, a message and an action button, and its setters forward to those views. Every constructor
 * calls initView, so the child references are set before any setter can run. The caller supplies
 * the button's click handler.
 */
package com.briroro.recorder.base.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class NoPermissionView extends ConstraintLayout {

    /**
     * Kept only to resolve string resources in setMessage(int).
     */
    private Context viewContext;

    private ImageView iconView;

    private TextView messageView;

    private TextView functionButton;

    public NoPermissionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public NoPermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NoPermissionView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.viewContext = context;
        // Inflates into this view as the parent, so findViewById below finds the three children.
        // If an id were missing from the layout, its field would stay null and its setter would
        // throw NullPointerException.
        inflate(context, R.layout.fenix_no_permission_view, this);
        iconView = findViewById(R.id.no_permission_icon);
        messageView = findViewById(R.id.no_permission_message);
        functionButton = findViewById(R.id.no_permission_function_btn);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIcon(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    public void setMessage(int textResId) {
        setMessage(viewContext.getString(textResId));
    }

    public void setMessage(String text) {
        messageView.setText(text);
    }

    /**
     * Passing null clears the button's click handler.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        functionButton.setOnClickListener(listener);
    }
}
