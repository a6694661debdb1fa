/*
 * Panel for picking and blurring a clip's background image. bind takes the player, a timeline and
 * the clip, keeps a copy of the clip as the baseline, and fills the picker and blur bar from the
 * clip's background info. Picking a picture loads its bitmap by type, puts a new
 * BackgroundImageInfo on the clip, updates the timeline and asks the player to re-render that
 * clip; the blur bar writes straight into that info. On confirm, applyBackgroundThen writes types
 * 3 and 4 to a file on a background thread and marks them type 3, then calls back on the main
 * thread.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.canvasandbackground.bgpicture.toolview.PicturesShowView;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BackgroundToolView extends ConstraintLayout {
    private Context context;
    private MergeCanvasBackgroundView containerView;
    private CheckBox selectAllCheckBox;
    private SeekBar blurSeekBar;
    /**
     * initialBlur is the blur taken at bind time and currentBlur follows the seek bar;
     * isBlurChanged reports whether they differ.
     */
    private int initialBlur;
    private int currentBlur;
    private PicturesShowView picturesView;
    /**
     * Copy of the clip made in bind; hasBackgroundChanged compares the live clip against it.
     */
    private MediaClip initialClip;
    /**
     * Forwards picker events: add and list updates are only reported, a selection applies the
     * picture, and selecting none clears the background.
     */
    private PicturesShowView.OnSelectedListener pickerListener = new PicturesShowView.OnSelectedListener() {
        @Override
        public void onAddPicture() {
            MergeEventReporter.reportBackgroundAddClick();
        }

        @Override
        public void onListUpdated() {
            MergeEventReporter.reportBackgroundSelectConfirmClick();
        }

        @Override
        public void onItemSelected(PicturesShowView view, PicturesShowView.PictureItem item) {
            if (item == null) {
                return;
            }
            Bitmap bitmap = loadPickedBitmap(item);
            applyPickedBitmap(bitmap, item);
            // Runs after the clip already holds the new background, so the aspect check measures
            // the clip with that background applied.
            checkProportion(backgroundClip, project);
        }

        @Override
        public void onSelectNone(PicturesShowView view) {
            clearBackground();
        }
    };
    /**
     * The clip passed to bind. Picks, clears and blur changes write directly to its animation
     * field, so bind must come before any of them.
     */
    private MediaClip backgroundClip;
    private PicturesShowView.PictureItem selectedPicture;
    private MergeMediaPlayer mergePlayer;
    private Timeline project;

    public BackgroundToolView(Context context) {
        this(context, null);
    }

    public BackgroundToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackgroundToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View.inflate(context, R.layout.fenix_merge_background_tool_layout, this);
        selectAllCheckBox = findViewById(R.id.fenix_merge_background_selectall_checkbox);
        blurSeekBar = findViewById(R.id.fenix_merge_background_blur_seek_bar);
        picturesView = findViewById(R.id.fenix_merge_background_picture_show_view);
        picturesView.setOnSelectedListener(pickerListener);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.d("bckgndtlvw", "blur val = " + progress);
                // currentBlur is updated even when no background is set, so a picture picked later
                // starts with this blur through applyPickedBitmap.
                currentBlur = progress;
                // With no background info there is nothing to store the blur on, so the player is
                // not told either.
                if (backgroundClip.animation != null) {
                    backgroundClip.animation.blur = progress;
                    applyBlur(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setContainerView(MergeCanvasBackgroundView containerView) {
        this.containerView = containerView;
    }

    /**
     * Only a changed background of type 3 (read from a path) or type 4 (held as a bitmap) needs a
     * file written before applying; anything else can be applied directly.
     */
    public boolean isBackgroundValid() {
        return hasBackgroundChanged() && backgroundClip.animation != null &&
                (backgroundClip.animation.type == 4 || backgroundClip.animation.type == 3);
    }

    /**
     * File writing happens off the main thread. The callback still runs on the main thread even
     * when nothing could be saved.
     */
    public void applyBackgroundThen(final Runnable callback) {
        ThreadUtils.runOnBackground(() -> saveBackgroundThen(callback));
    }

    /**
     * Runs on a background thread. Once a path is saved the background is type 3, so it is read
     * from the saved path rather than from a bitmap or resource. The callback is posted back to
     * the main thread.
     */
    private void saveBackgroundThen(Runnable callback) {
        String savedPath = getBackgroundPath(backgroundClip.animation);
        if (savedPath != null) {
            backgroundClip.animation.path = savedPath;
            backgroundClip.animation.type = 3;
        }
        ThreadUtils.runOnMainThread(() -> runIfNotNull(callback));
    }

    private static void runIfNotNull(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    public boolean isSelectAllChecked() {
        return selectAllCheckBox.isChecked();
    }

    public BackgroundImageInfo getBackgroundInfo() {
        return backgroundClip.animation;
    }

    public boolean isBlurChanged() {
        return initialBlur != currentBlur;
    }

    /**
     * Type 3 keeps or rewrites its existing file, and type 4 writes its bitmap. A null info or any
     * other type returns null, so saveBackgroundThen leaves the info unchanged.
     */
    private String getBackgroundPath(BackgroundImageInfo bgInfo) {
        if (bgInfo != null) {
            if (bgInfo.type == 3) {
                return ensureBackgroundFile(bgInfo);
            } else if (bgInfo.type == 4) {
                return saveBitmapToFile(bgInfo.bitmap);
            }
        }
        return null;
    }

    private String saveBitmapToFile(Bitmap bitmap) {
        String outputPath = null;
        // A null or recycled bitmap writes nothing and returns null.
        if (bitmap != null && !bitmap.isRecycled()) {
            //每张生成的图片的名字不一样，每次保存的都是一张新的图片，不覆盖
            String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
            String folderPath = StoragePaths.sourceFolders.getDirectory();
            // Without a source folder there is nowhere to write, so null is returned and the type
            // stays as it was.
            if (folderPath == null) {
                return null;
            }
            outputPath = folderPath + File.separator + date + ".jpg";
            File file = new File(outputPath);
            BitmapUtils.saveBitmap(file, bitmap);
        }
        return outputPath;
    }

    /**
     * setLastModified doubles as a check that the file can still be touched. If it fails, the old
     * file is deleted and the in-memory bitmap is saved under a new name, and that new path is
     * returned. Otherwise the existing path is kept.
     */
    private String ensureBackgroundFile(BackgroundImageInfo bgInfo) {
        try {
            File file = new File(bgInfo.path);
            if (!file.setLastModified(System.currentTimeMillis())) {
                FileUtils.deleteFile(file);
                return saveBitmapToFile(bgInfo.bitmap);
            }
        } catch (IllegalArgumentException exception) {
        }
        return bgInfo.path;
    }

    public boolean hasBackgroundChanged() {
        return !ListUtils.isSameClip(initialClip, backgroundClip);
    }

    /**
     * The picked item keeps the loaded bitmap for later reuse. A fresh info object takes the
     * item's fields plus the current slider blur. The timeline is updated before the player
     * re-renders, so the re-render sees the new clip.
     */
    private void applyPickedBitmap(Bitmap bitmap, PicturesShowView.PictureItem item) {
        item.bitmap = bitmap;
        selectedPicture = item;
        BackgroundImageInfo bgInfo = new BackgroundImageInfo();
        bgInfo.bitmap = bitmap;
        bgInfo.path = item.path;
        bgInfo.resId = item.resId;
        bgInfo.type = item.type;
        bgInfo.blur = currentBlur;
        backgroundClip.animation = bgInfo;
        project.updateClip(backgroundClip);
        refreshPlayerBackground();
    }

    /**
     * Removes the background from the clip and re-renders. The next confirm then sees a null info,
     * and isBackgroundValid returns false.
     */
    private void clearBackground() {
        selectedPicture = null;
        backgroundClip.animation = null;
        project.updateClip(backgroundClip);
        refreshPlayerBackground();
    }

    /**
     * Asks the player to re-run its background renderer for this clip's id. This does nothing
     * until bind has supplied a player.
     */
    private void refreshPlayerBackground() {
        if (mergePlayer != null) {
            mergePlayer.seekRenderer(backgroundClip.getClipId(), "BackgroundRender");
        }
    }

    private void applyBlur(int val) {
        if (mergePlayer != null) {
            mergePlayer.setBackgroundBlur(val);
        }
    }

    /**
     * Type 2 reads a drawable resource, type 3 decodes the file at the item's path, and type 4
     * reuses the item's own bitmap. Any other type yields null.
     */
    private Bitmap loadPickedBitmap(PicturesShowView.PictureItem item) {
        Bitmap bitmap = null;
        if (item == null) {
            return null;
        }
        if (item.type == 2) {
            // The resource must be a BitmapDrawable, or the cast throws.
            bitmap = ((BitmapDrawable) getResources().
                    getDrawable(item.resId)).getBitmap();
        } else if (item.type == 3) {
            bitmap = BitmapUtils.loadBitmap(item.path);
        } else if (item.type == 4) {
            bitmap = item.bitmap;
        }
        return bitmap;
    }


    /**
     * Must be called before the panel is used. It sets the aspect-prompt flag to true, so the
     * first pick after each bind may show the proportion warning. The select-all box always starts
     * checked.
     */
    public void bind(MergeMediaPlayer mergePlayer, Timeline project, MediaClip clip) {
        this.mergePlayer = mergePlayer;
        this.project = project;
        this.backgroundClip = clip;
        initialClip = clip.copy();
        // With no background nothing is preselected, and blur starts at 2, the same default as
        // BackgroundImageInfo.
        if (backgroundClip.animation == null) {
            selectedPicture = null;
            initialBlur = 2;
        } else {
            // The current background is rebuilt as a picker item, so the picker can show it as
            // selected.
            PicturesShowView.PictureItem item = new PicturesShowView.PictureItem();
            item.type = backgroundClip.animation.type;
            item.resId = backgroundClip.animation.resId;
            item.path = backgroundClip.animation.path;
            item.bitmap = backgroundClip.animation.bitmap;
            selectedPicture = item;
            initialBlur = backgroundClip.animation.blur;
        }
        picturesView.showVideoItem(backgroundClip.path, getBackgroundStartTime(backgroundClip), selectedPicture);
        selectAllCheckBox.setChecked(true);
        // The bar and the player both start at the bind-time blur.
        blurSeekBar.setProgress(initialBlur);
        applyBlur(initialBlur);
        VideoEditConfigStore.getInstance(context).setBackgroundAspectPromptShown(true);
    }

    /**
     * 计算视频片段作为背景时所用的第一帧位置。
     * 模式为2时：起始点小于等于0取结束点，否则取0；其它模式取起始点。
     */
    private long getBackgroundStartTime(MediaClip clip) {
        long startPos = 0;
        if (clip != null && clip.isVideo()) {
            TrimRange range = clip.range;
            if (range != null) {
                if (range.mode == 2) {
                    // For example, mode 2 with start 0 and end 3000 gives 3000, while mode 2 with
                    // start 500 gives 0.
                    if (range.start <= 0) {
                        startPos = range.end;
                    } else {
                        startPos = 0;
                    }
                } else {
                    startPos = range.start;
                }
            }
            // Negative positions are clamped to 0. Non-video clips and clips without a range stay
            // at 0.
            startPos = Math.max(0, startPos);
        }
        return startPos;
    }


    /**
     * Shows the similar-proportions warning at most once per bind, because the flag is cleared at
     * the end whether or not the toast appeared.
     */
    private void checkProportion(MediaClip clip, Timeline timeline) {
        if (clip == null || timeline == null ||
                !VideoEditConfigStore.getInstance(context).isBackgroundAspectPromptShown()) {
            return;
        }
        Dimension bgDimension = ProjectUtils.getDimension(clip, null);
        Dimension projectDimension = ProjectUtils.getDimension(timeline, null);
        // For example, a 1080x1920 background (0.5625) and a 720x1280 project (0.5625) differ by
        // 0, which is under 0.02, so the warning shows.
        if (Math.abs(bgDimension.getWidth() * 1.0f / bgDimension.getHeight()
                - projectDimension.getWidth() * 1.0f / projectDimension.getHeight()) < 0.02f) {
            ToastUtils.showLongToast(R.string.fenix_video_and_canvas_similar_proportions_warnning);
            MergeEventReporter.reportCanvasAspectRatioToastShowEvent();
        }
        VideoEditConfigStore.getInstance(context).setBackgroundAspectPromptShown(false);
    }


    public void onActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
            // Request 1000 carries picked media under SELECTED_MEDIAS. Only the first item's path
            // is opened in the cropper, and an empty list is ignored.
            case 1000:
                ArrayList<ImageItem> items = data.getParcelableArrayListExtra(
                        "SELECTED_MEDIAS");
                if (items != null && items.size() > 0) {
                    String path = items.get(0).getPath();
                    if (picturesView != null) {
                        picturesView.openCropper(path);
                    }
                }
                break;
            default:
                break;
        }
    }
}
