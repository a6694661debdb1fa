/*
 * A seek bar that draws a marker drawable at the boundaries between consecutive sections,
 * underneath its own track and thumb. Sections are given as lengths in progress units, and markers
 * are placed at their running sums. The marker comes from a styled attribute or from
 * setSectionMark.
 */
package com.briroro.recorder.main.videos.merge.player.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppResources;
import android.support.v7.widget.AppCompatSeekBar;

import java.util.List;

public class SectionMarkSeekBar extends AppCompatSeekBar {
    private Drawable sectionMark;
    private List<Integer> sectionList;

    public SectionMarkSeekBar(Context context) {
        this(context, null);
    }

    public SectionMarkSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public SectionMarkSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 0 of the styleable is read as the marker; if it is null, no marks are drawn.
        TypedArray arr = context.obtainStyledAttributes(attrs, AppResources.CanvasRatioStyleable.SectionMarkSeekBar);
        Drawable d = arr.getDrawable(0);
        setSectionMark(d);
        arr.recycle();
    }

    public void setSectionMark(Drawable sectionMark) {
        this.sectionMark = sectionMark;
        invalidate();
    }

    public void setSectionList(List<Integer> sectionList) {
        this.sectionList = sectionList;
        invalidate();
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        // The marks are drawn before super, so the track and thumb paint over them.
        drawSectionMarks(canvas);
        super.onDraw(canvas);
    }

    private void drawSectionMarks(Canvas canvas) {
        if (sectionMark == null || sectionList == null || sectionList.isEmpty()) {
            return;
        }

        int max = getMax();
        if (max <= 0) {
            return;
        }
        int width = sectionMark.getIntrinsicWidth();
        int height = sectionMark.getIntrinsicHeight();
        // The bounds are centered on the origin. A negative intrinsic size falls back to
        // half-extent 1, giving a 2-pixel box.
        width = width >= 0 ? width / 2 : 1;
        height = height >= 0 ? height / 2 : 1;
        sectionMark.setBounds(-width, -height, width, height);

        int save = canvas.save();
        Drawable thumb = getThumb();
        int thumbW = thumb != null ? getThumb().getIntrinsicWidth() : 0;
        // Moves the origin to the start of the thumb's travel, at the vertical center.
        canvas.translate(getPaddingLeft() - getThumbOffset() + thumbW / 2,
                getHeight() / 2f);
        // This is the number of pixels per progress unit. Example: width 600, padding 20 on each
        // side, offset 0, thumb 40 and max 100 give 520/100 = 5.2 px.
        float itemW = (float) (getWidth() - getPaddingLeft() - getPaddingRight()
                + getThumbOffset() * 2 - thumbW) / max;
        int offset = 0;
        // Translations accumulate, so each section moves the canvas by its own length. For lengths
        // [30, 30, 40] with max 100, marks fall at 30 and 60, and the loop stops at 100 with no
        // end mark.
        for (Integer sec : sectionList) {
            offset += sec;
            if (offset >= max) {
                break;
            }
            canvas.translate(sec * itemW, 0);
            sectionMark.draw(canvas);
        }
        canvas.restoreToCount(save);
    }
}
