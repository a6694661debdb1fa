/*
 * Lets the user pick the canvas aspect of a merge project from four buttons: three fixed ratios
 * and one that follows the bound clip. bind must run before any click, because each click handler
 * reads canvasInfo and timeSource without null checks. bind stores the player, keeps the project's
 * selection as the live canvasInfo, snapshots a copy of it for hasCanvasChanged, and highlights
 * the button matching the stored canvas type. A click writes the new choice into canvasInfo, moves
 * the highlight so exactly one listed button is selected, and asks the player to re-seek its
 * renderers for the clip.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.canvasandbackground.canvas.toolview.CanvasRatioSelectableButton;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CanvasRatioToolView extends ConstraintLayout implements View.OnClickListener {
    private Context context;
    private CanvasRatioSelectableButton currentRatioButton;
    private CanvasRatioSelectableButton ratio1x1Button;
    private CanvasRatioSelectableButton ratio9x16Button;
    private CanvasRatioSelectableButton ratio16x9Button;
    /**
     * Copy taken at bind and never written afterwards; hasCanvasChanged compares the live
     * canvasInfo against it.
     */
    private CanvasSelection originalCanvasInfo;
    /**
     * The object returned by the project's getSelection at bind; every ratio click writes into it.
     */
    private CanvasSelection canvasInfo;
    private MergeMediaPlayer player;
    /**
     * Holds the four buttons in the order current, 1:1, 16:9, 9:16; selectButton walks it to keep
     * a single highlight.
     */
    private List<CanvasRatioSelectableButton> ratioButtons;
    private MergeCanvasBackgroundView containerView;
    private Timeline mergeProject;
    private MediaClip timeSource;

    public CanvasRatioToolView(Context context) {
        this(context, null);
    }

    public CanvasRatioToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here with null attributes and style 0, so every path
     * runs initView and the child buttons exist as soon as the view is built.
     */
    public CanvasRatioToolView(Context context, AttributeSet attrs, int defStyleAtt) {
        super(context, attrs, defStyleAtt);

        this.context = context;

        initView();
    }

    private void initView() {
        // Inflating with this as root attaches the layout's children to this view; findViews must
        // follow, since findViewById only sees children that are already inflated.
        View.inflate(this.context, R.layout.fenix_merge_canvas_tool_layout, this);
        this.findViews();
    }

    public void setContainerView(MergeCanvasBackgroundView containerView) {
        this.containerView = containerView;
    }

    private void findViews() {
        this.currentRatioButton = ((CanvasRatioSelectableButton) findViewById(R.id.fenix_canvas_ratio_current_ratio_btn));
        this.ratio1x1Button = ((CanvasRatioSelectableButton) findViewById(R.id.fenix_canvas_ratio_1_1_btn));
        this.ratio16x9Button = ((CanvasRatioSelectableButton) findViewById(R.id.fenix_canvas_ratio_16_9_btn));
        this.ratio9x16Button = ((CanvasRatioSelectableButton) findViewById(R.id.fenix_canvas_ratio_9_16_btn));

        this.currentRatioButton.setOnClickListener(this);
        this.ratio1x1Button.setOnClickListener(this);
        this.ratio16x9Button.setOnClickListener(this);
        this.ratio9x16Button.setOnClickListener(this);

        this.ratioButtons = new ArrayList<>();
        this.ratioButtons.add(this.currentRatioButton);
        this.ratioButtons.add(this.ratio1x1Button);
        this.ratioButtons.add(this.ratio16x9Button);
        this.ratioButtons.add(this.ratio9x16Button);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids outside the four buttons are ignored.
        switch (v.getId()) {
            case R.id.fenix_canvas_ratio_16_9_btn:
                this.applyRatio16x9();
                return;
            case R.id.fenix_canvas_ratio_1_1_btn:
                this.applyRatio1x1();
                return;
            case R.id.fenix_canvas_ratio_9_16_btn:
                this.applyRatio9x16();
                return;
            case R.id.fenix_canvas_ratio_current_ratio_btn:
                this.applyCurrentRatio();
                return;
            default:
                return;
        }
    }

    private void applyCurrentRatio() {
        // Unlike the fixed ratios, this passes the bound clip to setBackground instead of setting
        // a canvas type.
        this.canvasInfo.setBackground(this.timeSource);
        this.selectButton(this.currentRatioButton);
        this.refreshPlayer();
    }

    // Fixed canvas types: -11 is 1:1, -169 is 16:9, -916 is 9:16.
    private void applyRatio1x1() {
        this.canvasInfo.setCanvasType(-11L);
        this.selectButton(this.ratio1x1Button);
        this.refreshPlayer();
    }

    private void applyRatio16x9() {
        this.canvasInfo.setCanvasType(-169L);
        this.selectButton(this.ratio16x9Button);
        this.refreshPlayer();
    }

    private void applyRatio9x16() {
        this.canvasInfo.setCanvasType(-916L);
        this.selectButton(this.ratio9x16Button);
        this.refreshPlayer();
    }

    private void syncSelectedRatio() {
        // Fixed types are checked first and the clip id is the last match tried; a stored type of
        // -169, for example, highlights the 16:9 button. A value that matches none leaves every
        // button's state as it was.
        long selectedRatio = this.canvasInfo.getCanvasType();
        if (selectedRatio == -11L) {
            this.selectButton(this.ratio1x1Button);
        } else if (selectedRatio == -916L) {
            this.selectButton(this.ratio9x16Button);
        } else if (selectedRatio == -169L) {
            this.selectButton(this.ratio16x9Button);
        } else if (selectedRatio == this.timeSource.getClipId()) {
            this.selectButton(this.currentRatioButton);
        }
    }

    private void selectButton(CanvasRatioSelectableButton button) {
        // A null button, or a missing or empty list, changes nothing. Buttons are compared by
        // identity, so a button not in the list deselects all of them.
        if (button != null && this.ratioButtons != null && !this.ratioButtons.isEmpty()) {
            Iterator<CanvasRatioSelectableButton> iterator = this.ratioButtons.iterator();

            while (iterator.hasNext()) {
                CanvasRatioSelectableButton eachButton = iterator.next();
                if (eachButton != null) {
                    if (eachButton == button) {
                        eachButton.select();
                    } else {
                        eachButton.deselect();
                    }
                }
            }

        }
    }

    private void refreshPlayer() {
        if (this.player != null) {
            // Both renderers are re-seeked on the bound clip's id so the player redraws with the
            // new canvas; with no player bound nothing is refreshed.
            this.player.seekRenderer(this.timeSource.getClipId(), "DisplayAreaRender");
            this.player.seekRenderer(this.timeSource.getClipId(), "Frame");
        }
    }

    public boolean hasCanvasChanged() {
        // True once canvasInfo no longer equals the copy made at bind, as judged by
        // ListUtils.isEqual.
        return !ListUtils.isEqual(this.canvasInfo, this.originalCanvasInfo);
    }

    public void bind(MergeMediaPlayer player, Timeline mergeProject, MediaClip clip) {
        this.player = player;
        this.mergeProject = mergeProject;
        // canvasInfo keeps the object getSelection returns, while originalCanvasInfo is a copy()
        // taken before any edit, so later clicks show up as a difference.
        this.canvasInfo = mergeProject.getSelection();
        this.originalCanvasInfo = mergeProject.getSelection().copy();
        this.timeSource = clip;
        // Runs last because it needs both canvasInfo and timeSource set.
        this.syncSelectedRatio();
    }

    public CanvasSelection getCanvasInfo() {
        return this.canvasInfo;
    }
}
