/*
 * Caption editing panel that inflates its layout once, wires five tool-bar icons to one click
 * handler and two time pickers to change handlers, and reports each user action through a
 * CaptionEditorCallback. The tool bar has three states: keyboard, where both edit panels are
 * hidden; the color/typeface panel; and the duration panel. updateToolIcons keeps the icon images
 * in step with the active state. setEditorData loads the start and end pickers, and every picker
 * change is forwarded to the callback and then shown as a duration label. setCallback must be
 * called before the user can tap the icons.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker.TimePickerView;

/**
 * 字幕编辑View
 */

public class CaptionEditorView extends ConstraintLayout implements View.OnClickListener {

    /**
     * Receives the editor's events; the two time methods get the value straight from the matching
     * picker's getTime.
     */
    public interface CaptionEditorCallback {
        void onToolChanged();
        void onClose();
        void onConfirm();
        void onStartTimeChanged(long startTimeMs);
        void onEndTimeChanged(long endTimeMs);
        void onColorPanelOpened();
        void onKeyboardSelected();
    }


    private View closeIcon;
    private ImageView keyboardIcon;
    private ImageView colorTypefaceIcon;
    private ImageView durationIcon;
    private View confirmIcon;

    private FrameLayout colorTypefaceContainer;
    private ViewGroup durationContainer;
    private ConstraintLayout container;
    private ConstraintLayout toolBar;

    private TimePickerView startTimePicker;
    private TimePickerView endTimePicker;
    private TextView durationText;

    private EditText subtitleEditText;

    /**
     * Kept only so initViews can inflate the layout after the super constructor has run.
     */
    private Context context;

    private CaptionEditorCallback callback;


    public CaptionEditorView(Context context) {
        this(context, null);
    }

    public CaptionEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors delegate here, so every instance inflates and wires its children
     * exactly once.
     */
    public CaptionEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflates with this view as the parent, so the findViewById calls below resolve inside
        // it. Every later method assumes these fields are set.
        View.inflate(context, R.layout.fenix_video_edit_caption_editor_view, this);
        closeIcon = findViewById(R.id.fenix_caption_editor_tool_bar_close_icon);
        keyboardIcon = findViewById(R.id.fenix_caption_editor_tool_bar_keyboard_icon);
        colorTypefaceIcon = findViewById(R.id.fenix_caption_editor_tool_bar_color_typeface_icon);
        durationIcon = findViewById(R.id.fenix_caption_editor_tool_bar_color_duration_icon);
        confirmIcon = findViewById(R.id.fenix_caption_editor_tool_bar_color_confirm_icon);
        colorTypefaceContainer = findViewById(R.id.fenix_caption_editor_color_typeface);
        durationContainer = findViewById(R.id.fenix_caption_editor_duration);

        startTimePicker = findViewById(R.id.caption_editor_start_time_picker);
        endTimePicker = findViewById(R.id.caption_editor_end_time_picker);
        durationText = findViewById(R.id.caption_editor_duration);

        toolBar = findViewById(R.id.fenix_caption_editor_tool_bar);
        container = findViewById(R.id.fenix_caption_editor_container);

        subtitleEditText = findViewById(R.id.fenix_caption_editor_et);

        closeIcon.setOnClickListener(this);
        keyboardIcon.setOnClickListener(this);
        colorTypefaceIcon.setOnClickListener(this);
        durationIcon.setOnClickListener(this);
        confirmIcon.setOnClickListener(this);

