/*
 * Lets the user choose a sub-range of a video on a range seek bar with thumbnails, and passes
 * convert, preview and seek actions to a GifConvertListener. setVideoInfo applies a fixed limit of
 * 20000. If the video is longer than that, it also preselects 0 to 20000 and may show a tip.
 * Cursor moves from both the seek bar and its surrounding container recompute rangeChanged, which
 * records whether the selection differs from that default. Each range callback also restyles the
 * convert button by the length check. canConvert combines that flag with the same check.
 */
package com.briroro.recorder.main.videos.gifconvert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.GuideBubbleWindow;
import com.briroro.recorder.ScreenUtils;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBar;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBarContainer;

public class GifConvertView extends FrameLayout implements View.OnClickListener, RangeSeekBar.OnRangeChangeListener {
    private View infoBar;
    public GifConvertListener listener;
    private RangeSeekBar rangeSeekBar;

    private TextView  convertButton;
    private TextView  centerText;
    private TextView  previewButton;

    /**
     * Cleared by the first slide, so the precise-cut tip is offered at most once per view
     * instance.
     */
    private boolean firstSlide = true;
    /**
     * True once the selection differs from the default of 0 to getMaxConvertLength(); canConvert
     * requires it.
     */
    private boolean rangeChanged;
    private RangeSeekBarContainer seekBarContainer;
    private long               duration;
    /**
     * Limit for the default selection, set to 20000 by setVideoInfo and compared against duration
     * and cursor values in the same units.
     */
    private int                maxConvertLength;

    @Override
    public void onClick(View v) {
        // The convert button checks only the length limit here, so an over-long selection shows a
        // toast instead of reaching the listener; the preview button forwards whenever a listener
        // is set.
        switch (v.getId()) {
            case R.id.gif_convert_btn:
                if (isLengthValid()) {
                    if (listener != null) {
                        listener.onConvert();
                    }
                } else {
                    ToastUtils.showToast(R.string.fenix_gif_lenght_exceed);
                }
                break;
            case R.id.gif_convert_preview_btn:
                if (listener != null) {
                    listener.onPreview();
                }
                break;
        }
    }

    public GifConvertView(Context context) {
        this(context, (AttributeSet) null);
    }

