/*
 * Hosts the canvas-ratio and background-image panels in a two-page pager that cannot be swiped,
 * with one tab for each page. bind copies the timeline and selected clip, builds a one-clip
 * timeline for live editing, and hands it to the player and both panels. Confirm first saves a
 * picked background to a file while a loading view shows, then writes the canvas choice and
 * background into the copied timeline and passes it to the listener. Close asks whether to save
 * when either panel reports changes. The PreviewContract methods reuse these paths, and stop
 * launches a preview of the edited copy.
 */
package com.briroro.recorder;

import android.support.v4.view.PagerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixRecorderViewPager;
import com.briroro.recorder.base.ui.FenixTabLayout;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.Collections;

public class MergeCanvasBackgroundView extends ConstraintLayout implements View.OnClickListener, PreviewContract{
    private FenixRecorderViewPager viewPager;
    private FenixTabLayout tabLayout;
    private Context context;
    private CanvasRatioToolView canvasPanel;
    private BackgroundToolView backgroundPanel;
    private CanvasPanelListener listener;
    /**
     * Working copy of the bound timeline that receives applied edits; the original stays in
     * mergeProject.
     */
    private Timeline canvasProject;
    /**
     * Copy of the clip being edited. Both panels are bound to this same object, so a background
     * picked in one panel is visible through the other.
     */
    private MediaClip selectedClip;
    private View loadingView;
    private Timeline mergeProject;
    private MergeMediaPlayer mergePlayer;
    private MergePreviewLauncher previewRenderer;

    public MergeCanvasBackgroundView(Context context) {
        this(context, null);
    }

    public MergeCanvasBackgroundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MergeCanvasBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View.inflate(context, R.layout.fenix_merge_canvas_and_background_tool_layout, this);

        ImageView btnClose = findViewById(R.id.merge_canvas_and_background_close);
        ImageView btnConfirm = findViewById(R.id.merge_canvas_and_background_confirm);
        btnClose.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        canvasPanel = new CanvasRatioToolView(context);
        canvasPanel.setContainerView(this);
        backgroundPanel = new BackgroundToolView(context);
        backgroundPanel.setContainerView(this);