        // Each picker reports through its own lambda, so start and end changes reach separate
        // callback methods.
        startTimePicker.setOnTimeChangedListener(() -> onStartTimeChanged());
        endTimePicker.setOnTimeChangedListener(()-> onEndTimeChanged());
    }

    /**
     * The callback may be null here. The label is refreshed either way.
     */
    private void onStartTimeChanged() {
        if (callback != null) {
            callback.onStartTimeChanged(startTimePicker.getTime());
        }

        updateDurationText();
    }

    private void onEndTimeChanged() {
        if (callback != null) {
            callback.onEndTimeChanged(endTimePicker.getTime());
        }

        updateDurationText();

    }

    public EditText getSubtitleEditText() {
        return this.subtitleEditText;
    }

    /**
     * Converts end minus start into seconds with one decimal and paints it red when the range is
     * empty or reversed.
     */
    private void updateDurationText() {
        long duration = getEditorDurationMs();
        // Integer division drops the last two digits before the float step. For example, 2350
        // becomes 23 and then 2.3, shown as "2.3s"; -150 becomes -1 and then -0.1.
        float durationS = (duration/100 * 1.0f/ 10);
        durationText.setText(durationS + "s");

        // Zero counts as invalid, so equal start and end times are red.
        if (duration <= 0) {
            durationText.setTextColor(Color.RED);
        } else {
            durationText.setTextColor(Color.BLACK);
        }
    }

    private  long getEditorDurationMs() {
        return endTimePicker.getTime() - startTimePicker.getTime();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view identity against the stored icon fields. Clicks from any other view
        // do nothing.
        if (v == closeIcon) {
            onCloseClicked();
        } else if (v == confirmIcon) {
            onConfirmClicked();
        } else if (v == keyboardIcon) {
            onKeyboardSelected();
        } else if (v == colorTypefaceIcon) {
            showColorPanel();
        } else if (v == durationIcon) {
            showDurationPanel();
        }
    }

    /**
     * Returns to the keyboard state and lets the host bring up text input. Unlike the picker
     * handlers, the tool actions call the callback without a null check.
     */
    private void onKeyboardSelected() {

        hideEditPanels();

        callback.onKeyboardSelected();

    }

    /**
     * GONE frees the panels' layout space, unlike the INVISIBLE used when switching between the
     * two panels.
     */
    private void hideEditPanels() {
        updateToolIcons(true, false, false);
        colorTypefaceContainer.setVisibility(GONE);
        durationContainer.setVisibility(GONE);
    }

    private void onCloseClicked() {
        callback.onClose();
    }

    private void onConfirmClicked() {
        callback.onConfirm();
    }

    public FrameLayout getColorTypefaceContainer() {
        return colorTypefaceContainer;
    }

    public long getStartTime() {
        return startTimePicker.getTime();
    }

    public long getEndTime() {
        return endTimePicker.getTime();
    }

    /**
     * Order matters: icons are switched first, bottom padding is reset to 0 so the panel is not
     * collapsed, and the host hears onToolChanged before onColorPanelOpened. Only then does the
     * panel become visible. The duration panel is set INVISIBLE, so it keeps its space.
     */
    private void showColorPanel() {
        updateToolIcons(false, true, false);
        setEditToolPaddingBottom(0);

        callback.onToolChanged();

        callback.onColorPanelOpened();

        colorTypefaceContainer.setVisibility(VISIBLE);
        durationContainer.setVisibility(INVISIBLE);

        CaptionEditTracker.logEditorShow("color");

    }

    /**
     * Same sequence as showColorPanel, without an extra panel-opened callback, and logged as
     * "timeadjust".
     */
    private void showDurationPanel() {
        updateToolIcons(false, false, true);
        setEditToolPaddingBottom(0);

        callback.onToolChanged();

        colorTypefaceContainer.setVisibility(INVISIBLE);
        durationContainer.setVisibility(VISIBLE);

        CaptionEditTracker.logEditorShow("timeadjust");
    }

    /**
     * The left, top and right padding are copied from the container, not the tool bar. Any
     * positive bottom value also drops back to the keyboard state. Passing 0, as both show methods
     * do, leaves the panels alone.
     */
    public void setEditToolPaddingBottom(int paddingBottom) {
        if (toolBar != null) {
            toolBar.setPadding(container.getPaddingLeft(), container.getPaddingTop(), container.getPaddingRight(), paddingBottom);
        }

        if (paddingBottom > 0) {
            hideEditPanels();
        }
    }

    public void clearSubtitleFocus() {
        if (subtitleEditText != null) {
            subtitleEditText.clearFocus();
        }
    }

    public void requestSubtitleFocus() {
        if (subtitleEditText != null) {
            subtitleEditText.requestFocus();
        }
    }

    /**
     * Each caller passes exactly one true flag, so only one icon shows its selected drawable at a
     * time.
     */
    private void updateToolIcons(boolean isKeyboardSelected, boolean isColorSelected, boolean isDurationSelected) {

        keyboardIcon.setImageResource(isKeyboardSelected ? R.drawable.fenix_caption_editor_key_board_selected : R.drawable.fenix_caption_editor_key_board_unselected );
        colorTypefaceIcon.setImageResource(isColorSelected ? R.drawable.fenix_caption_editor_color_tab_selected : R.drawable.fenix_caption_editor_color_tab_unselected);
        durationIcon.setImageResource(isDurationSelected ? R.drawable.fenix_caption_editor_duration_selected : R.drawable.fenix_caption_editor_duration_unselected);
    }

    /**
     * Each attach starts in the keyboard state with both panels hidden.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        hideEditPanels();
    }

    public void setCallback(CaptionEditorCallback callback) {
        this.callback = callback;
    }

    /**
     * Start and end are truncated to whole 100 ms steps before reaching the pickers. For example,
     * 12345 becomes 12300. Both pickers share the same bounds from timelineRange.first and
     * timelineRange.second, and the label is refreshed directly afterwards.
     */
    public void setEditorData(TimeRange timeRange, Pair<Long, Long> timelineRange) {

        long start = timeRange.getStartTime() / 100 * 100;
        long end = timeRange.getEndTime() / 100 * 100;

        startTimePicker.setTimeRange(timelineRange.first, timelineRange.second, start);
        endTimePicker.setTimeRange(timelineRange.first, timelineRange.second, end);

        updateDurationText();

    }
}
