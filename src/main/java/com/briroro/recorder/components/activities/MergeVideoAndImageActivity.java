/*
 * Combines picked videos and images into one editable timeline, previews it in a merge player,
 * lets one editing tool at a time change it, and exports the result. Picked items are turned into
 * clips on a background thread, where size, duration and audio flags are read from file metadata;
 * invalid items are dropped and the rest are handed back to the UI thread, which binds the clip
 * strip, the function strip and the player to the shared Timeline. Each tool is bound to the same
 * player, timeline and current clip, and its callback writes edits back into that timeline.
 * Leaving a tool hides its panel, brings the toolbar back and reloads the player. Saving releases
 * the player, runs a VideoEditor over the timeline with a progress view, and schedules an
 * interstitial ad load; on success it opens the result screen. A snapshot taken after the first
 * load decides whether back asks to save.
 */
package com.briroro.recorder.components.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AdPlacement;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.BgmToolView;
import android.support.constraint.ConstraintSet;
import com.briroro.recorder.CropToolView;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.DefaultAdEventListener;
import com.briroro.recorder.DeviceInfo;
import android.support.v7.widget.helper.ItemTouchHelper;
import com.briroro.recorder.EditProgressNotifier;
import com.briroro.recorder.FenixRecorderApplication;
import com.briroro.recorder.MediaFileTable;
import com.briroro.recorder.FontManager;
import com.briroro.recorder.InterstitialAds;
import com.briroro.recorder.IntroOutroEditView;
import com.briroro.recorder.IntroOutroFileManager;
import com.briroro.recorder.KeyboardVisibilityDetector;
import com.briroro.recorder.Logger;
import com.briroro.recorder.MediaClip;
import com.briroro.recorder.MediaFileUtils;
import com.briroro.recorder.MediaItem;
import com.briroro.recorder.MediaPicker;
import com.briroro.recorder.MergeCanvasBackgroundView;
import com.briroro.recorder.MergeEventReporter;
import com.briroro.recorder.MergeFilterPanel;
import com.briroro.recorder.MergeFrameToolView;
import com.briroro.recorder.MergeFunctionAdapter;
import com.briroro.recorder.MergeImageToolView;
import com.briroro.recorder.MergeMediaAdapter;
import com.briroro.recorder.MergeMediaController;
import com.briroro.recorder.MergePreviewLauncher;
import com.briroro.recorder.MergeRender;
import com.briroro.recorder.MergeSplitView;
import com.briroro.recorder.MosaicToolView;
import com.briroro.recorder.PictureToolView;
import com.briroro.recorder.PreviewContract;
import com.briroro.recorder.ProjectSaver;
import com.briroro.recorder.ReorderTouchCallback;
import com.briroro.recorder.ReverseDialog;
import com.briroro.recorder.RotationInfo;
import com.briroro.recorder.RotationUtils;
import com.briroro.recorder.ScreenUtils;
import com.briroro.recorder.SpeedToolView;
import com.briroro.recorder.SubtitleToolView;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.Timeline;
import com.briroro.recorder.TimelineMath;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.TrimToolView;
import com.briroro.recorder.VideoEditor;
import com.briroro.recorder.VolumeDialog;
import com.briroro.recorder.main.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;
import com.briroro.recorder.main.videos.merge.itemarea.SpeedLinearLayoutManager;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;
import com.briroro.recorder.main.videos.ui.VideoEditProgressView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the back, save and volume buttons and as the function strip's
 * listener, which routes a function id to the matching tool.
 */