        viewPager = findViewById(R.id.merge_canvas_and_background_view_pager);
        // Pages change only through the tabs.
        viewPager.setScrollable(false);
        viewPager.setAdapter(new CanvasPagerAdapter());
        // A limit of 2 keeps both pages alive, so a panel's state survives tab switches.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.merge_canvas_and_background_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        BaseTabLayout.TabItem canvasTab = tabLayout.getTab(0);
        if (canvasTab != null) {
            canvasTab.setText(R.string.fenix_common_canvas);
        }
        BaseTabLayout.TabItem decorTab = tabLayout.getTab(1);
        if (decorTab != null) {
            decorTab.setText(R.string.fenix_background_image);
        }
        tabLayout.addOnTabSelectedListener(new BaseTabLayout.TabSelectedListener() {
            @Override
            public void onTabSelected(BaseTabLayout.TabItem tab) {
                if (tab.getPosition() == 0) {
                    MergeEventReporter.reportCanvasPageShow();
                } else if (tab.getPosition() == 1) {
                    MergeEventReporter.reportBackgroundPageShow();
                }
            }

            @Override
            public void onTabUnselected(BaseTabLayout.TabItem tab) {

            }

            @Override
            public void onTabReselected(BaseTabLayout.TabItem tab) {
                if (tab.getPosition() == 0) {
                    MergeEventReporter.reportCanvasPageShow();
                } else if (tab.getPosition() == 1) {
                    MergeEventReporter.reportBackgroundPageShow();
                }
            }
        });
        loadingView = findViewById(R.id.merge_canvas_and_background_loading_view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.merge_canvas_and_background_close:
                onClose();
                return;
            // Applying comes before reporting. The report reads the panels' change flags, which
            // compare against bind-time copies and so are still valid.
            case R.id.merge_canvas_and_background_confirm:
                onConfirm();
                reportConfirm();
                return;
            default:
                return;
        }
    }
    /**
     * Maps the canvas type to a label: -1 gives an empty label, -11, -916 and -169 give their
     * ratio names, and anything else, such as a background clip id, gives free. Background types 1
     * and 2 report recommend, 3 and 4 report native, and no background or any other type reports
     * null.
     */
    private void reportConfirm() {
        long canvasTypeB = canvasPanel.getCanvasInfo().getCanvasType();
        String param = "";
        if (canvasTypeB == -1) {
            param = "";
        } else if (canvasTypeB == -11) {
            param = "1_1";
        } else if (canvasTypeB == -916) {
            param = "9_16";
        } else if (canvasTypeB == -169) {
            param = "16_9";
        } else {
            param = "free";
        }

        String param2 = "";
        if (selectedClip.animation != null) {
            if (selectedClip.animation.type == 2 || selectedClip.animation.type == 1) {
                param2 = "recommend";
            } else if (selectedClip.animation.type == 3 || selectedClip.animation.type == 4) {
                param2 = "native";
            } else {
                param2 = "null";
            }
        } else {
            param2 = "null";
        }
        boolean isApplyAll = backgroundPanel.isSelectAllChecked();
        MergeEventReporter.reportCanvasConfirmClick(param, param2, isApplyAll, hasCanvasChanged() || hasBackgroundChanged(), backgroundPanel.isBlurChanged());
    }

    private void onConfirm() {
        // A changed background of type 3 or 4 must be written to a file first, so applying waits
        // for the background save. Otherwise changes are applied at once.
        if (backgroundPanel.isBackgroundValid()) {
            loadingView.setVisibility(VISIBLE);
            backgroundPanel.applyBackgroundThen(() -> {
                        MergeCanvasBackgroundView.this.hideLoadingAndApply();
            });
        } else {
            applyChanges();
        }
    }

    private void hideLoadingAndApply(){
        applyChanges();
        loadingView.setVisibility(GONE);
    }

    /**
     * Applies when the canvas or background changed, and also whenever select-all is checked, so
     * an unchanged background is still spread to every clip. onCancel is notified in every case,
     * including after onApply.
     */
    private void applyChanges() {
        boolean canvasChanged = hasCanvasChanged();
        boolean backgroundChanged = hasBackgroundChanged();
        if (backgroundPanel.isSelectAllChecked() || canvasChanged || backgroundChanged) {
            syncBackgroundToProject();
            if (canvasChanged) {
                // The flag is set after syncBackgroundToProject has copied the panel's selection,
                // because copyFrom overwrites the changed flag.
                canvasProject.getSelection().markChanged();
            }
            if (listener != null) {
                listener.onApply(canvasProject, selectedClip, backgroundPanel.isSelectAllChecked());
            }
        }
        notifyCancel();
    }

    @Override
    public void destroyView() {
        // Destroying the view applies the current edits instead of discarding them.
        onConfirm();
    }

    @Override
    public void prepare() {
        reportConfirm();
    }

    private void onClose() {
        // With no changes, close cancels at once; otherwise the save dialog decides.
        if (!hasUnsavedChanges()) {
            notifyCancel();
        } else {
            showSaveDialog();
        }
    }

    private boolean hasUnsavedChanges() {
        return hasCanvasChanged() || hasBackgroundChanged();
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }


    private void showSaveDialog() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setCloseVisible(false);
        dialog.setTitleVisible(false);
        View customView = LayoutInflater.from(context)
                .inflate(R.layout.fenix_emoji_dialog_layout, null);

        ImageView img = customView.findViewById(R.id.emoji_icon);
        img.setImageResource(R.drawable.fenix_share_guide_dialog_img);
        View title = customView.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView msg = customView.findViewById(R.id.emoji_message);
        msg.setText(R.string.fenix_cut_save_query);

        dialog.setCustomView(customView);
        // Save applies the edits the same way confirm does and reports them. Give up cancels
        // without applying.
        dialog.setPositiveButton(R.string.fenix_common_save, (dialogInterface, _which) -> {
            MergeCanvasBackgroundView.this.onSaveConfirmed(dialogInterface, _which);
        });
        dialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, (dialogInterface, _which) -> {
            MergeCanvasBackgroundView.this.onSaveGiveUp(dialogInterface, _which);
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        MergeEventReporter.reportMergeBackDialogShow("function_canvas_background");
    }

    private void onSaveConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        onConfirm();
        MergeEventReporter.reportMergeBackDialogConfirmClick("function_canvas_background");
        reportConfirm();
    }

    private void onSaveGiveUp(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        notifyCancel();
    }

    public void bind(MergeMediaPlayer mergePlayer, Timeline timeline, MediaClip selectedClip, MergePreviewLauncher mergePreviewLauncher) {
        this.mergePlayer = mergePlayer;
        // The timeline and clip are copied, so edits stay off the caller's objects until onApply
        // hands the copies over.
        this.canvasProject = timeline.copy();
        this.mergeProject = timeline;
        this.selectedClip = selectedClip.copy();
        // A single-clip timeline shares selectedClip and a copy of the canvas selection. The
        // player and both panels work on it, so the live view shows only this clip.
        final Timeline all = new Timeline();
        all.getSelection().copyFrom(canvasProject.getSelection());
        all.clips = Collections.singletonList(this.selectedClip);
        attachPlayer(mergePlayer, 0, 2, all);
        this.previewRenderer = mergePreviewLauncher;
        canvasPanel.bind(mergePlayer, all, this.selectedClip);
        backgroundPanel.bind(mergePlayer, all, this.selectedClip);
        // Tab 0 is selected if it exists; otherwise tab 1 is tried.
        BaseTabLayout.TabItem canvasTab = tabLayout.getTab(0);
        if (canvasTab != null) {
            canvasTab.select();
        } else {
            canvasTab = tabLayout.getTab(1);
            if (canvasTab != null) {
                canvasTab.select();
            }
        }
    }

    public void setCallback(CanvasPanelListener callback) {
        listener = callback;
    }

    @Override
    public void start() {
        onClose();
    }

    private void syncBackgroundToProject() {
        // The canvas choice is copied from the panel before any background is assigned.
        canvasProject.getSelection().copyFrom(canvasPanel.getCanvasInfo());
        boolean isSelectAll = backgroundPanel.isSelectAllChecked();
        BackgroundImageInfo bgInfo = backgroundPanel.getBackgroundInfo();
        // With select-all, every clip for which isIntroOrOutro is false receives the same info
        // object. Without it, only the clip whose id matches the selected clip receives it, and
        // the loop then stops.
        for (MediaClip clip : canvasProject.clips) {
            if (isSelectAll) {
                if (!clip.isIntroOrOutro()) {
                    clip.animation = bgInfo;
                }
            } else if (clip.getClipId() == selectedClip.getClipId()) {
                clip.animation = bgInfo;
                break;
            }
        }
    }

    private boolean hasCanvasChanged() {
        return canvasPanel.hasCanvasChanged();
    }

    private boolean hasBackgroundChanged() {
        return backgroundPanel.hasBackgroundChanged();
    }

    @Override
    public void stop() {
        // The preview always shows the current edits: they are synced into a copy of canvasProject
        // first, then playback starts from position 0.
        Timeline project = canvasProject;
        // Syncing changes canvasProject, so it runs on a copy that becomes the preview source. The
        // working copy is then restored.
        canvasProject = project.copy();
        if (backgroundPanel.isSelectAllChecked() || hasUnsavedChanges()) {
            syncBackgroundToProject();
        }
        Timeline previewProject = canvasProject;
        canvasProject = project;
        previewRenderer.setSource("function_canvas_background");
        previewRenderer.prepareLaunch(previewProject, 0, 0, this);
        previewRenderer.runPendingLaunch();
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data) {
        if(backgroundPanel != null) {
            backgroundPanel.onActivityResult(requestCode, data);
        }
    }

    public interface CanvasPanelListener {
        void onCancel();

        void onApply(Timeline timeline, MediaClip selectClip, boolean canvasApplyAll);
    }

    @Override
    public View getView() {
        return this;
    }

    class CanvasPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if(position == 0) {
                container.addView(canvasPanel);
                return canvasPanel;
            } else {
                container.addView(backgroundPanel);
                return backgroundPanel;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
