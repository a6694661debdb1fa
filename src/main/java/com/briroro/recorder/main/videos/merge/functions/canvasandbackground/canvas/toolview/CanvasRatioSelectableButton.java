/*
 * Shows one of two drawables, a normal one and a selected one, switched by select and deselect.
 * Every constructor chains to the three-argument one, which loads both drawables and starts on the
 * normal one. The private selected flag makes a repeated call to either method a no-op.
 */
package com.briroro.recorder.main.videos.merge.functions.canvasandbackground.canvas.toolview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppResources;
import android.support.v7.widget.AppCompatImageView;

public class CanvasRatioSelectableButton extends AppCompatImageView {
    /**
     * Tracks which drawable is shown; false matches the normal drawable set in the constructor.
     */
    private boolean selected;

    private Drawable normalDrawable;
    private Drawable selectedDrawable;

    public CanvasRatioSelectableButton(Context context) {
        this(context,null);
    }

    public CanvasRatioSelectableButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasRatioSelectableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
        setImageDrawable(normalDrawable);
    }

    /**
     * With null attrs, as passed by the one-argument constructor, fixed resources are used.
     * Otherwise index 0 of the styleable is the normal drawable and index 1 the selected one; an
     * unset attribute yields null, and showing null clears the image.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            normalDrawable = getDrawableById(context, R.drawable.fenix_canvas_current_ratio_normal);
            selectedDrawable = getDrawableById(context, R.drawable.fenix_canvas_current_ratio_selected);
        } else {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    AppResources.CanvasRatioStyleable.CanvasRatioSelectableButton);
            normalDrawable = typedArray.getDrawable(0);
            selectedDrawable = typedArray.getDrawable(1);
            typedArray.recycle();
        }
    }

    public void select() {
        if (selected) {
            return;
        }
        selected = true;
        setImageDrawable(selectedDrawable);
    }

    public void deselect() {
        if (!selected) {
            return;
        }
        selected = false;
        setImageDrawable(normalDrawable);
    }

    private Drawable getDrawableById(Context c, int id) {
        return c.getResources().getDrawable(id);
    }
}