public class MergeVideoAndImageActivity extends BaseTrackedActivity implements View.OnClickListener,
        MergeFunctionAdapter.OnFunctionClickListener {

    public static boolean isActive = false;
    private static final String TAG = "MergeVideoAndImageActivity";
    private static final String EXTRA_PATHS = "extra_paths";
    private static final String EXTRA_SOURCE = "extra_source";
    private static final String ACTION_ID = "main";

    /**
     * Time in milliseconds that toClip gives every image clip; reportMergeStats treats an image
     * with any other duration as one whose duration was edited.
     */
    private static final long IMAGE_DEFAULT_DURATION = 2000L;
    /**
     * Used only by startMerge, as the 5000 ms delay before interstitialAdTask runs.
     */
    private static final long AUTO_SCROLL_DELAY = 5000L;
    /**
     * Copy of the timeline taken once, right after the first load; hasUnsavedChanges compares it
     * with clipList to decide whether back shows the save prompt.
     */
    private Timeline previousClipList;
    /**
     * The live timeline that the player, the clip adapter and every tool share; callbacks write
     * into it with updateClip or copyFrom, so this object stays in place while its contents
     * change.
     */
    private Timeline clipList;
    /**
     * The clip the tools act on; it is null until something is selected, which is why most open
     * methods return early on null.
     */
    private MediaClip currentClip;
    private String sourceTag;
    private ConstraintLayout rootLayout;
    private MergeMediaPlayer mediaPlayer;
    private RecyclerView clipRecyclerView;
    private RecyclerView functionRecyclerView;
    private MergeMediaAdapter clipAdapter;
    private MergeFunctionAdapter functionAdapter;
    private VideoEditProgressView progressView;
    private EditProgressNotifier progressTracker;
    private View toolbarLayout;
    private TextView saveButton;
    /**
     * Half the screen width in pixels, computed once in initViews; scrollToView uses it as the
     * target centre for a tapped function.
     */
    private int halfScreenWidth;
    private ViewGroup toolsContainer;
    private MergePreviewLauncher toolbarController;
    /**
     * The tool whose panel is on screen, or null on the main view; lifecycle, seek, back and
     * activity-result events are forwarded to it.
     */
    private PreviewContract currentTool;
    /**
     * False while a tool panel is open, so updateVolumeButton keeps the volume button hidden until
     * resetToolView sets it back to true.
     */
    private boolean volumeButtonAllowed = true;
    private VideoEditor merger;
    private boolean mergeFinished;
    /**
     * Set by onSuccess together with outputFlag; both are passed on to the result activity in
     * onMergeComplete.
     */
    private String outputPath;
    private boolean outputFlag;
    private ImageView volumeButton;
    private View loadingView;
    /**
     * Snapshot of the timeline's clips taken at save time and reused across saves; onMergeComplete
     * counts it for the success report.
     */
    private List<MediaClip> exportClips;
    private int toolbarHeight;
    /**
     * Checked first by interstitialAdTask, so a run that still happens after cancelInterstitialAd
     * loads nothing.
     */
    private boolean interstitialCancelled;
    /**
     * Set true in onItemLoading and false in onItemPrepared; the music, caption and picture tools
     * are opened paused through setPaused(playerReady) when an item is still loading.
     */
    private boolean playerReady = false;
    /**
     * Posted by startMerge with a 5 s delay, so the ad is only requested for a merge still running
     * at that point; the listener passed along has no overrides.
     */
    private Runnable interstitialAdTask = new Runnable() {
        @Override
        public void run() {
            if (interstitialCancelled) {
                return;
            }

            InterstitialAds.loadInterstitial(
                    AdPlacement.INTERSTITIAL_VIDEO_SAVE_LOADING_AD,
                    new DefaultAdEventListener() {
                    }
            );
        }
    };
    /**
     * Read by onSuccess; when true, the completion path returns before onMergeComplete, so the
     * activity stays open.
     */
    private boolean interstitialShown;
    private KeyboardVisibilityDetector keyboardWatcher;
    private ViewGroup extraContainer;
    /**
     * Set by onToolbarBack while a tool is on screen; the next size change of the display area
     * re-seeks the renderer once and clears it.
     */
    private boolean renderPending;
    private FrameLayout displayArea;
    /**
     * Every ending (success, cancel, error) cancels the pending interstitial and hides both the
     * progress view and the progress notification; cancel and error also resume the player and
     * enable save again.
     */
    private VideoEditor.Callback mergeCallback = new VideoEditor.Callback() {
        @Override
        public void onStart() {
            progressView.show();
        }

        @Override
        public void onSuccess(String path, boolean isFlag) {
            mergeFinished = true;
            cancelInterstitialAd();
            outputPath = path;
            outputFlag = isFlag;
            // Hands the new file to MediaFileUtils on a background path before the progress UI is
            // torn down.
            MediaFileUtils.registerVideoAsync(
                    FenixRecorderApplication.getAppContext(),
                    path,
                    isFlag
            );
            progressView.hide();
            progressTracker.cancelNotification();
            Logger.log(TAG, "ScreenAdUtils onMergeStop: isInterstitialAdShow = " + interstitialShown);

            // With the flag set, onMergeComplete is not called here, so the activity does not
            // finish and save stays disabled.
            if (interstitialShown) {
                return;
            }

            onMergeComplete();
        }

        @Override
        public void onCancel() {
            // onHide resumes the player that startExport released.
            onHide();
            cancelInterstitialAd();
            progressView.hide();
            progressTracker.cancelNotification();
            MergeEventReporter.reportMergeSaveCancelClick(ACTION_ID);
            saveButton.setEnabled(true);
        }

        @Override
        public void onProgress(int value) {
            progressView.setProgress(value);
            progressTracker.updateProgress(value);
        }

        @Override
        public void onError(Exception error) {
            onHide();
            cancelInterstitialAd();
            progressView.hide();
            progressTracker.cancelNotification();
            saveButton.setEnabled(true);
        }
    };

    /**
     * Builds the launch intent; the items travel as a parcelable list and the source string is
     * only used for analytics.
     */
    public static void start(Context appContext, ArrayList<MediaItem> itemList, String source) {
        Intent launchIntent = new Intent(appContext, MergeVideoAndImageActivity.class);
        launchIntent.putParcelableArrayListExtra(EXTRA_PATHS, itemList);
        launchIntent.putExtra(EXTRA_SOURCE, source);
        appContext.startActivity(launchIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_merge_video_and_image_activity);
        Intent incomingIntent = getIntent();

        // A missing intent, or a missing or empty item list below, finishes the activity before
        // any view is wired.
        if (incomingIntent == null) {
            finish();
            return;
        }

        ArrayList<MediaItem> itemList = incomingIntent.getParcelableArrayListExtra(EXTRA_PATHS);

        if (itemList != null && !itemList.isEmpty()) {
            sourceTag = incomingIntent.getStringExtra(EXTRA_SOURCE);
            // initViews must come first: it finds loadingView and mediaPlayer, which
            // initVolumeButton and loadClips use.
            initViews();
            initVolumeButton();
            loadClips(itemList);

            IntroOutroFileManager.getInstance().initIntroOutro(this);
            setupKeyboardWatcher();
            MergeEventReporter.reportMergeVideoImageShow(sourceTag);
            // Reversed files are cleared at start and again in onDestroy, so each session starts
            // with none.
            ReverseDialog.clearReversedFiles();
        } else {
            finish();
        }
    }

    /**
     * A clip is kept only with non-zero width and height and a media type of exactly "image" or
     * "video"; resolveMediaType returns "" for any other MIME type, so an item of type
     * "audio/mpeg" fails here.
     */
    private boolean isValidClip(MediaClip clipInfo) {
        if ((clipInfo.getHeight() == 0 || clipInfo.getWidth() == 0)) {
            return false;
        }

        return TextUtils.equals("image", clipInfo.getMediaType())
                || TextUtils.equals("video", clipInfo.getMediaType());
    }

    /**
     * A fresh timeline is created before the background work fills it; the loading view stays up
     * until onClipsLoaded hides it.
     */
    private void loadClips(ArrayList<MediaItem> itemList) {
        clipList = new Timeline();
        ArrayList<MediaClip> filteredClips = new ArrayList<>(itemList.size());
        loadingView.setVisibility(View.VISIBLE);
        MergeVideoAndImageActivity activity = this;
        ThreadUtils.runInBackground(() -> activity.filterClips(itemList, filteredClips));
    }

    /**
     * Runs on a background thread because toClip opens each file with MediaMetadataRetriever. An
     * invalid item only sets brokenFile; the loop keeps going, so one bad file does not stop the
     * others from loading.
     */
    private void filterClips(ArrayList itemList, ArrayList filteredClips) {
        boolean brokenFile = false;
        Iterator iter = itemList.iterator();

        while (iter.hasNext()) {
            MediaItem rawDescriptor = (MediaItem) iter.next();
            MediaClip convertedClip = toClip(rawDescriptor);

            if (isValidClip(convertedClip)) {
                filteredClips.add(convertedClip);
            } else {
                brokenFile = true;
            }
        }

        // The filtered list replaces the timeline's clips, and the first clip is selected before
        // the snapshot is taken, so that selection is part of the baseline.
        clipList.clips = filteredClips;
        clipList.selectFirstClip();
        previousClipList = clipList.copy();
        MergeVideoAndImageActivity activity = this;
        boolean finalBroken = brokenFile;
        // The flag is copied into a final local because the lambda passed to runOnUiThread can
        // only capture effectively final values.
        ThreadUtils.runOnUiThread(() -> activity.onClipsLoaded(finalBroken));
    }

    /**
     * The editor is set up even when nothing survived filtering, so the adapters exist before the
     * empty dialog can restart the flow.
     */
    private void onClipsLoaded(boolean brokenFile) {
        if (brokenFile) {
            ToastUtils.showLongToast(R.string.fenix_merge_at_least_one_file_broken);
        }

        loadingView.setVisibility(View.GONE);
        setupEditor();

        if (clipList.clips.isEmpty()) {
            showEmptyDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onHide resumes the player, then the open tool, if any, gets its own resume.
        onHide();
        resumeCurrentTool();
    }

    private void onHide() {
        MergeMediaPlayer player = mediaPlayer;

        if (player != null) {
            player.resume();
        }
    }

    private void resumeCurrentTool() {
        if (currentTool != null) {
            currentTool.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is paused before the tool so that no frames play while the tool is paused.
        pausePlayer();
        pauseCurrentTool();
    }

    private void pausePlayer() {
        MergeMediaPlayer player = mediaPlayer;

        if (player != null) {
            player.pause();
        }
    }

    private void pauseCurrentTool() {
        if (currentTool != null) {
            currentTool.onPause();
        }
    }

    /**
     * Size and duration start from the picked item and are then replaced by file metadata where it
     * exists. Images get 2000 ms and are never mirrored; videos take the item's duration and the
     * mirrored flag stored for their path.
     */
    private MediaClip toClip(MediaItem item) {
        MediaClip clip = new MediaClip();
        clip.clipId = Timeline.nextClipId();
        clip.path = item.getPath();
        clip.mediaType = resolveMediaType(item.getMimeType());
        clip.width = item.getWidth();
        clip.height = item.getHeight();
        if (item.isImage()) {
            clip.setTimelinePosition(IMAGE_DEFAULT_DURATION);
            clip.setFlipped(false);
        } else {
            clip.setTimelinePosition(item.getDuration());
            clip.setFlipped(MediaFileTable.isMirrored(clip.getPath()));
        }

        // On a failed read the map is empty and the item's own values stand.
        Map<String, String> metaMap = extractMetadata(clip.getPath());

        if (!metaMap.isEmpty()) {
            String widthText = metaMap.get("width");
            String heightText = metaMap.get("height");

            // Width and height are replaced only together; both must be non-empty.
            if (!TextUtils.isEmpty(widthText) && !TextUtils.isEmpty(heightText)) {
                clip.width = Integer.parseInt(widthText);
                clip.height = Integer.parseInt(heightText);
            }

            String durationText = metaMap.get("durationStr");

            // Metadata duration is used only when the item reported 0; for example 0 with "4500"
            // from the file becomes 4500, and the range below becomes 0 to 4500.
            if ((clip.getTimelinePosition() == 0L) && !TextUtils.isEmpty(durationText)) {
                clip.setTimelinePosition(Integer.parseInt(durationText));
            }

            // setMuted receives true whenever the retriever returned any value for the audio key.
            clip.setMuted(metaMap.get("hasAudio") != null);
        }

        // The playable range starts as the whole clip, from 0 to its timeline length.
        clip.setRange(0L, clip.getTimelinePosition());
        return clip;
    }

    /**
     * Returns display-oriented width, height, duration and audio values as strings. With rotation
     * 90 or 270 the width and height are swapped, so a 1920x1080 stream with rotation 90 is stored
     * as width 1080 and height 1920.
     */
    private Map<String, String> extractMetadata(String mediaPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Map<String, String> resultMap = new HashMap<>();

        try {
            retriever.setDataSource(mediaPath);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // With no rotation value, Integer.parseInt throws NumberFormatException; every put
            // comes after this line, so the map then stays empty.
            int rotationDegrees = Integer.parseInt(rotation);

            if ((rotationDegrees == 90) || (rotationDegrees == 270)) {
                resultMap.put("width", height);
                resultMap.put("height", width);
            } else {
                resultMap.put("width", width);
                resultMap.put("height", height);
            }

            resultMap.put("durationStr", duration);
            resultMap.put("hasAudio", hasAudio);
        } catch (RuntimeException e) {
        } finally {
            // The retriever is released in every case, and any error from the release is ignored.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }

        return resultMap;
    }

    /**
     * Case-insensitive substring match, with "image" checked before "video"; null, empty or other
     * MIME types give "".
     */
    private String resolveMediaType(String mimeType) {
        if (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().contains("image")) {
            return "image";
        } else {
            return (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().contains("video"))
                    ? "video"
                    : "";
        }
    }

    private void initViews() {
        initToolbar();
        mediaPlayer = findViewById(R.id.merge_media_player_layout);
        // Each tool is paused while the player loads an item and runs again once that item is
        // prepared.
        mediaPlayer.setPreparedListener(new MergeRender.PreparedListener() {
            @Override
            public void onItemLoading(MediaClip receivedClip) {
                playerReady = true;

                if (currentTool != null) {
                    currentTool.setPaused(true);
                }
            }

            @Override
            public void onItemPrepared(MediaClip receivedClip) {
                playerReady = false;

                if (currentTool != null) {
                    currentTool.setPaused(false);
                }
            }
        });
        MergeVideoAndImageActivity activity = this;
        // The launcher's back action comes back to onToolbarBack.
        toolbarController = new MergePreviewLauncher(this, () -> activity.onToolbarBack());
        MergeMediaController controller = new MergeMediaController(this);
        controller.setOnFullScreenClickListener(view -> activity.onFullScreenClick(view));
        // Only the progress value is forwarded; the user-touch flag is ignored.
        controller.setOnProgressListener((progress, user) -> activity.onProgressChanged(progress, user));
        mediaPlayer.setPlayerController(controller, 16);
        // Player selection, error and completion events are routed to the activity methods below.
        mediaPlayer.setSelectItemListener(clip -> activity.onClipSelected(clip));
        mediaPlayer.setErrorListener(clip -> activity.onPlayerError(clip));
        mediaPlayer.setCompletedListener(() -> activity.onPlaybackCompleted());
        clipRecyclerView = findViewById(R.id.merge_recycle_view);
        clipRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        functionRecyclerView = findViewById(R.id.merge_function_recycle_view);
        // The function strip uses SpeedLinearLayoutManager, which controls how scrollToFunction
        // and scrollToView scroll it.
        functionRecyclerView.setLayoutManager(new SpeedLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        progressView = findViewById(R.id.merge_editor_progress_view);
        progressView.setOnCancelClickListener(view -> activity.onCancelClick(view));
        progressTracker = new EditProgressNotifier(this);
        // Computed once from the screen width, not from the strip's own width.
        halfScreenWidth = DeviceInfo.getScreenWidth(this) / 2;
        toolsContainer = findViewById(R.id.merge_tools_container);
        extraContainer = findViewById(R.id.merge_extra_container);
        loadingView = findViewById(R.id.merge_loading_view);
        initVolumeButton();
        displayArea = findViewById(R.id.merge_display_area);
        // Forwarded to onDisplayAreaLayout, which re-seeks only after a real size change.
        displayArea.addOnLayoutChangeListener((layoutView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> activity.onDisplayAreaLayout(layoutView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    /**
     * With the launcher's source "function_main_view", which onFullScreenClick sets when no tool
     * is open, back finishes this activity. Otherwise it asks for one re-render on the next
     * display resize and destroys the tool's view.
     */
    private void onToolbarBack() {
        if (TextUtils.equals(toolbarController.getSource(), "function_main_view")) {
            finish();
            renderPending = false;
        } else {
            renderPending = true;

            if (currentTool != null) {
                currentTool.destroyView();
            }
        }
    }

    /**
     * With a tool open, the full-screen button only calls the tool's stop. Otherwise it launches
     * the preview of the whole timeline with both modes set to 0.
     */
    private void onFullScreenClick(View anchor) {
        if (currentTool != null) {
            currentTool.stop();
        } else {
            toolbarController.setSource("function_main_view");
            toolbarController.prepareLaunch(
                    clipList,
                    0,
                    0,
                    null
            );
            toolbarController.runPendingLaunch();
        }
    }

    private void onProgressChanged(int progressValue, boolean isUserTouch) {
        if (currentTool != null) {
            currentTool.onSeekChanged(progressValue);
        }
    }

    /**
     * The player reports a clip; matching by id means currentClip becomes the instance held in
     * clipList. The player is not seeked again, but the strip is scrolled. An id that is not found
     * changes nothing.
     */
    private void onClipSelected(MediaClip selectedClip) {
        Iterator<MediaClip> iter = clipList.clips.iterator();
        MediaClip targetClip;

        while (iter.hasNext()) {
            targetClip = iter.next();
            if (targetClip.getClipId() == selectedClip.clipId) {
                selectClip(targetClip, false, true);
                break;
            }
        }
    }

    /**
     * Only video clips show the error toast; any open tool is still told that the item changed.
     */
    private void onPlayerError(MediaClip errorClip) {
        if (errorClip.isVideo()) {
            ToastUtils.showLongToast(android.R.string.VideoView_error_text_unknown);
        }

        if (currentTool != null) {
            currentTool.onItemChanged(errorClip);
        }
    }

    private void onPlaybackCompleted() {
        if (currentTool != null) {
            currentTool.onDestroy();
        }
    }

    private void onCancelClick(View cancelButton) {
        cancelMerge();
    }

    /**
     * Only a change in width or height counts; a move with the same size does not. For example
     * 1080x600 becoming 1080x900 re-seeks once, and only when a clip is selected and a render is
     * pending.
     */
    private void onDisplayAreaLayout(View changedView, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean sizeChanged = ((right - left) != (oldRight - oldLeft))
                || ((bottom - top) != (oldBottom - oldTop));

        if ((currentClip != null) && sizeChanged && renderPending) {
            renderPending = false;
            mediaPlayer.seekRenderer(currentClip.getClipId(), "DisplayAreaRender");
        }
    }

    /**
     * The button is made in code and placed in the player view, which must be a ConstraintLayout
     * for ConstraintSet.clone to accept it. It has a 13.33 dp margin, starts hidden, and its
     * clicks go to onClick.
     */
    private void initVolumeButton() {
        volumeButton = new ImageView(this);
        volumeButton.setId(R.id.merge_video_volume_btn);
        int margin = ScreenUtils.dpToPx(this, 13.33F);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(margin, margin, 0, 0);
        volumeButton.setLayoutParams(layoutParams);
        volumeButton.setImageResource(R.drawable.fenix_volume_btn_selector);
        volumeButton.setVisibility(View.GONE);
        volumeButton.setOnClickListener(this);
        mediaPlayer.addView(volumeButton);
        // Cloning copies the player's existing constraints, so applyTo keeps its other children
        // where they are.
        ConstraintSet helper = new ConstraintSet();
        helper.clone(mediaPlayer);
        // Pin the button to the player's left and top edges
        helper.connect(volumeButton.getId(), 1, 0, 1);
        helper.connect(volumeButton.getId(), 3, 0, 3);
        helper.applyTo(mediaPlayer);
    }

    /**
     * When shown, the extra container gets height 0, meaning MATCH_CONSTRAINT, and its top is
     * pinned to the display area's bottom, so it fills the space below the preview. When hidden,
     * that top link is cleared and the height goes back to WRAP_CONTENT (-2).
     */
    private void showExtraContainer(boolean show) {
        ConstraintSet helper = new ConstraintSet();
        helper.clone(rootLayout);

        if (show) {
            helper.constrainHeight(extraContainer.getId(), 0);
            helper.connect(extraContainer.getId(), 3, R.id.merge_display_area, 4);
        } else {
            helper.clear(extraContainer.getId(), 3);
            helper.constrainHeight(extraContainer.getId(), -2);
        }

        helper.applyTo(rootLayout);
    }

    private void showVolumeButton() {
        if (volumeButton.getVisibility() != View.VISIBLE) {
            volumeButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideVolumeButton() {
        if (volumeButton.getVisibility() == View.VISIBLE) {
            volumeButton.setVisibility(View.GONE);
        }
    }

    /**
     * The button appears only when no tool is open, the clip is a video and isMuted() returns
     * true. Images and intro/outro clips always hide it.
     */
    private void updateVolumeButton(MediaClip targetClip) {
        if (!volumeButtonAllowed) {
            hideVolumeButton();
            return;
        }

        if (targetClip.isVideo()) {
            if (targetClip.isMuted()) {
                showVolumeButton();
            } else {
                hideVolumeButton();
            }
        } else {
            hideVolumeButton();
        }
    }

    private void initToolbar() {
        rootLayout = findViewById(R.id.merge_root_view);
        toolbarLayout = findViewById(R.id.merge_toolbar_layout);
        TextView titleView = findViewById(R.id.fenix_title);
        titleView.setText(R.string.fenix_video_edit);
        findViewById(R.id.fenix_back).setOnClickListener(this);
        saveButton = findViewById(R.id.fenix_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.fenix_common_save);
        saveButton.setOnClickListener(this);
        // The toolbar height is read once, as the target for the show and hide animations.
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.fenix_main_tool_bar_height);
    }

    /**
     * The clip adapter and its listener are created only on the first call, while the function
     * adapter is rebuilt each time. The player's data is set only at the first global layout, once
     * the player has a size. The listener removes itself and returns early if the activity is
     * already destroyed.
     */
    private void setupEditor() {
        if (clipAdapter == null) {
            clipAdapter = new MergeMediaAdapter(this, clipList.clips);
            clipAdapter.setHasStableIds(true);
            clipAdapter.setListener(new MergeMediaAdapter.MergeMediaListener() {
                @Override
                public void onMediaClicked(MediaClip clip) {
                    // The player is paused first, then seeked to the tapped clip through
                    // selectClip.
                    mediaPlayer.pause();
                    selectClip(clip, true, false);
                }

                @Override
                public void onMediaAdded(ArrayList<MediaItem> pickedItems) {
                    // A null result does nothing; otherwise the clips are parsed off the UI thread
                    // behind the loading view.
                    if (pickedItems != null) {
                        loadingView.setVisibility(View.VISIBLE);
                        ThreadUtils.runInBackground(() -> addMediaItems(pickedItems));
                        // The counts are reported right away from the picked items, before
                        // parsing, so broken files are counted too.
                        countMediaTypes(pickedItems);
                    }
                }

                // Parses the picked items on a background thread. The valid clips are appended to
                // the live timeline on the UI thread, then sorted with MediaClip's own ordering.
                // The final order comes from that ordering, not from the order in which the items
                // were picked.
                private void addMediaItems(ArrayList pickedItems) {
                    boolean brokenFile = false;
                    ArrayList<MediaClip> parsedClips = new ArrayList<>();
                    Iterator iter = pickedItems.iterator();

                    while (iter.hasNext()) {
                        MediaItem rawItem = (MediaItem) iter.next();
                        MediaClip parsed = toClip(rawItem);

                        if (isValidClip(parsed)) {
                            parsedClips.add(parsed);
                        } else {
                            brokenFile = true;
                        }
                    }

                    boolean finalBroken = brokenFile;
                    ThreadUtils.runOnUiThread(() -> onAddFinished(finalBroken, parsedClips));
                }

                // Runs on the UI thread, so the timeline is only changed there; the selection and
                // currentClip are left as they were.
                private void onAddFinished(boolean brokenFile, ArrayList<MediaClip> parsedClips) {
                    clipList.clips.addAll(parsedClips);
                    Collections.sort(clipList.clips);
                    if (brokenFile) {
                        ToastUtils.showLongToast(R.string.fenix_merge_at_least_one_file_broken);
                    }

                    loadingView.setVisibility(View.GONE);
                    clipAdapter.notifyDataSetChanged();
                    mediaPlayer.setDataSource(clipList);
                }

                @Override
                public void onMediaDeleted(boolean isDelete, MediaClip deletedClip) {
                    // The flag is passed to removeClip, where true moves the selection to a nearby
                    // clip.
                    removeClip(isDelete, deletedClip);
                }

                @Override
                public void onMediaSelected(MediaClip selectedClip) {
                    // The player is reloaded with the whole timeline 200 ms later, whichever clip
                    // was given.
                    scheduleRefresh(selectedClip);
                }

                @Override
                public void onEditStarted() {
                    // The player is paused only if it is playing, so that an edit never starts
                    // during playback.
                    if (mediaPlayer.getStatus() == MergeRender.STATUS_PLAYING) {
                        mediaPlayer.pause();
                    }
                }
            });
            clipRecyclerView.setAdapter(clipAdapter);
            // Drag-to-reorder on the strip is handled by ReorderTouchCallback through the clip
            // adapter.
            new ItemTouchHelper(new ReorderTouchCallback(clipAdapter)).attachToRecyclerView(clipRecyclerView);
        }

        clipAdapter.notifyDataSetChanged();
        functionAdapter = new MergeFunctionAdapter(this);
        functionRecyclerView.setAdapter(functionAdapter);
        updateToolPanel();
        // Both modes are reset to 0 before the first data load, the same reset refreshPlayerState
        // does after each tool.
        mediaPlayer.setRenderMode(0);
        mediaPlayer.setTranslationMode(0);
        mediaPlayer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if ((mediaPlayer == null) || (clipAdapter == null) || (clipList == null) || isDestroyed()) {
                            return;
                        }

                        mediaPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mediaPlayer.setDataSource(clipList);

                        if (currentClip != null) {
                            clipAdapter.setSelectedId(currentClip.clipId);
                        }
                    }
                }
        );
    }

    /**
     * Items that are neither video nor image count only toward the total; three picks of two
     * videos and one image report (3, 2, 1, "add").
     */
    private void countMediaTypes(ArrayList pickedItems) {
        int videoCount = 0;
        int imageCount = 0;
        Iterator iter = pickedItems.iterator();
        MediaItem pickedItem;

        while (iter.hasNext()) {
            pickedItem = (MediaItem) iter.next();

            if (pickedItem.isVideo()) {
                videoCount++;
            } else if (pickedItem.isImage()) {
                imageCount++;
            }
        }

        MergeEventReporter.reportMergePickClick(pickedItems.size(), videoCount, imageCount, "add");
    }

    /**
     * The tapped function is centred first, then dispatched by id, and each branch opens its tool
     * and sends one analytics event. An unknown id only scrolls.
     */
    @Override
    public void onFunctionClick(int type, int position, View anchor) {
        scrollToView(anchor);

        switch (type) {
            case 1000:
                Logger.log(TAG, "trim");
                openTrimTool();
                MergeEventReporter.reportMergeButtonClick("function_trim", new String[0]);
                break;
            case 1002:
                Logger.log(TAG, "ID_ADD_MUSIC");
                openMusicTool();
                MergeEventReporter.reportMergeButtonClick("function_bgm", new String[0]);
                break;
            case 1003:
                Logger.log(TAG, "ID_ADD_CAPTION");
                openCaptionTool();
                MergeEventReporter.reportMergeButtonClick("function_subtitle", new String[0]);
                break;
            case 1009:
                Logger.log(TAG, "ID_ADD_PICTURE");
                openPictureTool();
                MergeEventReporter.reportMergeButtonClick("function_picture", new String[0]);
                break;
            case 1008:
                Logger.log(TAG, "ID_INTRO_OUTRO");
                openIntroOutroTool();
                MergeEventReporter.reportMergeButtonClick("function_inoutro", new String[0]);
                break;
            case 1007:
                Logger.log(TAG, "ID_SPEED");
                openSpeedTool();
                MergeEventReporter.reportMergeButtonClick("function_speed", new String[0]);
                break;
            case 1006:
                Logger.log(TAG, "ID_ROTATE");
                rotateClip();
                MergeEventReporter.reportMergeButtonClick("function_rotate", new String[0]);
                break;
            case 1005:
                Logger.log(TAG, "ID_CROP");
                openCropTool();
                MergeEventReporter.reportMergeButtonClick("function_crop", new String[0]);
                break;
            case 1004:
                Logger.log(TAG, "ID_CANVAS_AND_BACKGROUND");
                openCanvasTool();
                MergeEventReporter.reportMergeButtonClick("function_canvas_background", new String[0]);
                break;
            case 1010:
                Logger.log(TAG, "ID_IMAGE_DURATION");
                openImageDurationTool();

                // Image and intro/outro clips report under different event names; other clips, or
                // no selection, report nothing.
                if (currentClip != null) {
                    if (currentClip.isImage()) {
                        MergeEventReporter.reportMergeButtonClick("function_image_duration", new String[0]);
                    } else if (currentClip.isIntroOrOutro()) {
                        MergeEventReporter.reportMergeButtonClick("function_inoutro_duration", new String[0]);
                    }
                }
                break;
            case 1011:
                Logger.log(TAG, "ID_SPLIT");
                openSplitTool();
                MergeEventReporter.reportMergeButtonClick("function_split", new String[0]);
                break;
            case 1012:
                Logger.log(TAG, "ID_MOSAIC");
                openMosaicTool();
                // The mosaic event carries the clip's media type, or "" when no clip is selected.
                MergeEventReporter.reportMergeButtonClick("function_mosaic",
                        new String[]{currentClip != null ? currentClip.mediaType : ""});
                break;
            case 1013:
                Logger.log(TAG, "ID_FRAME");
                openFrameTool();
                MergeEventReporter.reportMergeButtonClick("function_frame", new String[0]);
                break;
            case 1014:
                Logger.log(TAG, "ID_FILTER");
                openFilterTool();
                MergeEventReporter.reportMergeButtonClick("function_filter", new String[0]);
                break;
            case 1015:
                Logger.log(TAG, "ID_REVERSE");
                openReverseTool();
                MergeEventReporter.reportMergeButtonClick("function_reverse", new String[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls back to the start and turns the guide flag off, so scrollToFunction does nothing
     * from then on.
     */
    private void scrollFunctionsToStart() {
        if (functionRecyclerView == null) {
            return;
        }

        functionRecyclerView.smoothScrollToPosition(0);
        AppSettings.getInstance(getApplicationContext()).setShowFunctionGuide(false);
    }

    /**
     * Shows the guide only while the app setting allows it: it jumps to the item before the guide
     * position (guide position 5 scrolls to 4) and returns to the start one second later.
     */
    private void scrollToFunction(int position) {
        if (!AppSettings.getInstance(this).shouldShowFunctionGuide()) {
            return;
        }

        functionRecyclerView.scrollToPosition(position - 1);
        MergeVideoAndImageActivity activity = this;
        ThreadUtils.postDelayed(() -> activity.scrollFunctionsToStart(), 1000L);
    }

    /**
     * The centre is taken from the visible rect's right edge minus half the view's width. On a
     * 1080 px screen the half is 540, so a view with right edge 900 and width 200 has centre 800
     * and offset 260. The strip scrolls 260 px only if it can still scroll that way.
     */
    private void scrollToView(View targetView) {
        if (targetView == null) {
            return;
        }

        Rect rect = new Rect();
        targetView.getGlobalVisibleRect(rect);
        int center = rect.right - (targetView.getWidth() / 2);
        int offset = center - halfScreenWidth;

        if (functionRecyclerView.canScrollHorizontally(offset)) {
            functionRecyclerView.smoothScrollBy(offset, 0);
        }
    }

    /**
     * The tool panel and volume button always follow the new clip. seekToStart pauses the player
     * and jumps to the clip; scrollClips highlights it in the strip.
     */
    private void selectClip(MediaClip clip, boolean seekToStart, boolean scrollClips) {
        currentClip = clip;
        updateToolPanel();
        updateVolumeButton(clip);

        if (seekToStart) {
            mediaPlayer.pause();
            mediaPlayer.selectItemById(clip.getClipId());
        }

        if (scrollClips) {
            clipAdapter.setSelectedId(currentClip.getClipId());
        }
    }

    /**
     * The index is read before removal. If no regular clip is left (intro and outro do not count),
     * the empty dialog is shown and the rest, including the player reload, is skipped. Otherwise
     * times and canvas are recomputed, the views reload, and the clip now at the saved index is
     * selected.
     */
    private void removeClip(boolean removeFromStart, MediaClip removedClip) {
        int selectedIndex = -1;

        if (removeFromStart) {
            selectedIndex = indexOfClip(removedClip);
        }

        clipList.clips.remove(removedClip);
        int regularCount = 0;
        Iterator iter = clipList.clips.iterator();

        while (iter.hasNext()) {
            MediaClip item = (MediaClip) iter.next();
            if (!item.isIntroOrOutro()) {
                regularCount++;
            }
        }

        if (regularCount <= 0) {
            showEmptyDialog();
            return;
        }

        // When the selection's getCanvasType() equals the removed clip's id, the selection moves
        // to the first clip.
        if (clipList.getSelection().getCanvasType() == removedClip.getClipId()) {
            clipList.selectFirstClip();
        }

        ProjectSaver.refreshTimes(clipList);
        ProjectSaver.refreshCanvas(clipList);
        clipAdapter.notifyDataSetChanged();
        mediaPlayer.setDataSource(clipList);

        if (selectedIndex >= 0) {
            selectClip(clipList.clips.get(selectedIndex), true, true);
        }
    }

    private void refreshPlayer() {
        mediaPlayer.setDataSource(clipList);
    }

    private void scheduleRefresh(MediaClip clip) {
        MergeVideoAndImageActivity activity = this;
        ThreadUtils.postDelayed(() -> activity.refreshPlayer(), 200L);
    }

    private int indexOfClip(MediaClip target) {
        int idx = -1;

        for (int i = 0; i <= clipList.clips.size(); idx = -1) {
            if (target.getClipId() == clipList.clips.get(i).getClipId()) {
                idx = i;
                break;
            }

            i++;
        }

        // The index is taken before removal; a match on the last clip steps back one so that it
        // points at the new last clip. With 4 clips, removing index 3 gives 2, while removing
        // index 1 keeps 1, the clip that followed it.
        if (idx == (clipList.clips.size() - 1)) {
            idx -= 1;
        }

        return idx;
    }

    /**
     * The dialog has only two ways out: restart reopens the picker, and no thanks or the back key
     * finish the activity.
     */
    private void showEmptyDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView iconView = dialogView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.fenix_delete_dialog_icon);
        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = dialogView.findViewById(R.id.emoji_message);
        messageView.setText(R.string.fenix_deleted_all_prompt);
        MergeVideoAndImageActivity activity = this;
        new CustomDialog.CustomDialogBuilder(this)
                .setTitle(null)
                .setView(dialogView)
                .setPositiveButton(R.string.fenix_restart, (dialogInterface, which) -> activity.onRestartConfirmed(dialogInterface, which))
                .setNegativeButton(R.string.fenix_no_thanks, (dialogInterface, which) -> activity.onNoThanks(dialogInterface, which))
                .setOnKeyListener((dialogInterface, keyCode, event) -> activity.onDialogKey(dialogInterface, keyCode, event))
                .show();
    }

    /**
     * The picker opens first and the list is cleared after it, so the items picked next replace
     * the old timeline entirely.
     */
    private void onRestartConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        showMediaPicker();
        clipList.clips.clear();
        clipAdapter.notifyDataSetChanged();
    }

    private void onNoThanks(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        finish();
    }

    private boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialogInterface.dismiss();
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Multi-select with at least one item; each selection change is checked by the adapter's merge
     * file-size rule before it is accepted.
     */
    private void showMediaPicker() {
        MergeVideoAndImageActivity activity = this;
        new MediaPicker.MediaPickerBuilder(this)
                .setMediaType(2)
                .setSelectMode(2)
                .setMultiSelect(true)
                .setMinCount(1)
                .setSelectFilter((selectedItems, newItem, isAdded) -> activity.onPickerSelect(selectedItems, newItem, isAdded))
                .setResultListener((resultItems) -> activity.onPickerResult(resultItems))
                .start();
    }

    private boolean onPickerSelect(List selectedItems, MediaItem newItem, boolean isAdded) {
        return clipAdapter.checkMergeFileSize(selectedItems, newItem, isAdded);
    }

    /**
     * Leaving the picker with nothing chosen finishes the activity; otherwise the items are
     * imported in the background and counted for analytics right away.
     */
    private void onPickerResult(ArrayList resultItems) {
        if ((resultItems != null) && !resultItems.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
            MergeVideoAndImageActivity activity = this;
            ThreadUtils.runInBackground(() -> activity.importClips(resultItems));
            countMediaTypes(resultItems);
        } else {
            finish();
        }
    }

    /**
     * Runs on a background thread. Each valid clip is inserted at index clipList.clips.size();
     * after the restart path has cleared clipList that index is 0, and the sort below then sets
     * the final order.
     */
    private void importClips(ArrayList pickedItems) {
        Timeline importedList = new Timeline();
        boolean brokenFile = false;
        Iterator iter = pickedItems.iterator();

        while (iter.hasNext()) {
            MediaItem rawItem = (MediaItem) iter.next();
            MediaClip convertedClip = toClip(rawItem);

            if (isValidClip(convertedClip)) {
                importedList.clips.add(clipList.clips.size(), convertedClip);
            } else {
                brokenFile = true;
            }
        }

        Collections.sort(importedList.clips);
        // copyFrom puts the imported contents into the existing timeline, so the adapter and
        // player keep the same Timeline object.
        clipList.copyFrom(importedList);
        MergeVideoAndImageActivity activity = this;
        boolean finalBroken = brokenFile;
        ThreadUtils.runOnUiThread(() -> activity.onImportDone(finalBroken));
    }

    /**
     * An import with no valid clip shows the empty dialog again. Otherwise the first clip is
     * selected in the timeline, loaded in the player and selected with a seek.
     */
    private void onImportDone(boolean brokenFile) {
        if (brokenFile) {
            ToastUtils.showLongToast(R.string.fenix_merge_at_least_one_file_broken);
        }

        loadingView.setVisibility(View.GONE);

        if (clipList.clips.isEmpty()) {
            showEmptyDialog();
        } else {
            clipAdapter.notifyDataSetChanged();
            clipList.selectFirstClip();
            mediaPlayer.setDataSource(clipList);
            selectClip(clipList.clips.get(0), true, true);
        }
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() == R.id.fenix_back) {
            onBackPressed();
        } else if (clickedView.getId() == R.id.fenix_save) {
            startExport();
        } else if (clickedView == volumeButton) {
            onVolumeButtonClick();
        }
    }

    /**
     * Playback is paused before the volume dialog opens.
     */
    private void onVolumeButtonClick() {
        mediaPlayer.pause();
        onShow();
        MergeEventReporter.reportMergeVolumeClick();
    }

    /**
     * currentClip must be non-null here; the dialog gets its path and speed, and a confirmed value
     * is applied through setClipVolume.
     */
    public void onShow() {
        new VolumeDialog(this, currentClip.getPath(), currentClip.speed, new VolumeDialog.VolumeCallback() {
            @Override
            public void onVolumeConfirmed(float volume) {
                setClipVolume(volume);
                MergeEventReporter.reportMergeVolumeConfirmClick();
            }

            @Override
            public void onLoadFailed() {
                ToastUtils.showToast(R.string.fenix_play_audio_error);
            }

            @Override
            public void onDismissed() {
            }
        }).show();
    }

    /**
     * Applies the chosen value to every clip in the timeline through setSpeed, not just the
     * current one, then sets the player's video volume.
     */
    private void setClipVolume(float volume) {
        Iterator iter = clipList.clips.iterator();

        while (iter.hasNext()) {
            MediaClip target = (MediaClip) iter.next();
            target.setSpeed(volume);
        }

        mediaPlayer.setVideoVolume(volume);
    }

    /**
     * The player is released first, then the intro and outro images are captured and the clip list
     * is snapshotted. An empty snapshot ends with a failure toast and no merge.
     */
    private void startExport() {
        mediaPlayer.release();

        if (exportClips == null) {
            exportClips = new ArrayList<>();
        }

        captureIntroOutro();
        exportClips.clear();
        exportClips.addAll(clipList.clips);

        if (!hasMergeClips()) {
            ToastUtils.showLongToast(R.string.fenix_common_video_fail);
            return;
        }

        startMerge();
    }

    /**
     * Copies the rendered intro and outro bitmaps from the player's template view into each
     * matching clip's mask, so the exporter gets the rendered image; clips without a mask are
     * skipped.
     */
    private void captureIntroOutro() {
        Iterator iter = clipList.clips.iterator();

        while (iter.hasNext()) {
            MediaClip target = (MediaClip) iter.next();

            if (target.isIntro() && (target.mask != null)) {
                target.mask.bitmap = mediaPlayer.getIntroOutroView().getIntroBitmap();
            } else if (target.isOutro() && (target.mask != null)) {
                target.mask.bitmap = mediaPlayer.getIntroOutroView().getOutroBitmap();
            }
        }
    }

    private boolean hasMergeClips() {
        return (exportClips != null) && (exportClips.size() > 0);
    }

    /**
     * A merge already running is cancelled before a new editor is built over the live timeline.
     * The interstitial flag is reset just before the delayed task is posted, so only
     * cancelInterstitialAd can stop that task.
     */
    private void startMerge() {
        if (merger != null) {
            merger.cancel();
        }

        merger = new VideoEditor(clipList, this);
        merger.setListener(mergeCallback);
        // Disabled before the start, whose own errors (a missing clip) re-enable it at once.
        saveButton.setEnabled(false);
        merger.start();
        reportMergeStats();
        interstitialCancelled = false;
        ThreadUtils.postDelayed(interstitialAdTask, AUTO_SCROLL_DELAY);
    }

    /**
     * The flag covers a run already in progress, and removeCallbacks drops a run still queued.
     */
    private void cancelInterstitialAd() {
        Logger.log(TAG, "cancelInterstitialAd: ");
        interstitialCancelled = true;
        ThreadUtils.removeCallbacks(interstitialAdTask);
    }

    /**
     * Walks every clip once, counting media, effects, selected clips and keyframes, and builds a
     * "_"-joined list of operation tags. Each tag is added at most once, guarded by its flag. Tags
     * follow the order of the checks, not the clip order: a first clip with range.start 500 adds
     * "trim_", a second with a rotation adds "rotate_", and the result is "trim_rotate".
     */
    private void reportMergeStats() {
        StringBuilder opList = new StringBuilder();
        int videoCount = 0;
        int imageCount = 0;
        int effectCount = 0;
        int selectedCount = 0;
        int keyframeCount = 0;
        boolean hasReverse = ReverseDialog.hasReversedFiles();
        boolean trimFlag = false;
        boolean cropFlag = false;
        boolean bgmFlag = false;
        boolean subtitleFlag = false;
        boolean introFlag = false;
        boolean speedFlag = false;
        boolean pictureFlag = false;
        boolean canvasFlag = false;
        boolean rotateFlag = false;
        boolean imageDurationFlag = false;
        boolean introDurationFlag = false;
        boolean splitFlag = false;
        boolean mosaicFlag = false;
        boolean canvasOnlyFlag = false;
        boolean frameFlag = false;
        boolean filterFlag = false;
        int titleCount = clipList.titles.size();
        int overlayCount = clipList.overlays.size();
        int audioCount = clipList.audioClips.size();
        Iterator iter = clipList.clips.iterator();
        MediaClip item;

        while (iter.hasNext()) {
            item = (MediaClip) iter.next();

            if (item.isVideo()) {
                videoCount++;
            } else if (item.isImage()) {
                imageCount++;
            }

            effectCount += item.effects.size();

            if (item.isSelected()) {
                selectedCount++;
            }

            keyframeCount += item.getKeyframes().size();

            if (!trimFlag && (item.range.start != 0)) {
                opList.append("trim");
                opList.append("_");
                trimFlag = true;
            }

            if (!cropFlag && (item.transform != null)) {
                opList.append("crop");
                opList.append("_");
                cropFlag = true;
            }

            // Checks that depend only on the timeline fire on the first clip; an empty clip list
            // reports no tags at all.
            if (!bgmFlag && !clipList.titles.isEmpty()) {
                opList.append("bgm");
                opList.append("_");
                bgmFlag = true;
            }

            if (!subtitleFlag && !clipList.audioClips.isEmpty()) {
                opList.append("subtitle");
                opList.append("_");
                subtitleFlag = true;
            }

            if (!introFlag && item.isIntroOrOutro()) {
                opList.append("inoutro");
                opList.append("_");
                introFlag = true;
            }

            if (!speedFlag && !item.effects.isEmpty()) {
                opList.append("speed");
                opList.append("_");
                speedFlag = true;
            }

            if (!pictureFlag && !clipList.overlays.isEmpty()) {
                opList.append("picture");
                opList.append("_");
                pictureFlag = true;
            }

            if (!canvasFlag && (item.animation != null)) {
                opList.append("background");
                opList.append("_");
                canvasFlag = true;
            }

            if (!rotateFlag && (item.filter != null)) {
                opList.append("rotate");
                opList.append("_");
                rotateFlag = true;
            }

            if (!imageDurationFlag && item.isImage() && (item.getTimelinePosition() != IMAGE_DEFAULT_DURATION)) {
                opList.append("imageduration");
                opList.append("_");
                imageDurationFlag = true;
            }

            // Intro and outro clips are compared with 3000 ms, their default length.
            if (!introDurationFlag && item.isIntroOrOutro() && (item.getTimelinePosition() != 3000L)) {
                opList.append("introoutroduration");
                opList.append("_");
                introDurationFlag = true;
            }

            if (!splitFlag && (selectedCount > 0)) {
                opList.append("split");
                opList.append("_");
                splitFlag = true;
            }

            if (!mosaicFlag && (keyframeCount > 0)) {
                opList.append("mosaic");
                opList.append("_");
                mosaicFlag = true;
            }

            if (!canvasOnlyFlag && clipList.getSelection().isChanged()) {
                opList.append("canvas");
                opList.append("_");
                canvasOnlyFlag = true;
            }

            if (!frameFlag && (item.chromaKey != null)) {
                opList.append("frame");
                opList.append("_");
                frameFlag = true;
            }

            if (!filterFlag && (item.textOverlay != null)) {
                opList.append("filter");
                opList.append("_");
                filterFlag = true;
            }
        }

        // Drops the trailing separator that the last tag added.
        if ((opList.length() > 0) && (opList.charAt(opList.length() - 1) == '_')) {
            opList.setLength(opList.length() - 1);
        }

        MergeEventReporter.reportMergeSaveClick(
                videoCount,
                imageCount,
                opList.toString(),
                titleCount,
                overlayCount,
                audioCount,
                effectCount,
                selectedCount,
                keyframeCount,
                hasReverse,
                "merge"
        );
    }

    /**
     * Does nothing if no merge was ever started.
     */
    private void cancelMerge() {
        if (merger != null) {
            merger.cancel();
        }
    }

    /**
     * Each open method follows the same pattern: check the current clip, build the tool, set its
     * callback, bind it to the player, timeline, clip and launcher, record it as currentTool, and
     * show its panel. Cancelling calls cancelTool, which reloads the player without seeking back.
     */
    private void openTrimTool() {
        if (currentClip == null) {
            return;
        }

        TrimToolView tool = new TrimToolView(this);
        tool.setCallback(new TrimToolView.Callback() {
            @Override
            public void onTrimmed(MediaClip updatedClip) {
                if (currentClip == null) {
                    return;
                }

                // A trim changes the clip's length, so the timeline's times and tracks are
                // recomputed after the clip is replaced.
                clipList.updateClip(updatedClip);
                ProjectSaver.refreshTimes(clipList);
                ProjectSaver.refreshTracks(clipList);
            }

            @Override
            public void onCancel() {
                cancelTool();
            }
        });
        tool.bind(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(currentTool.getView());
    }

    private void openImageDurationTool() {
        if (currentClip == null) {
            return;
        }

        MergeImageToolView tool = new MergeImageToolView(this);
        tool.setCallback(new MergeImageToolView.MergeImageCallback() {
            @Override
            public void onApply(Timeline updatedList, MediaClip updatedClip, boolean isInserted) {
                // An insert changes the clip list, so the whole timeline is copied; otherwise only
                // the edited clip is replaced. Times and tracks are recomputed in both cases.
                if (isInserted) {
                    clipList.copyFrom(updatedList);
                } else {
                    clipList.updateClip(updatedClip);
                }

                ProjectSaver.refreshTimes(clipList);
                ProjectSaver.refreshTracks(clipList);
                MergeEventReporter.reportImageDurationConfirm(updatedClip.getTimelinePosition(), isInserted);
            }

            @Override
            public void onCancel() {
                cancelTool();
            }
        });
        tool.bind(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(currentTool.getView());
    }

    private void openCropTool() {
        if (currentClip == null) {
            return;
        }

        CropToolView tool = new CropToolView(this);
        // Cropping works on the player's own crop image view.
        tool.setCropImageView(mediaPlayer.getCropImageView());
        tool.setCallback(new CropToolView.CropToolCallback() {
            @Override
            public void onConfirm(MediaClip updatedClip) {
                clipList.updateClip(updatedClip);
                // The canvas selection follows the edit only when it refers to the same clip; only
                // the canvas is recomputed, since a crop does not change timing.
                clipList.getSelection().updateIfSameCanvas(updatedClip);
                ProjectSaver.refreshCanvas(clipList);
            }

            @Override
            public void onCancel() {
                cancelTool();
            }
        });
        tool.bindClip(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(currentTool.getView());
    }

    private void openMusicTool() {
        if (currentClip == null) {
            return;
        }

        // The music tool can swap its panel for an extra toolbar below the preview, and while it
        // does, the player's controls are disabled. onEditDone collapses that area, restores the
        // panel and exits with the playback position kept.
        BgmToolView tool = new BgmToolView(this);
        tool.setCallback(new BgmToolView.Callback() {
            @Override
            public void onToolbarShown(View toolbarView) {
                tool.getView().setVisibility(View.GONE);
                extraContainer.setVisibility(View.VISIBLE);
                extraContainer.addView(toolbarView);
                mediaPlayer.setMediaControllerEnable(false);
            }

            @Override
            public void onToolbarClosed() {
                tool.getView().setVisibility(View.VISIBLE);
                extraContainer.removeAllViews();
                extraContainer.setVisibility(View.GONE);
                mediaPlayer.setMediaControllerEnable(true);
            }

            @Override
            public void onVolumeChanged(float volume) {
                setClipVolume(volume);
            }

            @Override
            public void onTrackChanged(Timeline updatedList) {
                clipList.copyFrom(updatedList);
            }

            @Override
            public void onEditDone() {
                showExtraContainer(false);
                onToolbarClosed();
                exitToolMode(true);
            }
        });
        // Set before binding, so a tool opened while an item is loading starts paused.
        tool.setPaused(playerReady);
        tool.bindData(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(tool.getView());
        // The extra container is stretched below the preview only after the panel is shown;
        // onEditDone collapses it again.
        showExtraContainer(true);
    }

    private void openCaptionTool() {
        if (currentClip == null) {
            return;
        }

        SubtitleToolView tool = new SubtitleToolView(this);
        // The caption tool draws on the player's caption wall; its editor swaps with the panel in
        // the extra container the same way as the music tool.
        tool.setCaptionWall(mediaPlayer.getCaptionWall());
        tool.setCallback(new SubtitleToolView.SubtitleToolCallback() {
            @Override
            public void onEditorAttached(View editorView) {
                tool.getView().setVisibility(View.GONE);
                extraContainer.setVisibility(View.VISIBLE);
                extraContainer.addView(editorView);
                mediaPlayer.setMediaControllerEnable(false);
            }

            @Override
            public void onChanged() {
                tool.getView().setVisibility(View.VISIBLE);
                extraContainer.removeAllViews();
                extraContainer.setVisibility(View.GONE);
                mediaPlayer.setMediaControllerEnable(true);
            }

            @Override
            public void onSave(Timeline updatedList) {
                clipList.copyFrom(updatedList);
            }

            @Override
            public void onClose() {
                // Closing first restores the panel and the controls, then exits with the position
                // kept.
                onChanged();
                exitToolMode(true);
            }
        });
        tool.setPaused(playerReady);
        tool.initWithPlayer(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(tool.getView());
    }

    /**
     * The template container becomes editable before setup and goes back to read-only on cancel;
     * the keyboard is hidden on cancel and on export.
     */
    private void openIntroOutroTool() {
        if (currentClip == null) {
            return;
        }

        IntroOutroEditView tool = new IntroOutroEditView(this);
        tool.setCallback(new IntroOutroEditView.IntroOutroCallback() {
            @Override
            public void onConfirm(Timeline updatedList) {
                clipList.copyFrom(updatedList);
            }

            @Override
            public void onCancel() {
                hideKeyboard();
                mediaPlayer.setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode.READ_ONLY);
                exitToolMode(true);
            }

            @Override
            public void onExport() {
                hideKeyboard();
            }

            @Override
            public IntroOutroTemplateContainer getTemplateContainer() {
                return mediaPlayer.getIntroOutroView();
            }
        });
        mediaPlayer.setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode.EDITABLE);
        tool.setup(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(tool.getView());
    }

    private void openSpeedTool() {
        if (currentClip == null) {
            return;
        }

        SpeedToolView tool = new SpeedToolView(this);
        tool.setCallback(new SpeedToolView.SpeedToolCallback() {
            @Override
            public void onConfirm(MediaClip updatedClip) {
                // A speed change alters the clip's length, so times and tracks are recomputed.
                clipList.updateClip(updatedClip);
                ProjectSaver.refreshTimes(clipList);
                ProjectSaver.refreshTracks(clipList);
            }

            @Override
            public void onCancel() {
                cancelTool();
            }
        });
        tool.bind(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(tool.getView());
    }

    private void openPictureTool() {
        if (currentClip == null) {
            return;
        }

        PictureToolView tool = new PictureToolView(this);
        // Overlays are edited on the player's picture wall; confirming copies the whole timeline
        // back.
        tool.setPictureWall(mediaPlayer.getPictureWall());
        tool.setCallback(new PictureToolView.PictureToolListener() {
            @Override
            public void onConfirmed(Timeline updatedList) {
                clipList.copyFrom(updatedList);
            }

            @Override
            public void onCancelled() {
                exitToolMode(true);
            }
        });
        tool.setPaused(playerReady);
        tool.loadData(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(tool.getView());
    }

    private void openCanvasTool() {
        if (currentClip == null) {
            return;
        }

        MergeCanvasBackgroundView tool = new MergeCanvasBackgroundView(this);
        tool.setCallback(new MergeCanvasBackgroundView.CanvasPanelListener() {
            @Override
            public void onApply(Timeline updatedList, MediaClip updatedClip, boolean isRemoved) {
                // A removal copies the whole timeline, an edit replaces one clip, and the canvas
                // selection is always taken from the tool's timeline.
                if (isRemoved) {
                    clipList.copyFrom(updatedList);
                } else {
                    clipList.updateClip(updatedClip);
                }

                clipList.getSelection().copyFrom(updatedList.getSelection());
                ProjectSaver.refreshCanvas(clipList);
            }

            @Override
            public void onCancel() {
                cancelTool();
            }
        });
        tool.bind(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(tool.getView());
    }

    /**
     * The rotation is kept in the clip's RotationInfo and steps 90 degrees mod 360, so 270 becomes
     * 0. An existing crop rect is rotated from the old angle to the new one, so it still covers
     * the same region.
     */
    private void rotateClip() {
        MediaClip clip = currentClip;

        if (clip == null) {
            return;
        }

        if (clip.filter == null) {
            clip.filter = new RotationInfo();
        }

        int currentAngle = clip.filter.rotation;
        int newAngle = (clip.filter.rotation + 90) % 360;

        if (clip.transform != null) {
            clip.transform.cropRect = RotationUtils.rotateRegion(
                    currentAngle,
                    newAngle,
                    clip.transform.cropRect
            );
        }

        clip.filter.rotation = newAngle;
        clipList.updateClip(clip);
        clipList.getSelection().updateIfSameCanvas(clip);
        ProjectSaver.refreshCanvas(clipList);
        // The position is read before setDataSource reloads the player, and the player is then
        // sought to that value plus one.
        int playbackPosition = (int) mediaPlayer.getProgress() + 1;
        mediaPlayer.setDataSource(clipList);
        mediaPlayer.seekToProgress(playbackPosition);
        clipAdapter.notifyDataSetChanged();
    }

    private void openSplitTool() {
        if (currentClip == null) {
            return;
        }

        MergeSplitView tool = new MergeSplitView(this);
        tool.setCallback(new MergeSplitView.Callback() {
            @Override
            public void onSplit(Timeline updatedList, int position) {
                // The split adds a clip at position, so the item before it is redrawn and the new
                // one inserted without a full reload.
                clipList.copyFrom(updatedList);
                ProjectSaver.refreshTimes(clipList);
                ProjectSaver.refreshTracks(clipList);
                clipAdapter.notifyItemChanged(position - 1);
                clipAdapter.notifyItemInserted(position);
            }

            @Override
            public void onFinished() {
                resetToolView();
                // The view is reset at once, and the player is reloaded 300 ms later without
                // seeking back.
                ThreadUtils.postDelayed(() -> resetPlayer(), 300L);
            }

            private void resetPlayer() {
                refreshPlayerState(false);
            }
        });
        tool.bind(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(currentTool.getView());
    }

    private void openMosaicTool() {
        if (currentClip == null) {
            return;
        }

        MosaicToolView tool = new MosaicToolView(this);
        tool.setCallback(new MosaicToolView.Callback() {
            @Override
            public void onViewAttached(View attachedView) {
                tool.getView().setVisibility(View.GONE);
                extraContainer.setVisibility(View.VISIBLE);
                extraContainer.addView(attachedView);
                mediaPlayer.setMediaControllerEnable(false);
            }

            @Override
            public void onEditEnter() {
                tool.getView().setVisibility(View.VISIBLE);
                extraContainer.removeAllViews();
                extraContainer.setVisibility(View.GONE);
                mediaPlayer.setMediaControllerEnable(true);
            }

            @Override
            public void onMosaicInfoChanged(MediaClip updatedClip) {
                clipList.updateClip(updatedClip);
            }

            // Leaving mosaic editing collapses the extra area, restores the panel and controls,
            // then exits without seeking.
            @Override
            public void onEditExit() {
                showExtraContainer(false);
                onEditEnter();
                cancelTool();
            }
        });
        tool.bindPlayer(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(currentTool.getView());
        showExtraContainer(true);
    }

    /**
     * Opens without checking currentClip; the tool gets this activity as its request host and
     * loads frames after binding.
     */
    private void openFrameTool() {
        MergeFrameToolView tool = new MergeFrameToolView(this);
        tool.setCallback(new MergeFrameToolView.MergeFrameCallback() {
            @Override
            public void onSingleApply(MediaClip updatedClip) {
                clipList.updateClip(updatedClip);
            }

            @Override
            public void onListApply(Timeline updatedList) {
                clipList.copyFrom(updatedList);
            }

            @Override
            public void onCancel() {
                cancelTool();
            }
        });
        tool.setRequest(this);
        tool.bind(mediaPlayer, clipList, currentClip, toolbarController);
        tool.loadFrames(this);
        currentTool = tool;
        showTool(currentTool.getView());
    }

    private void openFilterTool() {
        Logger.log(TAG, "onVideoFilterClick");

        if (currentClip == null) {
            return;
        }

        MergeFilterPanel tool = new MergeFilterPanel(this);
        tool.setCallback(new MergeFilterPanel.Callback() {
            @Override
            public void onApply(Timeline updatedList, MediaClip updatedClip, boolean isRemoved) {
                if (isRemoved) {
                    clipList.copyFrom(updatedList);
                } else {
                    clipList.updateClip(updatedClip);
                }
            }

            @Override
            public void onCancel() {
                cancelTool();
            }
        });
        tool.setData(mediaPlayer, clipList, currentClip, toolbarController);
        currentTool = tool;
        showTool(currentTool.getView());
    }

    private void openReverseTool() {
        Logger.log(TAG, "onVideoReverseClick");

        if (currentClip == null) {
            return;
        }

        // Reversing runs as a dialog, not a panel, so currentTool and the toolbar stay as they
        // are.
        mediaPlayer.pause();
        ReverseDialog dialog = new ReverseDialog(this);
        dialog.setListener(new ReverseDialog.ReverseListener() {
            @Override
            public void onReversed(MediaClip updatedClip) {
                // After the reversed clip is ready, times and tracks are recomputed, the player
                // loads the timeline at that clip, and the clip is selected. The timeline's own
                // selection then goes back to the first clip.
                ProjectSaver.refreshTimes(clipList);
                ProjectSaver.refreshTracks(clipList);
                mediaPlayer.setData(clipList, updatedClip.clipId, true);
                selectClip(updatedClip, true, true);
                clipList.selectFirstClip();
            }

            @Override
            public void onError() {
                ToastUtils.showLongToast(R.string.fenix_generate_video_reverse_error);
            }

            @Override
            public void onCancelled() {
            }
        });
        dialog.reverse(currentClip);
    }

    /**
     * The toolbar collapses, the volume button is blocked, and the container holds only this
     * tool's view. Save stays disabled until resetToolView.
     */
    private void showTool(View toolView) {
        animateToolbarShow();
        volumeButtonAllowed = false;
        hideVolumeButton();
        toolsContainer.removeAllViews();
        toolsContainer.addView(toolView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        toolsContainer.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
    }

    /**
     * Shrinks the toolbar from its full height to 1 px over 100 ms and only then hides it, with a
     * darker status bar while the tool is open.
     */
    private void animateToolbarShow() {
        Window window = getWindow();

        if (window != null) {
            window.setStatusBarColor(Color.parseColor("#343434"));
        }

        ValueAnimator animator = ValueAnimator.ofInt(toolbarHeight, 1);
        MergeVideoAndImageActivity activity = this;
        animator.addUpdateListener(animation -> activity.hideToolbarStep(animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                toolbarLayout.setVisibility(View.GONE);
            }
        });
        animator.setDuration(100L);
        animator.start();
    }

    private void hideToolbarStep(ValueAnimator animation) {
        int animatedValue = (int) animation.getAnimatedValue();
        ViewGroup.LayoutParams lp = toolbarLayout.getLayoutParams();
        lp.height = animatedValue;
        toolbarLayout.setLayoutParams(lp);
    }

    /**
     * The toolbar is made visible first, so the 100 ms growth from 1 px to full height can be
     * seen, and the default status bar colour returns.
     */
    private void animateToolbarHide() {
        Window window = getWindow();

        if (window != null) {
            window.setStatusBarColor(getResources().getColor(R.color.fenix_colorPrimaryDark));
        }

        toolbarLayout.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(1, toolbarHeight);
        MergeVideoAndImageActivity activity = this;
        animator.addUpdateListener(animation -> activity.showToolbarStep(animation));
        animator.setDuration(100L);
        animator.start();
    }

    private void showToolbarStep(ValueAnimator animation) {
        ViewGroup.LayoutParams lp = toolbarLayout.getLayoutParams();
        int animatedValue = (int) animation.getAnimatedValue();
        lp.height = animatedValue;
        toolbarLayout.setLayoutParams(lp);
    }

    /**
     * Leaving without keeping edits means no seek back to the previous position.
     */
    private void cancelTool() {
        exitToolMode(false);
    }

    /**
     * persistChanges is passed on as resumePlayback: true seeks the reloaded player back to where
     * it was.
     */
    private void exitToolMode(boolean persistChanges) {
        resetToolView();
        refreshPlayerState(persistChanges);
    }

    /**
     * Undoes showTool: the toolbar returns, the panel is emptied, save is enabled, and the volume
     * button follows the current clip again.
     */
    private void resetToolView() {
        animateToolbarHide();
        toolsContainer.setVisibility(View.GONE);
        toolsContainer.removeAllViews();
        currentTool = null;
        saveButton.setEnabled(true);
        volumeButtonAllowed = true;
        updateVolumeButton(currentClip);
    }

    /**
     * The launcher records the player's current modes before they are reset to 0, and the progress
     * is read before setDataSource reloads the player.
     */
    private void refreshPlayerState(boolean resumePlayback) {
        toolbarController.prepareLaunch(
                clipList,
                mediaPlayer.getTranlationMode(),
                mediaPlayer.getRenderMode(),
                null
        );
        int position = (int) mediaPlayer.getProgress();
        mediaPlayer.setRenderMode(0);
        mediaPlayer.setTranslationMode(0);
        mediaPlayer.setDataSource(clipList);

        if (resumePlayback) {
            mediaPlayer.seekToProgress(position);
        }

        clipAdapter.notifyDataSetChanged();
    }

    /**
     * The function set follows the clip's kind; the intro/outro set also scrolls the strip back to
     * the start before the guide scroll.
     */
    private void updateToolPanel() {
        if (currentClip == null) {
            return;
        }

        if (functionAdapter == null) {
            return;
        }

        if (currentClip.isVideo()) {
            functionAdapter.showVideoFunctions();
        } else if (currentClip.isImage()) {
            functionAdapter.showImageFunctions();
        } else if (currentClip.isIntroOrOutro()) {
            functionAdapter.showIntroFunctions();
            functionRecyclerView.scrollToPosition(0);
        }

        scrollToFunction(functionAdapter.getGuidePosition());
    }

    /**
     * Back is handled in this order: an open tool takes it, then a running merge is cancelled,
     * then unsaved changes bring up the prompt, and only then does the activity close.
     */
    @Override
    public void onBackPressed() {
        if (handleToolBack()) {
            return;
        }

        if ((progressView != null) && (progressView.getVisibility() == View.VISIBLE)) {
            cancelMerge();
            return;
        }

        if (hasUnsavedChanges()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A visible tools container counts as an open tool even if currentTool is null, so back is
     * consumed either way.
     */
    private boolean handleToolBack() {
        if ((toolsContainer != null) && (toolsContainer.getVisibility() == View.VISIBLE)) {
            if (currentTool != null) {
                currentTool.start();
            }

            return true;
        }

        return false;
    }

    /**
     * Uses Timeline.equals; before the first load finishes the snapshot is null and nothing counts
     * as changed.
     */
    private boolean hasUnsavedChanges() {
        return (previousClipList != null) && !previousClipList.equals(clipList);
    }

    /**
     * Tapping outside dismisses the prompt and keeps editing; save runs startExport and give up
     * finishes the activity.
     */
    private void showExitDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setShowTitle(false);
        dialog.setShowCloseButton(false);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView iconView = dialogView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.fenix_share_guide_dialog_img);
        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = dialogView.findViewById(R.id.emoji_message);
        messageView.setText(R.string.fenix_cut_save_query);
        dialog.setView(dialogView);
        MergeVideoAndImageActivity activity = this;
        dialog.setPositiveButton(R.string.fenix_common_save, (dialogInterface, which) -> activity.onSaveConfirmed(dialogInterface, which));
        dialog.setNegativeButton(R.string.fenix_cut_save_query_giveup, (dialogInterface, which) -> activity.onGiveUpConfirmed(dialogInterface, which));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        MergeEventReporter.reportMergeBackDialogShow("function_main_view");
    }

    private void onSaveConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        startExport();
        MergeEventReporter.reportMergeBackDialogConfirmClick("function_main_view");
    }

    private void onGiveUpConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        finish();
        MergeEventReporter.reportMergeBackDialogCancelClick();
    }

    /**
     * Releases the player and the keyboard watcher, frees fonts, shows the interstitial for the
     * save-loading placement, and deletes reversed files.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        releaseKeyboardWatcher();
        FontManager.getInstance().release();
        InterstitialAds.showInterstitial(AdPlacement.INTERSTITIAL_VIDEO_SAVE_LOADING_AD);
        ReverseDialog.clearReversedFiles();
    }

    @Override
    public String getPageName() {
        // The class name is the page name used for tracking.
        return getClass().getName();
    }

    /**
     * The watcher is created once, and listening restarts on every call. On the device matched by
     * DeviceInfo's check, the subtitle tool is set up again. 50 ms later its padding uses the
     * system input method height instead of the reported height.
     */
    private void setupKeyboardWatcher() {
        if (keyboardWatcher == null) {
            keyboardWatcher = new KeyboardVisibilityDetector(getWindow().getDecorView());
            keyboardWatcher.setKeyboardListener(
                    new KeyboardVisibilityDetector.KeyboardListener() {
                        @Override
                        public void onKeyboardShown(int keyboardHeight) {
                            if (rootLayout == null) {
                                return;
                            }

                            if (DeviceInfo.isAsusX00pd()) {
                                if (currentTool instanceof SubtitleToolView) {
                                    SubtitleToolView subtitleTool = (SubtitleToolView) currentTool;
                                    subtitleTool.setupWall();
                                    rootLayout.postDelayed(() -> applyKeyboardPadding(subtitleTool), 50L);
                                }
                            } else {
                                if (currentTool instanceof SubtitleToolView) {
                                    SubtitleToolView subtitleTool = (SubtitleToolView) currentTool;
                                    subtitleTool.setEditToolBarPaddingBottom(keyboardHeight);
                                }
                            }
                        }

                        private void applyKeyboardPadding(SubtitleToolView subtitleTool) {
                            subtitleTool.setEditToolBarPaddingBottom(
                                    DeviceInfo.getInputMethodHeight(rootLayout.getContext())
                            );
                            subtitleTool.resumeEditor();
                        }

                        @Override
                        public void onKeyboardHidden() {
                            Logger.log(TAG, "keyboardHide....");

                            // A hidden keyboard sets the subtitle toolbar's bottom padding back to
                            // 0.
                            if (currentTool instanceof SubtitleToolView) {
                                SubtitleToolView subtitleTool = (SubtitleToolView) currentTool;
                                subtitleTool.setEditToolBarPaddingBottom(0);
                            }
                        }
                    }
            );
        }

        keyboardWatcher.startListening();
    }

    /**
     * Finishes first, shows the toast with the application context, which outlives this activity,
     * and opens the result screen. Durations are added up in milliseconds and reported in whole
     * seconds: a video measured at 4500 plus a 2000 ms image gives 6500, reported as 6.
     */
    private void onMergeComplete() {
        finish();
        ToastUtils.showLongToast(
                getApplicationContext(),
                R.string.fenix_cut_toast_success
        );
        VideoEditResultActivity.start(this, outputPath, outputFlag);

        if (exportClips != null) {
            int videoCount = 0;
            int imageCount = 0;
            int totalDuration = 0;
            Iterator iter = exportClips.iterator();

            while (iter.hasNext()) {
                MediaClip item = (MediaClip) iter.next();

                if (item.isVideo()) {
                    videoCount++;
                    // A video counts its measured length from TimelineMath; an image counts its
                    // timeline position.
                    totalDuration = (int) (totalDuration + TimelineMath.measureLength(0, item));
                } else if (item.isImage()) {
                    imageCount++;
                    totalDuration = (int) (totalDuration + item.getTimelinePosition());
                }
            }

            MergeEventReporter.reportMergeSuccess(
                    videoCount + imageCount,
                    videoCount,
                    imageCount,
                    totalDuration / 1000,
                    "main"
            );
        }

        saveButton.setEnabled(true);
    }

    private void releaseKeyboardWatcher() {
        if (keyboardWatcher != null) {
            keyboardWatcher.stopListening();
        }
    }

    /**
     * Only successful results with data reach the current tool; all others are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == RESULT_OK) && (data != null)) {
            if (currentTool != null) {
                currentTool.handleActivityResult(requestCode, data);
            }
        }
    }

    /**
     * The keyboard is hidden only when a view has focus, since the window token comes from that
     * view.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();

        if ((imm != null) && (currentFocus != null)) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }
}
