/*
 * Full-screen preview of an edited timeline, with an optional save that either exports the merged
 * video or hands control back to the caller. A caller invokes start(), which stores the timeline,
 * render and translation modes, function name, listener and finish callback in static fields;
 * onCreate reads those fields and finishes at once when no timeline was set. Once the player view
 * has been laid out, it gets the timeline and starts playing. Touches toggle the controller
 * overlay with a 300 ms fade, and a handler message hides it again after a delay. An export
 * snapshots the clips, runs a VideoEditor whose callbacks drive the progress view and
 * notification, and on success opens the result screen, runs the finish callback and closes.
 */
package com.briroro.recorder.components.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.Dimension;
import com.briroro.recorder.EditPreviewController;
import com.briroro.recorder.EditProgressNotifier;
import com.briroro.recorder.FenixRecorderApplication;
import com.briroro.recorder.MediaClip;
import com.briroro.recorder.MediaFileUtils;
import com.briroro.recorder.MergeEventReporter;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.PreviewContract;
import com.briroro.recorder.ProjectUtils;
import com.briroro.recorder.ReverseDialog;
import com.briroro.recorder.TimelineMath;
import com.briroro.recorder.Timeline;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.VideoEditor;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;
import com.briroro.recorder.main.videos.ui.VideoEditProgressView;

import java.util.ArrayList;
import java.util.List;

public class MergeVideoAndImagePreviewActivity extends BaseTrackedActivity {
    private static final int RENDER_MODE_FAST = 0;
    private static final int TRANSLATION_MODE_NO_EFFECT = 0;
    private static final String FUNCTION_MAIN_VIEW = "function_main_view";
    /**
     * What code the handler's delayed message carries; handleMessage hides the controls when it
     * receives this code.
     */
    private static final int MESSAGE_HIDE_CONTROLS = 1;
    private static final int MSG_HIDE_DELAY = 3000;

    /**
     * Handler on the creating thread that delivers the delayed hide message; onDestroy clears it
     * so no hide arrives after teardown.
     */
    protected Handler handler = new Handler(this::handleMessage);
    protected boolean controlsVisible;
    protected ObjectAnimator alphaAnimator;
    private EditPreviewController toolbar;
    private MergeMediaPlayer playerView;
    private VideoEditProgressView progressView;
    private EditProgressNotifier exportProgressDialog;

    private List<MediaClip> clipsSnapshot;
    private VideoEditor editTask;

    /**
     * Static launch state written by start() before the activity exists and read in onCreate;
     * finish() clears only the callback and the listener, so the timeline and modes stay until the
     * next start().
     */
    private static Timeline project;
    private static int renderMode;
    private static int translationMode;
    private static String functionName;
    private static PreviewContract functionListener;
    private static Runnable finishCallback;

    /**
     * Launches with no translation effect, the fast render mode and the "function_gif_convert"
     * function name, which matches no premium branch, so saving runs the callback and finishes
     * directly.
     */
    public static void start(Context context, Runnable action, Timeline project) {
        start(context, action, project, TRANSLATION_MODE_NO_EFFECT, RENDER_MODE_FAST, "function_gif_convert",
                null);
    }

