/*
 * Drives the crop editing panel: ratio buttons, close and confirm controls, and a separate
 * CropImageView that must be supplied through setCropImageView before bindClip. bindClip works on
 * copies: originalClip keeps the starting state and currentClip is edited. cropInfo points at
 * currentClip.transform, so every crop window change lands in that clip directly. On leaving, the
 * two transforms are compared; unchanged edits just hide and cancel. A changed crop passes a
 * premium check on confirm, or brings up a save-or-discard prompt on close. stop writes
 * currentClip back into the copied timeline and hands that timeline to the preview launcher.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.picture.crop.CropImageView;
import com.briroro.recorder.main.videos.merge.functions.canvasandbackground.canvas.toolview.CanvasRatioSelectableButton;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CropToolView extends ConstraintLayout
        implements View.OnClickListener, PreviewContract,
        CropImageView.CropImageListener {
    private Context context;
    private CropImageView cropImageView;
    private MergePreviewLauncher mediaEditor;

    /**
     * An unedited copy that always has a transform; it is the baseline for hasCropChanged.
     */
    private MediaClip originalClip;
    private MediaClip currentClip;
    private Timeline timeline;
    /**
     * The same object as currentClip.transform once bindClip has run; syncCropRect mutates it, so
     * hasCropChanged sees the edits.
     */
    private CropInfo cropInfo;
    private int rotationDegrees;
    /**
     * Holds all six ratio buttons so highlightRatioButton can select one and deselect the rest.
     */
    private List<CanvasRatioSelectableButton> ratioButtons;
    private CanvasRatioSelectableButton freeRatioButton;
    private CanvasRatioSelectableButton ratio11Button;
    private CanvasRatioSelectableButton ratio43Button;
    private CanvasRatioSelectableButton ratio34Button;
    private CanvasRatioSelectableButton ratio169Button;
    private CanvasRatioSelectableButton ratio916Button;
    private CropToolCallback callback;

    public CropToolView(Context context) {
        this(context, null);
    }

    public CropToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflate(context, R.layout.fenix_merge_crop_tool_layout, this);
        ImageView closeIcon = findViewById(R.id.merge_crop_close);
        closeIcon.setOnClickListener(this);
        ImageView confirmIcon = findViewById(R.id.merge_crop_confirm);
        confirmIcon.setOnClickListener(this);
        bindRatioButtons();
    }

    private void bindRatioButtons() {
        freeRatioButton = findViewById(R.id.fenix_crop_ratio_free_btn);
        ratio11Button = findViewById(R.id.fenix_crop_ratio_1_1_btn);
        ratio43Button = findViewById(R.id.fenix_crop_ratio_4_3_btn);
        ratio34Button = findViewById(R.id.fenix_crop_ratio_3_4_btn);
        ratio169Button = findViewById(R.id.fenix_crop_ratio_16_9_btn);
        ratio916Button = findViewById(R.id.fenix_crop_ratio_9_16_btn);

        freeRatioButton.setOnClickListener(this);
        ratio11Button.setOnClickListener(this);
        ratio43Button.setOnClickListener(this);
        ratio34Button.setOnClickListener(this);
        ratio169Button.setOnClickListener(this);
        ratio916Button.setOnClickListener(this);

        ratioButtons = new ArrayList<>();
        ratioButtons.add(freeRatioButton);
        ratioButtons.add(ratio11Button);
        ratioButtons.add(ratio43Button);
        ratioButtons.add(ratio34Button);
        ratioButtons.add(ratio169Button);
        ratioButtons.add(ratio916Button);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fenix_crop_ratio_free_btn:
                selectFreeRatio();
                break;
            case R.id.fenix_crop_ratio_1_1_btn:
                select11Ratio();
                break;
            case R.id.fenix_crop_ratio_4_3_btn:
                select43Ratio();
                break;
            case R.id.fenix_crop_ratio_3_4_btn:
                select34Ratio();
                break;
            case R.id.fenix_crop_ratio_16_9_btn:
                select169Ratio();
                break;
            case R.id.fenix_crop_ratio_9_16_btn:
                select916Ratio();
                break;
            case R.id.merge_crop_confirm:
                // The confirm event is reported before confirmCrop, so it is logged even when the
                // premium check stops the confirm.
                MergeEventReporter.reportCropConfirmClick(getRatioStrFromInfo());
                confirmCrop();
                break;
            case R.id.merge_crop_close:
                onCloseClicked();
                break;
            default:
        }
    }

    /**
     * Ratio codes are 1 free, 2 for 1:1, 3 for 4:3, 4 for 3:4, 5 for 16:9 and 6 for 9:16;
     * restoreCropState and getRatioStrFromInfo read the same codes. Free passes -1 for both parts
     * and turns aspect locking off.
     */
    private void selectFreeRatio() {
        cropInfo.ratioType = 1;
        highlightRatioButton(freeRatioButton);
        applyCropRatio(-1.0f, -1.0f, false);
        MergeEventReporter.reportCropProportionClick("free");
    }

    private void select11Ratio() {
        cropInfo.ratioType = 2;
        highlightRatioButton(ratio11Button);
        applyCropRatio(1f, 1f, true);
        MergeEventReporter.reportCropProportionClick("1_1");
    }

    private void select43Ratio() {
        cropInfo.ratioType = 3;
        highlightRatioButton(ratio43Button);
        applyCropRatio(4, 3, true);
        MergeEventReporter.reportCropProportionClick("4_3");
    }

    private void select34Ratio() {
        cropInfo.ratioType = 4;
        highlightRatioButton(ratio34Button);
        applyCropRatio(3, 4, true);
        MergeEventReporter.reportCropProportionClick("3_4");
    }

    private void select169Ratio() {
        cropInfo.ratioType = 5;
        highlightRatioButton(ratio169Button);
        applyCropRatio(16, 9, true);
        MergeEventReporter.reportCropProportionClick("16_9");
    }

    private void select916Ratio() {
        cropInfo.ratioType = 6;
        highlightRatioButton(ratio916Button);
        applyCropRatio(9, 16, true);
        MergeEventReporter.reportCropProportionClick("9_16");
    }

    /**
     * The window is refreshed before its rect is read, so cropInfo receives the rect that matches
     * the new ratio.
     */
    private void applyCropRatio(float ratioX, float ratioY, boolean aspectRatio) {
        cropImageView.setAspectRatio(ratioX, ratioY);
        cropImageView.setMaintainAspectRatio(aspectRatio);
        cropImageView.refreshCropWindow();
        syncCropRect(cropImageView.getCropRatioRect());
    }

    private void highlightRatioButton(CanvasRatioSelectableButton ratioButton) {
        if (ratioButton == null || ratioButtons == null || ratioButtons.isEmpty()) {
            return;
        }
        for (CanvasRatioSelectableButton btn : ratioButtons) {
            if (btn == null) {
                continue;
            }
            // Buttons are matched by identity, so only the passed button ends up selected.
            if (btn == ratioButton) {
                btn.select();
            } else {
                btn.deselect();
            }
        }
    }

    /**
     * Only a changed crop goes through PremiumGate, with completeConfirm run from its callback; an
     * unchanged crop closes through hideAndCancel.
     */
    private void confirmCrop() {
        if (hasCropChanged()) {
            PremiumGate.runIfPremium(context, () -> {
                completeConfirm();
            }, "crop");
        } else {
            hideAndCancel();
        }
    }

    /**
     * The callback receives currentClip itself; afterwards hideAndCancel hides the view again and
     * calls onCancel.
     */
    private void completeConfirm() {
        cropImageView.setVisibility(GONE);
        if (callback != null) {
            callback.onConfirm(currentClip);
        }
        hideAndCancel();
    }

    @Override
    public void destroyView() {
        // Confirms directly, without the change check or the premium gate that the confirm button
        // uses.
        completeConfirm();
    }

    @Override
    public void prepare() {
        // Only reports the current ratio label; no crop state changes here.
        MergeEventReporter.reportCropConfirmClick(getRatioStrFromInfo());
    }

    private String getRatioStrFromInfo() {
        // Codes outside 1 to 6, such as the 0 that CropInfo.copyFrom sets for a null rect, are
        // reported as free.
        switch (cropInfo.ratioType) {
            case 1:
                return "free";
            case 2:
                return "1_1";
            case 3:
                return "4_3";
            case 4:
                return "3_4";
            case 5:
                return "16_9";
            case 6:
                return "9_16";
            default:
                return "free";
        }
    }

    private void onCloseClicked() {
        if (hasCropChanged()) {
            showDiscardDialog();
        } else {
            hideAndCancel();
        }
    }

    private boolean hasCropChanged() {
        // Edits reach currentClip.transform through cropInfo, while originalClip holds the
        // starting copy, so any rect or ratio edit can make the two differ.
        return !ListUtils.isEqual(originalClip.transform, currentClip.transform);
    }

    private void hideAndCancel() {
        cropImageView.setVisibility(GONE);
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void showDiscardDialog() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);
        LayoutInflater inf = LayoutInflater.from(context);
        View view = inf.inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView icon = view.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.fenix_share_guide_dialog_img);
        View titleView = view.findViewById(R.id.emoji_title);
        titleView.setVisibility(GONE);
        TextView message = view.findViewById(R.id.emoji_message);
        message.setText(R.string.fenix_cut_save_query);
        dialog.setView(view);
        // Save runs confirmCrop again, so a changed crop still faces the premium check.
        dialog.setPositiveButton(R.string.fenix_common_save, (DialogInterface di, int which) -> {
            onSaveDialogConfirm(di, which);
        });
        dialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, (DialogInterface di, int which) -> {
            onDiscardDialogConfirm(di, which);
        });
        // Touching outside dismisses the dialog without either choice and leaves the panel open.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        MergeEventReporter.reportMergeBackDialogShow("function_crop");
    }

    private void onSaveDialogConfirm(DialogInterface di, int which) {
        di.dismiss();
        confirmCrop();
        MergeEventReporter.reportMergeBackDialogConfirmClick("function_crop");
        MergeEventReporter.reportCropConfirmClick(getRatioStrFromInfo());
    }

    private void onDiscardDialogConfirm(DialogInterface di, int which) {
        di.dismiss();
        hideAndCancel();
    }

    /**
     * Rebuilds the UI from cropInfo: the stored code picks a button and its ratio, and unknown
     * codes fall back to free without aspect locking. The listener is attached here, so later
     * window events sync back into cropInfo.
     */
    private void restoreCropState() {
        CanvasRatioSelectableButton selectedButton;
        boolean maintainRatio = true;
        float ratioX = -1.0f;
        float ratioY = -1.0f;
        if (cropInfo.ratioType == 2) {
            selectedButton = ratio11Button;
            ratioX = 1f;
            ratioY = 1f;
        } else if (cropInfo.ratioType == 3) {
            selectedButton = ratio43Button;
            ratioX = 4;
            ratioY = 3;
        } else if (cropInfo.ratioType == 4) {
            selectedButton = ratio34Button;
            ratioX = 3;
            ratioY = 4;
        } else if (cropInfo.ratioType == 5) {
            selectedButton = ratio169Button;
            ratioX = 16;
            ratioY = 9;
        } else if (cropInfo.ratioType == 6) {
            selectedButton = ratio916Button;
            ratioX = 9;
            ratioY = 16;
        } else {
            selectedButton = freeRatioButton;
            maintainRatio = false;
        }
        highlightRatioButton(selectedButton);
        cropImageView.setVisibility(VISIBLE);
        cropImageView.setCropRatioRect(cropInfo.cropRect);
        cropImageView.setAspectRatio(ratioX, ratioY);
        cropImageView.setMaintainAspectRatio(maintainRatio);
        cropImageView.setOnCropImageViewListener(this);
        cropImageView.refreshCropWindow();
    }

    private void syncCropRect(RectF rect) {
        // A null rect from the view is ignored; otherwise the values are copied, so cropInfo never
        // holds the view's own RectF.
        if (rect != null) {
            cropInfo.cropRect.set(rect);
        }
    }


    public void setCropImageView(CropImageView cropImageView) {
        this.cropImageView = cropImageView;
    }

    public void bindClip(MergeMediaPlayer player, Timeline timeline, MediaClip editingClip, MergePreviewLauncher mediaEditor) {
        // setCropImageView must come first, because restoreCropState draws into that view.
        if (cropImageView == null) {
            throw new IllegalArgumentException("You need mCropImageView() first");
        }
        // The timeline and the clip are copied, so edits stay local until stop writes them into
        // the timeline copy.
        this.timeline = timeline.copy();
        originalClip = editingClip.copy();
        if (originalClip.transform == null) {
            originalClip.transform = new CropInfo();
            // A clip without a crop starts with the full frame in unit coordinates, 0 to 1 on both
            // axes, and ratioType 1 (free).
            originalClip.transform.cropRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
        }
        // A second copy is made so originalClip stays untouched as the comparison baseline.
        currentClip = originalClip.copy();

        Timeline singleClipTimeline = new Timeline();
        // The player previews only the edited clip, through a one-clip timeline.
        singleClipTimeline.clips = Collections.singletonList(currentClip);
        attachPlayer(player, 0, 3, singleClipTimeline);

        this.mediaEditor = mediaEditor;
        // This must follow the currentClip copy so cropInfo refers to the edited transform and not
        // the baseline.
        this.cropInfo = currentClip.transform;

        if (currentClip.filter == null || currentClip.filter.rotation % 360 == 0) {
            rotationDegrees = 0;
        } else {
            rotationDegrees = currentClip.filter.rotation;
        }
        restoreCropState();
    }

    public void setCallback(CropToolCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        // Behaves like the close button: it leaves directly, or asks whether to save when the crop
        // changed.
        onCloseClicked();
    }

    @Override
    public void stop() {
        // Writes the edited clip into the copied timeline, not the caller's, then starts the
        // preview launch with that timeline.
        timeline.updateClip(currentClip);
        timeline.getSelection().updateIfSameCanvas(currentClip);
        mediaEditor.setSource("function_crop");
        mediaEditor.prepareLaunch(timeline, 0, 0, this);
        mediaEditor.runPendingLaunch();
    }

    @Override
    public void onCropRectChanged() {
        // Change and edit events both copy the current window rect into cropInfo; drag and move
        // events are ignored.
        syncCropRect(cropImageView.getCropRatioRect());
    }

    @Override
    public void onCropRectDragged(float arg0, float arg1) {}

    @Override
    public void onCropRectMoved(float arg0, float arg1) {}

    @Override
    public void onCropEdited() {
        syncCropRect(cropImageView.getCropRatioRect());
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Receives onConfirm with the edited clip, or onCancel when the panel closes.
     */
    public interface CropToolCallback {
        void onConfirm(MediaClip clip);
        void onCancel();
    }
}