    public GifConvertView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifConvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context context) {
        inflate(context, R.layout.fenix_gif_convert_view, this);
        seekBarContainer = findViewById(R.id.gif_range_seek_bar_container);
        // The container reports cursor moves apart from the seek bar's own callbacks, so the moved
        // side uses the reported value and the other side is read from the seek bar; e.g. with an
        // effective limit of 15000, left 0 and right 15000 gives false, and left 500 gives true.
        seekBarContainer.setRangeSeekBarContainerListener(new RangeSeekBarContainer.ContainerListener() {
            @Override
            public void onCursorMoved(boolean isLeft, int value) {
                if (isLeft) {
                    rangeChanged = value != 0 || rangeSeekBar.getRightCursorValue() != getMaxConvertLength();
                } else {
                    rangeChanged = rangeSeekBar.getLeftCursorValue() != 0 || value != getMaxConvertLength();
                }
            }

            @Override
            public void onCursorSelected(boolean isLeft) {
            }
        });
        rangeSeekBar = findViewById(R.id.gif_convert_range_seek_bar);
        rangeSeekBar.setMaskMode(1);
        rangeSeekBar.addRangeListener(this);
        // Every slide notification goes to onSlideOnce, which acts only on the first.
        rangeSeekBar.setInteraction(new RangeSeekBar.OnSlideListener() {
            @Override
            public void onSlideOnce() {
                GifConvertView.this.onSlideOnce();
            }
        });
        infoBar = findViewById(R.id.gif_convert_seekbar_infobar);
        centerText = findViewById(R.id.rangebar_container_centertext);
        previewButton = findViewById(R.id.gif_convert_preview_btn);
        previewButton.setOnClickListener(this);
        convertButton = findViewById(R.id.gif_convert_btn);
        convertButton.setOnClickListener(this);
    }

    public void setMax(int max) {
        rangeSeekBar.setMax(max);
    }

    private int getMax() {
        return rangeSeekBar.getMax();
    }

    public void setThumbnail(Bitmap bitmap) {
        rangeSeekBar.addThumbnail(bitmap);
    }

    public void clearThumbnails() {
        rangeSeekBar.clearThumbnails();
    }

    public void setVideoInfo(long duration) {
        this.duration = duration;
        // Stores only the duration and applies the fixed limit; the seek bar's max is set
        // separately through setMax.
        setMaxConvertLength(20000);
    }

    private void setMaxConvertLength(int maxConvertLength) {
        this.maxConvertLength = maxConvertLength;
        // A video no longer than the limit keeps the seek bar's existing range; a longer one, e.g.
        // 60000, gets a pending selection of 0 to 20000, a redraw request, and the tip if settings
        // enable it.
        if (this.duration > ((long) maxConvertLength)) {
            this.rangeSeekBar.setPendingRange(0, maxConvertLength);
            this.rangeSeekBar.postInvalidate();
            if (AppSettings.getInstance(getContext()).isGifLimitTipEnabled()) {
                showLengthLimitTip();
            }
        }
    }

    private int getMaxConvertLength() {
        // The effective default right edge: with a seek bar max of 15000 and a limit of 20000 this
        // returns 15000, so an untouched selection on a short video still counts as unchanged.
        return Math.min(this.maxConvertLength, getMax());
    }

    public Pair<Long, Long> getRange() {
        long leftValue  = this.rangeSeekBar.getLeftCursorValue();
        long rightValue = this.rangeSeekBar.getRightCursorValue();
        // Returns the raw cursor values as boxed longs, left first.
        return new Pair(Long.valueOf(leftValue), Long.valueOf(rightValue));
    }

    public void showLengthLimitTip() {
        Point         point = ScreenUtils.getViewLocation(rangeSeekBar);
        // Keeps the view's location from ScreenUtils but replaces x with the left cursor's x, so
        // the bubble points at the left edge of the selection.
        point.x = rangeSeekBar.getLeftCursorX();
        GuideBubbleWindow gif_limit_lenght = new GuideBubbleWindow(getContext());
        gif_limit_lenght.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder().text(getContext().getString(R.string.fenix_gif_limit_lenght)).gravity(80).offset(point).view(rangeSeekBar).build());
        gif_limit_lenght.show();
    }

    private void onSlideOnce() {
        if (this.firstSlide) {
            this.firstSlide = false;
            if (AppSettings.getInstance(getContext()).isPreciseCutTipEnabled()) {
                showPreciseCutTip();
            }
        }
    }

    private void showPreciseCutTip() {
        GuideBubbleWindow precise = new GuideBubbleWindow(getContext());
        precise.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder().text(getContext().getString(R.string.fenix_precise_cut_tip)).gravity(80).view(seekBarContainer.findViewById(R.id.rangebar_container_lefttext)).build());
        precise.show();
    }

    public boolean canConvert() {
        return isLengthValid() && this.rangeChanged;
    }

    public void setPreviewBtnEnabled(boolean enabled) {
        previewButton.setEnabled(enabled);
    }

    @Override
    public void onLeftChanged(RangeSeekBar seekBar, long leftValue, boolean fromUser) {
        if (fromUser) {
            if (listener != null) {
                listener.onSeek((int) leftValue);
            }
            // Only user drags notify the listener, with the value narrowed to int, and recompute
            // the flag; programmatic changes still restyle the button below.
            this.rangeChanged = rangeSeekBar.getLeftCursorValue() != 0 || rangeSeekBar.getRightCursorValue() != ((long) getMaxConvertLength());
        }
        updateConvertButton();
    }

    @Override
    public void onRightChanged(RangeSeekBar seekBar, long rightValue, boolean fromUser) {
        if (fromUser) {
            if (listener != null) {
                listener.onSeek((int) rightValue);
            }
            this.rangeChanged = rangeSeekBar.getLeftCursorValue() != 0 || rangeSeekBar.getRightCursorValue() != ((long) getMaxConvertLength());
        }
        updateConvertButton();
    }

    private boolean isLengthValid() {
        // Each cursor value is divided by 100 with integer truncation before subtracting, so the
        // check works in steps of 100: left 0 and right 20099 gives 200 - 0 = 200 and passes,
        // while right 20100 gives 201 and fails.
        return (this.rangeSeekBar.getRightCursorValue() / 100) - (this.rangeSeekBar.getLeftCursorValue() / 100) <= 200;
    }

    private void updateConvertButton() {
        // A valid selection gets the normal button style and one center text color, an invalid one
        // the disabled style and another color; only appearance changes here, so onClick checks
        // the length again.
        if (isLengthValid()) {
            convertButton.setBackgroundResource(R.drawable.fenix_common_ok_btn_selector_reverse);
            convertButton.setTextColor(getResources().getColorStateList(R.color.fenix_common_ok_btn_text_color_reverse));
            centerText.setTextColor(-14951032);
            return;
        }
        convertButton.setBackgroundResource(R.drawable.fenix_common_ok_btn_disable);
        convertButton.setTextColor(getResources().getColor(R.color.fenix_disable_text_color));
        centerText.setTextColor(-1168857);
    }

    public void setGifConvertOperation(GifConvertListener l) {
        // Passing null stops all listener callbacks, since every call site checks for null.
        this.listener = l;
    }

    /**
     * onSeek receives the value of whichever cursor the user moved, narrowed from long to int.
     */
    public interface GifConvertListener {
        void onConvert();

        void onSeek(int position);

        void onPreview();
    }
}