    /**
     * Static fields must be assigned before startActivity, because onCreate reads them instead of
     * Intent extras.
     */
    public static void start(Context context, Runnable action, Timeline project, int rotation, int renderMode,
                             String function, PreviewContract listener) {
        finishCallback = action;
        MergeVideoAndImagePreviewActivity.project = project;
        translationMode = rotation;
        MergeVideoAndImagePreviewActivity.renderMode = renderMode;
        functionName = function;
        functionListener = listener;
        Intent intent = new Intent(context, MergeVideoAndImagePreviewActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fenix_merge_video_and_image_preview_activity);

        // With no timeline there is nothing to play, so the screen closes before any view is
        // initialised.
        if (project == null) {
            finish();
            return;
        }
        applyOrientation(project);
        initViews();

        // With no callback there is nothing for a function save to hand back to, so the save
        // button is hidden.
        if (finishCallback == null) {
            toolbar.hideSaveButton();
        }

        // Data source and playback are deferred until the player view has its layout size; the
        // listener removes itself so this runs once, and it returns early if the activity was
        // destroyed in the meantime.
        playerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (playerView == null || isDestroyed()) {
                    return;
                }
                playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                playerView.updateMosaics(project);
                playerView.setDataSource(project);
                playerView.start();
                showControls();
            }
        });

        // Every caller except the main view gets an "OK" label, because saving there finishes with
        // the callback instead of exporting.
        if (!TextUtils.equals(functionName, FUNCTION_MAIN_VIEW)) {
            toolbar.setSaveButtonText(getString(R.string.fenix_common_ok));
        }
        if (!TextUtils.isEmpty(functionName)) {
            MergeEventReporter.reportMergePreviewClick(functionName);
        }
    }

    /**
     * Locks the screen orientation to the shape of the output size; a missing timeline or size
     * leaves the orientation unchanged.
     */
    private void applyOrientation(Timeline project) {
        if (project == null) {
            return;
        }
        Dimension dimension = ProjectUtils.getOutputSize(project, null);
        if (dimension == null) {
            return;
        }
        // Square output goes to portrait because the test is width <= height; 1080x1920 gives
        // portrait and 1920x1080 gives landscape.
        if (dimension.getWidth() <= dimension.getHeight()) {
            // Set vertical screen
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Set horizontal screen
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        toolbar = new EditPreviewController(this);
        playerView = findViewById(R.id.merge_preview_player);
        playerView.setRenderMode(renderMode);
        playerView.setTranslationMode(translationMode);
        playerView.setWatermarkClosable(false);
        toolbar.setOnTouchListener(this::onPreviewTouch);
        toolbar.setOnBackClickListener(this::onBackClicked);
        toolbar.setOnSaveClickListener(this::onSaveClicked);
        playerView.setPlayerController(toolbar, 32);
        playerView.setErrorListener(MergeVideoAndImagePreviewActivity::onPlaybackError);

        progressView = findViewById(R.id.merge_preview_progress_view);
        progressView.setOnCancelClickListener(this::onCancelClicked);
        exportProgressDialog = new EditProgressNotifier(this);
    }

    /**
     * A press toggles the controller overlay.
     */
    private boolean onPreviewTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (controlsVisible) {
                hideControls();
            } else {
                showControls();
            }
        }
        // Returning false leaves the touch unconsumed, so the controller's own views still receive
        // it.
        return false;
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * The main view exports a merged video; every other function first lets the listener prepare,
     * then finishes through onFunctionSave.
     */
    private void onSaveClicked(View view) {
        if (TextUtils.equals(functionName, FUNCTION_MAIN_VIEW)) {
            onMainViewSave();
        } else {
            if (functionListener != null) {
                functionListener.prepare();
            }
            onFunctionSave(this);
        }
    }

    /**
     * Only video clips trigger the platform's generic playback-error toast; errors on any other
     * kind of clip are silent.
     */
    private static void onPlaybackError(MediaClip clip) {
        if (clip.isVideo()) {
            ToastUtils.showLongToast(android.R.string.VideoView_error_text_unknown);
        }
    }

    private void onCancelClicked(View view) {
        cancelMerge();
    }

    private boolean handleMessage(Message msg) {
        if (msg.what == MESSAGE_HIDE_CONTROLS) {
            hideControls();
        }
        return false;
    }

    private void showControls() {
        scheduleHide(MSG_HIDE_DELAY);
    }

    /**
     * Shows the controls if hidden and drops any pending hide; a non-zero timeout posts a new
     * delayed hide message, while 0 posts none, so the controls stay on screen (as during export).
     */
    private void scheduleHide(int timeout) {
        if (!controlsVisible) {
            onShow();
        }
        handler.removeMessages(MESSAGE_HIDE_CONTROLS);
        if (timeout != 0) {
            Message msg = handler.obtainMessage(MESSAGE_HIDE_CONTROLS);
            handler.sendMessageDelayed(msg, MSG_HIDE_DELAY);
        }
    }

    private void hideControls() {
        if (controlsVisible) {
            onHide();
        }
    }

    protected void onShow() {
        // While a fade is still running the request is dropped, so a second tap within the 300 ms
        // leaves controlsVisible unchanged.
        if (alphaAnimator != null && alphaAnimator.isRunning()) {
            // Ignore while an animation is still running
            return;
        }
        controlsVisible = true;
        toolbar.setButtonsEnable(true);
        // Start fade-in animation
        alphaAnimator = ObjectAnimator.ofFloat(toolbar, "alpha", 1f);
        alphaAnimator.setDuration(300);
        alphaAnimator.start();
    }

    /**
     * Visibility is marked false at once, but the buttons are disabled only when the fade-out
     * ends, so they stay enabled while fading.
     */
    protected void onHide() {
        if (alphaAnimator != null && alphaAnimator.isRunning()) {
            // Ignore while an animation is still running
            return;
        }
        controlsVisible = false;
        // Start fade-out animation
        alphaAnimator = ObjectAnimator.ofFloat(toolbar, "alpha", 0f);
        alphaAnimator.setDuration(300);
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                toolbar.setButtonsEnable(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alphaAnimator.start();
    }

    /**
     * Pauses playback and pins the controls visible before the export starts.
     */
    private void onMainViewSave() {
        playerView.pause();
        scheduleHide(0);
        beginExport();
    }

    /**
     * Crop, speed, mosaic and filter saves pass finishWithCallback to PremiumGate with their
     * feature tag; frame is gated only when some clip's chroma key is premium, and any other
     * function finishes directly.
     */
    private void onFunctionSave(Context context) {
        if (TextUtils.equals(functionName, "function_crop")) {
            PremiumGate.runIfPremium(context, this::finishWithCallback, "crop");
        } else if (TextUtils.equals(functionName, "function_speed")) {
            PremiumGate.runIfPremium(context, this::finishWithCallback, "speed");
        } else if (TextUtils.equals(functionName, "function_mosaic")) {
            PremiumGate.runIfPremium(context, this::finishWithCallback, "mosaic");
        } else if (TextUtils.equals(functionName, "function_frame")) {
            boolean openDialog = false;
            for (MediaClip clip : project.clips) {
                if (clip.chromaKey != null && clip.chromaKey.premium) {
                    openDialog = true;
                    break;
                }
            }
            if (openDialog) {
                PremiumGate.runIfPremium(context, this::finishWithCallback, "frame");
            } else {
                finishWithCallback();
            }
        } else if (TextUtils.equals(functionName, "function_filter")) {
            PremiumGate.runIfPremium(context, this::finishWithCallback, "filter");
        } else {
            finishWithCallback();
        }
    }

    /**
     * Runs the caller's callback before closing, so it sees the timeline as edited on this screen.
     */
    private void finishWithCallback() {
        if (finishCallback != null) {
            finishCallback.run();
        }
        finish();
    }

    /**
     * Clears the callback and listener so the static fields do not hold them after the screen
     * closes; the timeline reference is left in place.
     */
    @Override
    public void finish() {
        super.finish();
        finishCallback = null;
        functionListener = null;
    }

    /**
     * The snapshot list is reused across exports and refilled from the timeline's clips each time;
     * it is read again on success to report counts and length.
     */
    private void beginExport() {
        if (clipsSnapshot == null) {
            clipsSnapshot = new ArrayList<>();
        }
        // Intro and outro masks receive the bitmaps currently drawn by the player before the clip
        // list is copied.
        applyIntroOutroBitmaps();
        clipsSnapshot.clear();
        clipsSnapshot.addAll(project.clips);
        // An empty timeline shows a failure toast and starts no export.
        if (!hasClips()) {
            ToastUtils.showLongToast(R.string.fenix_common_video_fail);
            return;
        }
        startMerge();
    }

    private void applyIntroOutroBitmaps() {
        for (MediaClip clip : project.clips) {
            if (clip.isIntro() && clip.mask != null) {
                clip.mask.bitmap = playerView.getIntroOutroView().getIntroBitmap();
            } else if (clip.isOutro() && clip.mask != null) {
                clip.mask.bitmap = playerView.getIntroOutroView().getOutroBitmap();
            }
        }
    }

    private boolean hasClips() {
        return clipsSnapshot != null && clipsSnapshot.size() > 0;
    }

    /**
     * Playback is paused so the export does not compete with the preview.
     */
    private void startMerge() {
        playerView.pause();
        // Any running export is cancelled before editTask is replaced, so two editors never run
        // under this screen at once.
        cancelMerge();

        editTask = new VideoEditor(project, this);
        editTask.setListener(taskListener);
        editTask.start();

        reportPreviewEvent();
    }

    /**
     * Collects clip counts and a tag string describing which edits the timeline uses, then reports
     * them together with a "preview" source.
     */
    private void reportPreviewEvent() {
        int imported = 0;
        int recorded = 0;
        StringBuilder stringBuilder = new StringBuilder();
        int title = project.titles.size();
        int effect = project.overlays.size();
        int sound = project.audioClips.size();
        int reverse = ReverseDialog.hasReversedFiles() ? 1 : 0;
        int transitions = 0;
        int split = 0;
        int canvas = 0;

        boolean hasTrim = false;
        boolean hasTransform = false;
        boolean hasTitle = false;
        boolean hasAudio = false;
        boolean hasIntroOutro = false;
        boolean hasEffect = false;
        boolean hasOverlay = false;
        boolean hasAnimation = false;
        boolean hasFilter = false;
        boolean hasCustomImageDuration = false;
        boolean hasCustomIntroOutroDuration = false;
        boolean hasJunction = false;
        boolean hasMosaic = false;
        boolean hasCustomProportion = false;
        boolean hasFrame = false;
        boolean hasTextOverlay = false;

        // Each tag is appended at most once, guarded by its boolean, in the order it is first met
        // while walking the clips; tags that depend only on project state are also tested inside
        // this loop, so an empty clip list yields an empty string.
        for (MediaClip clip : project.clips) {
            if (clip.isVideo()) {
                imported++;
            } else if (clip.isImage()) {
                recorded++;
            }
            // Transition count sums each clip's effect list; split counts selected clips and
            // canvas sums keyframe counts.
            transitions += clip.effects.size();
            if (clip.isSelected()) {
                split++;
            }
            canvas += clip.getKeyframes().size();

            if (!hasTrim && clip.range.start != 0) {
                stringBuilder.append("trim").append("_");
                hasTrim = true;
            }
            if (!hasTransform && clip.transform != null) {
                stringBuilder.append("crop").append("_");
                hasTransform = true;
            }

            if (!hasTitle && !project.titles.isEmpty()) {
                stringBuilder.append("bgm").append("_");
                hasTitle = true;
            }
            if (!hasAudio && !project.audioClips.isEmpty()) {
                stringBuilder.append("subtitle").append("_");
                hasAudio = true;
            }
            if (!hasIntroOutro && clip.isIntroOrOutro()) {
                stringBuilder.append("inoutro").append("_");
                hasIntroOutro = true;
            }
            if (!hasEffect && !clip.effects.isEmpty()) {
                stringBuilder.append("speed").append("_");
                hasEffect = true;
            }

            if (!hasOverlay && !project.overlays.isEmpty()) {
                stringBuilder.append("picture").append("_");
                hasOverlay = true;
            }

            if (!hasAnimation && clip.animation != null) {
                stringBuilder.append("background").append("_");
                hasAnimation = true;
            }
            if (!hasFilter && clip.filter != null) {
                stringBuilder.append("rotate").append("_");
                hasFilter = true;
            }
            // An image clip adds its tag only when its timeline position differs from 2000; intro
            // and outro clips are compared against 3000 instead.
            if (!hasCustomImageDuration && clip.isImage()) {
                if (clip.getTimelinePosition() != 2000L) {
                    stringBuilder.append("imageduration").append("_");
                    hasCustomImageDuration = true;
                }
            }
            if (!hasCustomIntroOutroDuration && clip.isIntroOrOutro()) {
                if (clip.getTimelinePosition() != 3000L) {
                    stringBuilder.append("introoutroduration").append("_");
                    hasCustomIntroOutroDuration = true;
                }
            }
            if (!hasJunction && split > 0) {
                stringBuilder.append("split").append("_");
                hasJunction = true;
            }
            if (!hasMosaic && canvas > 0) {
                stringBuilder.append("mosaic").append("_");
                hasMosaic = true;
            }
            if (!hasCustomProportion && project.getSelection().isChanged()) {
                stringBuilder.append("canvas").append("_");
                hasCustomProportion = true;
            }

            if (!hasFrame && clip.chromaKey != null) {
                stringBuilder.append("frame").append("_");
                hasFrame = true;
            }

            if (!hasTextOverlay && clip.textOverlay != null) {
                stringBuilder.append("filter").append("_");
                hasTextOverlay = true;
            }
        }

        // Removes the trailing separator; a trimmed clip plus a clip with a filter gives
        // "trim_rotate_", which becomes "trim_rotate".
        if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == '_') {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }

        MergeEventReporter.reportMergeSaveClick(imported, recorded, stringBuilder.toString(),
                title, effect, sound, transitions,
                split, canvas, reverse != 0, "preview");
    }

    @Override
    public void onBackPressed() {
        // While the export progress is visible, back cancels the merge instead of leaving the
        // screen.
        if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
            cancelMerge();
        } else {
            super.onBackPressed();
        }
    }

    private void cancelMerge() {
        if (editTask != null) {
            editTask.cancel();
        }
    }

    /**
     * Animator, pending hide messages and player are released before the base teardown.
     */
    @Override
    public void onDestroy() {
        releaseAnimator();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (playerView != null) {
            playerView.release();
        }
        super.onDestroy();
    }

    private void releaseAnimator() {
        if (alphaAnimator != null) {
            // Listeners are removed first, so ending or cancelling the fade here cannot trigger
            // the fade-out listener on a screen that is going away.
            alphaAnimator.removeAllListeners();
            alphaAnimator.end();
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * Export callbacks that drive both the in-screen progress view and the progress notification.
     */
    private VideoEditor.Callback taskListener = new VideoEditor.Callback() {
        @Override
        public void onStart() {
            progressView.show();
        }

        @Override
        public void onProgress(int progress) {
            progressView.setProgress(progress);
            exportProgressDialog.updateProgress(progress);
        }

        @Override
        public void onSuccess(String outputPath, boolean tmp) {
            // The output file is registered through the application context, so the call does not
            // depend on this activity, which finishes right after.
            MediaFileUtils.registerVideoAsync(FenixRecorderApplication.getAppContext(), outputPath, tmp);

            progressView.hide();
            exportProgressDialog.cancelNotification();
            ToastUtils.showLongToast(MergeVideoAndImagePreviewActivity.this.getApplicationContext(), R.string.fenix_cut_toast_success);
            VideoEditResultActivity.start(MergeVideoAndImagePreviewActivity.this, outputPath, tmp);

            // The caller's callback runs after the result screen has been started and before this
            // screen finishes.
            if (finishCallback != null) {
                finishCallback.run();
            }
            if (clipsSnapshot != null) {
                int videoCount = 0;
                int photoCount = 0;
                // Videos add their measured length and images add their timeline position; the
                // report divides the total by 1000 with integer division, so a total of 4500
                // reports 4.
                int totalLength = 0;
                for (MediaClip clip : clipsSnapshot) {
                    if (clip.isVideo()) {
                        videoCount++;
                        totalLength += TimelineMath.measureLength(0, clip);
                    } else if (clip.isImage()) {
                        photoCount++;
                        totalLength += clip.getTimelinePosition();
                    }
                }
                int selectedCount = videoCount + photoCount;
                MergeEventReporter.reportMergeSuccess(selectedCount, videoCount, photoCount,
                        totalLength / 1000, "preview");
            }
            finish();
        }

        // A failed export restores playback and removes the progress UI without a toast.
        @Override
        public void onError(Exception e) {
            resumePlayer();
            progressView.hide();
            exportProgressDialog.cancelNotification();
        }

        // Same cleanup as an error, with a cancel event reported as well.
        @Override
        public void onCancel() {
            resumePlayer();
            progressView.hide();
            exportProgressDialog.cancelNotification();
            MergeEventReporter.reportMergeSaveCancelClick("preview");
        }
    };

    /**
     * Playback follows the activity lifecycle, resuming here and pausing in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayer();
    }

    private void resumePlayer() {
        if (playerView != null) {
            playerView.resume();
        }
    }

    private void pausePlayer() {
        if (playerView != null) {
            playerView.pause();
        }
    }
}
