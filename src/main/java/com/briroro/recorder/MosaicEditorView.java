/*
 * A panel for editing a mosaic effect: a two-tab toolbar switches between a duration panel with
 * start and end time pickers and a texture panel with three shape icons. Picker changes are sent
 * to the MosaicEditorListener and refresh the duration label. A texture icon click leaves just
 * that icon selected and reports its FocusShape. setEditData seeds both pickers with the allowed
 * range and rounded times, and setTextureType changes the selection without telling the listener.
 * setCallback must be called before close, confirm or texture clicks, which call the listener with
 * no null check.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixTabLayout;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker.TimePickerView;

public class MosaicEditorView extends ConstraintLayout implements View.OnClickListener {
    private View closeIcon;
    private View confirmIcon;
    private FenixTabLayout tabLayout;

    private ConstraintLayout textureContainer;
    private ViewGroup durationContainer;
    private TimePickerView startTimePicker;
    private TimePickerView endTimePicker;
    private TextView durationText;

    private ImageView blurIcon;
    private ImageView squareIcon;
    private ImageView hexagonIcon;
    /**
     * Kept for inflate in initViews, which the constructor calls.
     */
    private Context context;

    private MosaicEditorListener listener;
    public MosaicEditorView(Context context) {
        this(context, null);
    }

    public MosaicEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MosaicEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflates into this view, so every findViewById below searches the inflated layout.
        inflate(context, R.layout.fenix_video_edit_mosaic_editor_view, this);
        closeIcon = findViewById(R.id.fenix_mosaic_editor_tool_bar_close_icon);
        confirmIcon = findViewById(R.id.fenix_mosaic_editor_tool_bar_confirm_icon);
        tabLayout = findViewById(R.id.fenix_mosaic_editor_tool_bar_tab_layout);

        textureContainer = findViewById(R.id.fenix_mosaic_editor_mosaic_texture);
        durationContainer = findViewById(R.id.fenix_mosaic_editor_duration);
        startTimePicker = findViewById(R.id.mosaic_editor_start_time_picker);
        endTimePicker = findViewById(R.id.mosaic_editor_end_time_picker);
        durationText = findViewById(R.id.mosaic_editor_duration);

        blurIcon = findViewById(R.id.mosaic_edit_texture_blur);
        squareIcon = findViewById(R.id.mosaic_edit_texture_square);
        hexagonIcon = findViewById(R.id.mosaic_edit_texture_hexagon);


        closeIcon.setOnClickListener(this);
        confirmIcon.setOnClickListener(this);

        blurIcon.setOnClickListener(this);
        squareIcon.setOnClickListener(this);
        hexagonIcon.setOnClickListener(this);

        // Tab 0 is duration and tab 1 is texture, matching the position check in onTabSelected.
        int size = 2;
        for (int i = 0; i < size; i++) {
            BaseTabLayout.TabItem item = tabLayout.newTab();
            if (i == 0) {
                item.setText(R.string.fenix_common_duration);
            } else {
                item.setText(R.string.fenix_common_texture);
            }
            tabLayout.addTab(item);
        }

        tabLayout.addOnTabSelectedListener(new BaseTabLayout.TabSelectedListener() {
            @Override
            public void onTabSelected(BaseTabLayout.TabItem item) {
                if (item.getPosition() == 0) {
                    showDurationView();
                } else {
                    showTextureView();
                }
            }

            @Override
            public void onTabUnselected(BaseTabLayout.TabItem item) {

            }

            @Override
            public void onTabReselected(BaseTabLayout.TabItem item) {

            }
        });

        // Each picker notifies the listener first, then both refresh the duration label.
        startTimePicker.setOnTimeChangedListener(this::notifyStartTimeChanged);
        endTimePicker.setOnTimeChangedListener(this::notifyEndTimeChanged);

    }

    private void notifyStartTimeChanged() {
        if(listener != null) {
            listener.onStartTimeChanged(startTimePicker.getTime());
        }
        updateDurationText();
    }

    private void notifyEndTimeChanged() {
        if(listener != null){
            listener.onEndTimeChanged(endTimePicker.getTime());
        }
        updateDurationText();
    }

    /**
     * Example: 2500 ms gives 25.0 after dividing by 100, then "2.5s" after dividing by 10. Red
     * marks a zero or negative length, where the end is not after the start.
     */
    private void updateDurationText() {
        long duration = getEditorDurationMs();
        float seconds =  duration  * 1.0f/100;
        durationText.setText(seconds/10.0f+"s");
        if(duration <= 0) {
            durationText.setTextColor(Color.RED);
        } else {
            durationText.setTextColor(Color.BLACK);
        }
    }

    private long getEditorDurationMs() {
        // Can be negative, since the two pickers are not tied to each other.
        return endTimePicker.getTime() - startTimePicker.getTime();
    }

    @Override
    public void onClick(View v) {
        // Matches by reference against the bound views.
        if(v == closeIcon) {
            onCloseClick();
        } else if(v== confirmIcon) {
            onConfirmClick();
        } else if(v == blurIcon) {
            onTextureClick(v);
        } else if(v == squareIcon) {
            onTextureClick(v);
        } else if(v == hexagonIcon) {
            onTextureClick(v);
        }
    }

    private void onCloseClick() {
        listener.onCloseClicked();
    }

    private void onConfirmClick() {
        listener.onConfirmClicked();
    }

    private void onTextureClick(View v) {
        FocusShape textureType = null;
        // onClick sends only the three icons here, so the default case is a fallback.
        switch (v.getId()) {

            case R.id.mosaic_edit_texture_blur:
                selectBlurTexture();
                textureType = FocusShape.BLUR;
                break;
            case R.id.mosaic_edit_texture_hexagon:
                selectHexagonTexture();
                textureType = FocusShape.HEXAGON;
                break;
            case R.id.mosaic_edit_texture_square:
                selectRectTexture();
                textureType = FocusShape.RECT;
                break;
            default:
                textureType = FocusShape.BLUR;
                break;
        }
        listener.onTextureChanged(textureType);
    }


    private void selectBlurTexture() {
        // Already selected means the other icons are already cleared.
        if(blurIcon.isSelected()) {
            return;
        }
        squareIcon.setSelected(false);
        blurIcon.setSelected(true);
        hexagonIcon.setSelected(false);
    }

    private void selectRectTexture() {
        if(squareIcon.isSelected()) {
            return;
        }
        squareIcon.setSelected(true);
        blurIcon.setSelected(false);
        hexagonIcon.setSelected(false);
    }

    private void selectHexagonTexture() {
        if(hexagonIcon.isSelected()) {
            return;
        }
        squareIcon.setSelected(false);
        blurIcon.setSelected(false);
        hexagonIcon.setSelected(true);
    }


    public void setTextureType(FocusShape type) {
        // A null type leaves the current selection as it is.
        if(type == null) {
            return ;
        }

        switch (type) {
            case BLUR:
                selectBlurTexture();
                break;
            case RECT:
                selectRectTexture();
                break;
            case HEXAGON:
                selectHexagonTexture();
                break;
            default:
                selectBlurTexture();
                break;
        }
    }

    public long getStartTime() {
        return startTimePicker.getTime();
    }

    public long getEndTime() {
        return endTimePicker.getTime();
    }

    private void showTextureView() {
        textureContainer.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the hidden panel's layout space, so the toolbar area does not resize
        // when tabs switch.
        durationContainer.setVisibility(View.INVISIBLE);
    }

    private void showDurationView() {
        textureContainer.setVisibility(View.INVISIBLE);
        durationContainer.setVisibility(View.VISIBLE);
    }

    public void setCallback(MosaicEditorListener listener) {
        this.listener = listener;
    }

    public void setEditData(TimeRange data, Pair<Long, Long> rang) {
        // Round both times down to whole 100 ms steps
        long startTime = data.getStartTime() / 100 * 100;
        // Example: 12345 becomes 12300.
        long endTime = data.getEndTime() / 100 * 100;
        // rang.first and rang.second bound both pickers; each starts at its rounded time.
        startTimePicker.setTimeRange(rang.first, rang.second, startTime);
        endTimePicker.setTimeRange(rang.first, rang.second, endTime);
        updateDurationText();
    }

    /**
     * Callbacks for toolbar buttons, texture choice and each picker change; times are in
     * milliseconds as the pickers report them.
     */
    public interface MosaicEditorListener {
        void onCloseClicked();
        void onConfirmClicked();
        void onTextureChanged(FocusShape type);
        void onStartTimeChanged(long startTime);
        void onEndTimeChanged(long endTime);
    }

}
