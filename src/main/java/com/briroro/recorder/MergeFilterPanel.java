/*
 * Edits the filter of one clip in a merge timeline, with a live preview and an option to apply the
 * choice to every clip. setData copies the timeline and the clip, previews the copy alone and
 * fills the picker. Picker taps change only currentClip and the player's filter. Each exit ends in
 * either Callback.onApply followed by onCancel, or in onCancel alone. setData must run with a
 * non-null clip before any click or lifecycle call, because those read the copied fields.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;

public class MergeFilterPanel extends ConstraintLayout implements View.OnClickListener, PreviewContract {
    private Context context;
    private MergeMediaPlayer player;
    private MergePreviewLauncher controller;
    private MergeFilterPanel.Callback callback;
    private CheckBox checkBox;

    private View closeButton, confirmButton;
    private RecyclerView recyclerView;
    private MergeFilterAdapter adapter;

    private MediaClip originalClip;
    private MediaClip currentClip;
    private Timeline timeline;

    public MergeFilterPanel(Context context) {
        this(context, null);
    }

    public MergeFilterPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MergeFilterPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflate(context, R.layout.fenix_merge_filter_tool_layout, this);
        closeButton = findViewById(R.id.merge_filter_close);
        closeButton.setOnClickListener(this);
        confirmButton = findViewById(R.id.merge_filter_confirm);
        confirmButton.setOnClickListener(this);
        checkBox = findViewById(R.id.merge_filter_checkbox);
        // The apply-to-all box starts checked, so by default confirming writes the filter to every
        // clip that is not an intro or outro.
        checkBox.setChecked(true);
        recyclerView = findViewById(R.id.merge_filter_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            onClose();
        } else if (view == confirmButton) {
            confirmAndSave();
            reportFilterUsage();
        }
    }

    private void onClose() {
        // A change means the overlay differs from the one on the clip given to setData, as judged
        // by FilterUtils.isSame. When there is a change, the dialog decides between saving and
        // giving up.
        if (hasFilterChanged()) {
            showSaveDialog();
        } else {
            notifyCancel();
        }
    }

    private void confirmAndSave() {
        // With the box checked, the apply step runs even when this clip's filter is unchanged, so
        // the filter is still copied to the other clips. runIfPremium decides whether applyFilter
        // runs at all.
        if (checkBox.isChecked() || hasFilterChanged()) {
            PremiumGate.runIfPremium(context, () -> applyFilter(), "filter");
        } else {
            notifyCancel();
        }
    }

    private void applyFilter() {
        if (checkBox.isChecked()) {
            // Every such clip gets the same FilterInfo reference, not a copy. A null overlay is
            // copied too, which clears the filters of those clips.
            for (MediaClip clip : timeline.clips) {
                if (!clip.isIntroOrOutro()) {
                    clip.textOverlay = currentClip.textOverlay;
                }
            }
        }
        if (callback != null) {
            // onApply receives this panel's timeline copy, never the caller's original, and
            // onCancel follows it to close the panel.
            callback.onApply(timeline, currentClip, checkBox.isChecked());
        }
        notifyCancel();
    }

    private boolean hasFilterChanged() {
        return !FilterUtils.isSame(originalClip.textOverlay, currentClip.textOverlay);
    }

    @Override
    public void destroyView() {
        // Tearing the panel down goes through the same confirm path, so a checked box or a pending
        // change is applied rather than dropped.
        confirmAndSave();
    }

    @Override
    public void prepare() {
        reportFilterUsage();
    }

    private void reportFilterUsage() {
        // Sends the string "null" when no filter is set.
        MergeEventReporter.reportFilterConfirmClick(
                (currentClip.textOverlay != null) ? currentClip.textOverlay.type.name() : "null",
                checkBox.isChecked(),
                PremiumGate.isPremium()
        );
    }

    private void showSaveDialog() {
        CustomDialog d = new CustomDialog(context);
        d.setShowTitle(false);
        d.setShowCloseButton(false);
        View content = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView icon = content.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.fenix_share_guide_dialog_img);
        content.findViewById(R.id.emoji_title).setVisibility(GONE);
        TextView message = content.findViewById(R.id.emoji_message);
        message.setText(R.string.fenix_cut_save_query);
        d.setContent(content);
        d.setPositiveButton(R.string.fenix_common_save, (dialog, which) -> onSaveClicked(dialog, which));
        d.setNegativeButton(R.string.fenix_cut_save_query_giveup, (dialog, which) -> onGiveUpClicked(dialog, which));
        d.setCanceledOnTouchOutside(true);
        d.show();

        MergeEventReporter.reportMergeBackDialogShow("function_filter");
    }

    private void onSaveClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        confirmAndSave();
        MergeEventReporter.reportMergeBackDialogConfirmClick("function_filter");
        reportFilterUsage();
    }

    private void onGiveUpClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        notifyCancel();
    }

    private void notifyCancel() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    public void setCallback(MergeFilterPanel.Callback callback) {
        this.callback = callback;
    }

    public void setData(MergeMediaPlayer player, Timeline timeline, MediaClip mediaClip, MergePreviewLauncher controller) {
        if (mediaClip == null) {
            return;
        }
        this.player = player;
        // The copies keep edits away from the caller's objects until onApply. originalClip stays
        // as the baseline for hasFilterChanged.
        this.timeline = timeline.copy();
        this.originalClip = mediaClip;
        this.currentClip = mediaClip.copy();
        Timeline tl = new Timeline();
        tl.clips = Collections.singletonList(currentClip);
        tl.getSelection().copyFrom(this.timeline.getSelection());
        attachPlayer(player, 0, 10, tl);

        this.controller = controller;

        setupAdapter();
    }
    private void setupAdapter() {
        ArrayList<FilterItem> filterItems = FilterFactory.getAllFilters();
        // The adapter is created once. Later setData calls reuse it and replace only its listener
        // and its selection.
        if (adapter == null) {
            adapter = new MergeFilterAdapter(filterItems);
            recyclerView.setAdapter(adapter);
        }
        adapter.setListener(new MergeFilterAdapter.FilterListener() {

            @Override
            public void onFilterCleared() {
                // Clearing sets the overlay to null rather than to a NONE FilterInfo.
                currentClip.textOverlay = null;
                player.setMagicFilter(FilterType.NONE);
            }

            @Override
            public void onFilterSelected(FilterItem item) {
                if (currentClip.textOverlay == null) {
                    // A clip without a filter gets a FilterInfo only when a row is tapped.
                    currentClip.textOverlay = new FilterInfo();
                }
                currentClip.textOverlay.type = item.type;
                currentClip.textOverlay.name = getResources().getString(item.nameRes);
                player.setMagicFilter(item.type);
            }
        });
        // The player is set to the restored selection, so the preview shows the clip's existing
        // filter before any tap.
        adapter.setSelectedType(currentClip.textOverlay != null ? currentClip.textOverlay.type : FilterType.NONE);
        player.setMagicFilter(adapter.getSelectedType());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void start() {
        onClose();
    }

    @Override
    public void stop() {
        // Builds a new copy, so launching the preview leaves this panel's timeline untouched. When
        // the box is unchecked, only currentClip is swapped into the copy.
        Timeline copy = timeline.copy();
        if (checkBox.isChecked()) {
            for (MediaClip clip : copy.clips) {
                if (!clip.isIntroOrOutro()) {
                    clip.textOverlay = currentClip.textOverlay;
                }
            }
        } else {
            copy.updateClip(currentClip);
        }
        controller.setSource("function_split");
        controller.prepareLaunch(copy, 0, 10, this);
        controller.runPendingLaunch();
    }

    @Override
    public View getView() {
        return this;
    }

    public interface Callback {
        void onCancel();
        void onApply(Timeline timeline, MediaClip clip, boolean toAll);
    }
}
