/*
 * Hosts the merge editor's preview. It inflates a layered layout with a GL video view, an
 * intro/outro template, overlay and foreground stacks, a crop view and a controller slot, and it
 * attaches mosaic, blur, image-background and optional color filters to the video view. Playback,
 * data and listener calls are forwarded to a MergeRender created during construction. The picture
 * is fitted into the area left beside the controller strip; if that area has no size yet, the
 * request is stored and replayed from onLayout. Render status changes are relayed to listeners
 * registered here, and filter errors are reported and logged on the main thread.
 */
package com.briroro.recorder.main.videos.merge.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ScaleTypeUtil;
import com.briroro.recorder.Dimension;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.MergeEventReporter;
import com.briroro.recorder.Logger;
import com.briroro.recorder.CaptionWallController;
import com.briroro.recorder.MediaClip;
import com.briroro.recorder.Timeline;
import com.briroro.recorder.MergeRender;
import com.briroro.recorder.IntroOutroInfo;
import com.briroro.recorder.MosaicSegment;
import com.briroro.recorder.PictureWallController;
import com.briroro.recorder.ControllerFrameLayout;
import android.support.constraint.ConstraintSet;
import com.briroro.recorder.GaussianBlurFilter2;
import com.briroro.recorder.BaseFilter;
import com.briroro.recorder.FilterErrorListener;
import com.briroro.recorder.ScaleAndMoveFilter;
import com.briroro.recorder.FilterStage;
import com.briroro.recorder.FilterFactory;
import com.briroro.recorder.FilterType;
import com.briroro.recorder.GaussianBlurFilter3;
import com.briroro.recorder.MosaicWall;
import com.briroro.recorder.main.picture.crop.CropImageView;
import com.briroro.recorder.main.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;
import com.briroro.recorder.module.player.exo.MergeExoGLVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * initRender registers this view as the render's StatusListener, and onStatus relays each status
 * to statusListeners.
 */
public class MergeMediaPlayer extends ConstraintLayout implements MergeRender.StatusListener {

    //--------------UI-----------------//
    private ConstraintLayout mediaContainer;
    /**
     * GL surface that owns the filter chain; layers are added to it in the BEFORE, VIDEO and AFTER
     * stages.
     */
    private MergeExoGLVideoView videoPlayer;
    private IntroOutroTemplateContainer introOutroContainer;
    private ConstraintLayout mediaPlayerLayout;
    private FrameLayout controllerContainer;
    private FrameLayout overlayContainer;
    private FrameLayout foregroundContainer;
    private CaptionWallController captionWall;
    /**
     * Full-size image overlay, added after the caption wall, so it draws above both the picture
     * and caption walls.
     */
    private ImageView frameContainer;
    private PictureWallController pictureWall;
    private MosaicWall mosaicWall;
    /**
     * Image background, enabled only by setBackgroundBitmap and toggled opposite to blurLayer.
     */
    private GaussianBlurFilter3 backgroundLayer;
    /**
     * Blurred-video background whose input size, rotation and crop region are kept in step with
     * the video.
     */
    private GaussianBlurFilter2 blurLayer;
    /**
     * Color filter in the AFTER stage; it stays null when FilterFactory returns no filter for the
     * chosen type.
     */
    private BaseFilter magicFilterLayer;
    private CropImageView cropImageView;
    private boolean watermarkClosable = true;
    /**
     * 16 reserves a fixed-height controller strip below the picture, and 32 lets the controller
     * cover the container. The value is changed only by setPlayerController and is read when
     * sizing the display area.
     */
    private int renderMode = 16;
    /**
     * Starts at NONE, so calling setMagicFilter(NONE) before any other type is a no-op.
     */
    private FilterType magicFilter = FilterType.NONE;
    //-----------------------------------//
    private boolean pendingLayout = false;
    /**
     * Together with pendingHeight, this holds a video size waiting for a layout pass; -1 means
     * nothing is pending.
     */
    private int pendingWidth=-1;
    private int pendingHeight=-1;
    //-----------------------------------//
    private MergeRender mergeRender;
    private ControllerFrameLayout playerController;
    private List<MergeRender.StatusListener> statusListeners=new ArrayList<>();

    public MergeMediaPlayer(Context context) {
        super(context);
        init(context);
    }

    public MergeMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MergeMediaPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The view tree and filter layers are built before the render is created.
     */
    private void init(Context context) {
        initViews(context);
        initRender();
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.fenix_merge_media_player_layout, this);

        mediaContainer = findViewById(R.id.merge_media_player_container);
        videoPlayer = findViewById(R.id.merge_video_player);
        controllerContainer = findViewById(R.id.merge_controller_container);
        overlayContainer = findViewById(R.id.merge_overlay_container);
        mediaPlayerLayout = findViewById(R.id.merge_media_player);
        introOutroContainer = findViewById(R.id.merge_intro_outro_container);
        cropImageView = findViewById(R.id.merge_crop_view);
        foregroundContainer=findViewById(R.id.merge_media_player_foreground_container);

        // The preview starts with intro/outro templates in read-only mode.
        setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode.READ_ONLY);

        captionWall = new CaptionWallController(getContext());
        pictureWall = new PictureWallController(getContext());
        // The picture wall is inserted at index 0, so it sits beneath the caption wall and beneath
        // any child the inflated overlay container already holds.
        addOverlay(pictureWall.getView(), 0);
        addOverlay(captionWall.getView());

        frameContainer = new ImageView(getContext());
        // FIT_XY stretches the frame image to fill the overlay, whatever its aspect ratio.
        frameContainer.setScaleType(ImageView.ScaleType.FIT_XY);
        frameContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addOverlay(frameContainer);

        initLayers();
    }

    private void initLayers() {
        //Create MosaicWall
        mosaicWall = new MosaicWall();
        mosaicWall.setErrorListener(errorListener);
        // Mosaics are drawn in the VIDEO stage, on the clip itself rather than on the background.
        videoPlayer.addLayer(mosaicWall, FilterStage.VIDEO);

        //Create Background
        backgroundLayer = new GaussianBlurFilter3();
        backgroundLayer.setErrorListener(errorListener);
        // The image background stays off until setBackgroundBitmap supplies an image.
        backgroundLayer.setEnabled(false);
        videoPlayer.addLayer(backgroundLayer, FilterStage.BEFORE);

        //Create BlurFilter
        blurLayer = new GaussianBlurFilter2();
        blurLayer.setEnabled(false);
        blurLayer.setErrorListener(errorListener);
        videoPlayer.addLayer(blurLayer, FilterStage.BEFORE);

        // Each time the video reports a new size or rotation, the blur layer's input size is
        // updated to match the frame.
        videoPlayer.setOnVideoChangeListener((width, height, rotationDegree) -> {
            setBlurLayerSize(width, height, rotationDegree);
        });
    }

    private void setBlurLayerSize(int width, int height, int rotationDegree) {
        blurLayer.setInputSize(width, height, rotationDegree);
    }

    public CaptionWallController getCaptionWall() {
        return captionWall;
    }

    /**
     * Swaps the AFTER-stage color filter. If the type is the same, nothing happens; otherwise the
     * old layer is removed before the new one is created and added.
     */
    public void setMagicFilter(FilterType magicFilter) {
        if (this.magicFilter == magicFilter) {
            return;
        }

        if (magicFilterLayer != null) {
            videoPlayer.removeLayer(magicFilterLayer, FilterStage.AFTER);
            magicFilterLayer = null;
        }

        // The type is recorded before the filter is created, so a later call with the same type
        // returns early even when the factory returned null.
        this.magicFilter = magicFilter;

        magicFilterLayer = FilterFactory.createFilter(magicFilter);
        if (magicFilterLayer != null) {
            magicFilterLayer.setErrorListener(errorListener);
            videoPlayer.addLayer(magicFilterLayer, FilterStage.AFTER);
        }
    }

    public PictureWallController getPictureWall() {
        return pictureWall;
    }

    public MosaicWall getMosaicWall() {
        return mosaicWall;
    }

    /**
     * Copies every mosaic keyframe of every clip into the wall by segment id, then refreshes once.
     * A null timeline leaves the wall untouched, and this method only adds entries.
     */
    public void updateMosaics(Timeline timeline) {
        if (timeline == null) {
            return;
        }
        for (MediaClip itemContent : timeline.clips) {
            List<MosaicSegment> mosaicsInItem = itemContent.getKeyframes();
            for (MosaicSegment mosaicInItem : mosaicsInItem) {
                mosaicWall.addMosaic(mosaicInItem.segmentId, mosaicInItem.mosaicItem);
            }
        }
        mosaicWall.refresh();
    }

    public ImageView getFrameContainer() {
        return frameContainer;
    }

    public void setEnableScaleAndMove(boolean enable) {
        videoPlayer.setEnableScaleAndMove(enable);
    }

    public void setOnScaleAndMoveListener(ScaleAndMoveFilter.ScaleListener listener) {
        videoPlayer.setOnScaleAndMoveListener(listener);
    }

    public CropImageView getCropImageView() {
        return cropImageView;
    }

    public void setVideoVolume(float volume) {
        videoPlayer.setVolume(volume);
    }

    public void setScale(float scale) {
        videoPlayer.setScale(scale);
    }

    public void resetTransform() {
        videoPlayer.resetTransform();
    }

    /**
     * Replaces whatever controller was in the slot, sizes it for the mode, rewires the
     * constraints, then requests layout so the display area is recomputed with the new renderMode.
     */
    public void setPlayerController(ControllerFrameLayout controller, int mode) {
        playerController = controller;
        renderMode = mode;

        controllerContainer.removeAllViews();
        controllerContainer.addView(controller, createControllerParams(mode));
        applyControllerConstraints(mode);
        requestLayout();
    }

    public void setMediaControllerEnable(boolean enable) {
        if (playerController != null) {
            playerController.setControllerEnable(enable);
        }
    }

    /**
     * Mode 16 uses the fixed controller height from resources; every other mode makes the
     * controller fill its container.
     */
    private FrameLayout.LayoutParams createControllerParams(int mode) {
        int height;
        if (mode == 16) {
            height = getResources().getDimensionPixelOffset(R.dimen.fenix_merge_media_controller_height);
        } else {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        return params;
    }

    /**
     * Clones the container's current constraints, edits the controller and player links, and
     * applies them back. Modes other than 16 and 32 reapply the cloned constraints unchanged.
     */
    private void applyControllerConstraints(int mode) {
        ConstraintSet setting = new ConstraintSet();
        setting.clone(mediaContainer);

        if (mode == 16) {
            setting.clear(R.id.merge_controller_container, ConstraintLayout.LayoutParams.TOP);
            setting.setVisibility(R.id.merge_controller_container, 1);
            //让MediaPlayerLayout的底部贴住Controller的顶部
            setting.connect(R.id.merge_media_player, ConstraintLayout.LayoutParams.BOTTOM,
                    R.id.merge_controller_container, ConstraintLayout.LayoutParams.TOP);
        } else if (mode == 32) {
            //让Controller全屏显示
            setting.connect(R.id.merge_controller_container, ConstraintLayout.LayoutParams.TOP,
                    ConstraintLayout.LayoutParams.PARENT_ID, ConstraintLayout.LayoutParams.TOP);
            setting.setVisibility(R.id.merge_controller_container, 0);
            //让MediaPlayerLayout的底部贴住父容器的底部
            setting.connect(R.id.merge_media_player, ConstraintLayout.LayoutParams.BOTTOM,
                    ConstraintLayout.LayoutParams.PARENT_ID, ConstraintLayout.LayoutParams.BOTTOM);
        }

        setting.applyTo(mediaContainer);
    }

    public MergeExoGLVideoView getVideoPlayer() {
        return videoPlayer;
    }

    public IntroOutroTemplateContainer getIntroOutroView() {
        return introOutroContainer;
    }

    public ControllerFrameLayout getPlayerController() {
        return playerController;
    }

    /**
     * The null check keeps a second call from creating another render or registering the status
     * listener twice.
     */
    private void initRender() {
        if (mergeRender != null) {
            return;
        }
        mergeRender = new MergeRender(this);
        mergeRender.addStatusListener(this);
    }

    /**
     * Also pushes the same progress to the controller when one is attached.
     */
    public void seekToProgress(int progress) {
        mergeRender.seekToProgress(progress);
        if (playerController != null) {
            playerController.setPosition(progress);
        }
    }

    public void start() {
        mergeRender.start();
    }

    public void resume() {
        mergeRender.resume();
    }

    public void pause() {
        mergeRender.pause();
    }

    public void release() {
        mergeRender.release();
    }

    public long getProgress() {
        return mergeRender.getCurrentProgress();
    }

    public int getStatus() {
        return mergeRender.getStatus();
    }

    public void selectItemById(long id) {
        mergeRender.selectItemById(id);
    }

    public MediaClip getSelectedItem() {
        return mergeRender.getCurrentItem();
    }

    /**
     * The mode goes only to the render; the renderMode field that sizes the controller changes
     * only through setPlayerController.
     */
    public void setRenderMode(int mode) {
        mergeRender.applyMode(mode);
    }

    public int getRenderMode() {
        return mergeRender.getMode();
    }

    public MergeRender getMergeRender() {
        return mergeRender;
    }

    public void setTranslationMode(int mode) {
        // The value is passed on as the render's playback speed setting.
        mergeRender.setPlaybackSpeed(mode);
    }

    public int getTranlationMode() {
        return mergeRender.getPlaybackSpeed();
    }

    public void setDataSource(Timeline data) {
        // Loads the timeline with no target item (-1) and without the pause flag.
        setData(data, -1, false);
    }

    /**
     * A playing render is paused before the new timeline is handed over. Then the controller, if
     * any, is rebound to the render so it reflects the new data.
     */
    public void setData(Timeline timeline, long targetItemId, boolean pause) {
        if (mergeRender.getStatus() == MergeRender.STATUS_PLAYING) {
            mergeRender.pause();
        }

        mergeRender.setData(timeline, targetItemId, pause);
        if (playerController != null) {
            playerController.setMediaItem(mergeRender);
        }
    }

    /**
     * An image background replaces the blurred one; the two layers are toggled so only the image
     * layer stays enabled.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundLayer.setImage(bitmap);
        blurLayer.setEnabled(false);
        backgroundLayer.setEnabled(true);
    }

    public void enableBlurBackground() {
        blurLayer.setEnabled(true);
        backgroundLayer.setEnabled(false);
    }

    /**
     * The level goes to both layers, so switching between image and blur backgrounds keeps the
     * same blur.
     */
    public void setBackgroundBlur(int levelValue) {
        backgroundLayer.setBlurLevel(levelValue);
        blurLayer.setBlurLevel(levelValue);
    }

    /**
     * Compares by identity, and only against direct children of the overlay container.
     */
    public boolean containsOverlay(View view) {
        int count = overlayContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            if (overlayContainer.getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }

    public void addOverlay(View view) {
        if (!containsOverlay(view)) {
            overlayContainer.addView(view);
        }
    }

    /**
     * Valid indexes run from 0 to childCount inclusive, where childCount appends. An index outside
     * that range adds nothing, and a view already present is not moved.
     */
    public void addOverlay(View view, int index) {
        if (containsOverlay(view)) {
            return;
        }
        if (index >= 0 && index <= overlayContainer.getChildCount()) {
            overlayContainer.addView(view, index);
        }
    }

    public void removeOverlay(View view) {
        overlayContainer.removeView(view);
    }

    public boolean containsForeground(View view) {
        int count = foregroundContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            if (foregroundContainer.getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }

    public void addForeground(View view) {
        if (!containsForeground(view)) {
            foregroundContainer.addView(view);
        }
    }

    public void removeForeground(View view) {
        foregroundContainer.removeView(view);
    }

    public void addOverlayLayoutChangeListener(View.OnLayoutChangeListener listener) {
        overlayContainer.addOnLayoutChangeListener(listener);
    }

    /**
     * Keeps the blur layer's rotation in step with the video rotation.
     */
    public void setRotate(int rotation) {
        blurLayer.setRotation(rotation);
        videoPlayer.setVideoRotation(rotation, false);
    }

    /**
     * Performs the same steps as setImageCrop: the blur crop region and the video display rect
     * follow the same rectangle.
     */
    public void setVideoCrop(RectF rect) {
        blurLayer.setCropRegion(rect);
        videoPlayer.setDisplayRect(rect, true);
    }

    public void setImageCrop(RectF rect) {
        blurLayer.setCropRegion(rect);
        videoPlayer.setDisplayRect(rect, true);
    }

    /**
     * Applies only when the render's current item is a video; with no item, or an image item, the
     * call is ignored.
     */
    public void setVideoSpeed(float speed) {
        MediaClip mediaClip = mergeRender.getCurrentItem();
        if (mediaClip == null || !mediaClip.isVideo()) {
            return;
        }
        videoPlayer.setPlaybackSpeed(speed);
    }

    public void setWatermarkClosable(boolean showClose) {
        watermarkClosable = showClose;
    }

    public boolean getWatermarkClosable() {
        return watermarkClosable;
    }

    public void seekRenderer(long itemId, String customClip) {
        mergeRender.seekRenderer(itemId, customClip);
    }

    /**
     * Replays a setDisplaySize call that arrived before the container had a size. Pending state is
     * cleared after every layout pass, even when the area is still empty, so a request held across
     * such a pass is not retried later.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Dimension displayHeight = getDisplayHeightByMode();
        if (pendingLayout && displayHeight.getWidth()>0 && displayHeight.getHeight()>0) {
            if(pendingWidth>0 && pendingHeight>0){
                setDisplaySize(pendingWidth, pendingHeight);
            }
        }

        pendingLayout=false;
        pendingWidth=-1;
        pendingHeight=-1;
    }

    /**
     * Fits the video into the display area using ScaleTypeUtil with FIT_CENTER and sizes the
     * player layout to the resulting rect. If the area has no size yet, it stores the request for
     * onLayout instead.
     */
    public void setDisplaySize(int videoWidth, int videoHeight) {
        Dimension displayHeight = getDisplayHeightByMode();
        if (displayHeight.getWidth() <= 0 || displayHeight.getHeight() <= 0) {
            pendingLayout = true;
            pendingWidth=videoWidth;
            pendingHeight=videoHeight;
            return;
        }
        pendingLayout=false;
        pendingHeight=-1;
        pendingWidth=-1;

        ViewGroup.LayoutParams params = mediaPlayerLayout.getLayoutParams();
        Rect rect = ScaleTypeUtil.calculateRect(displayHeight.getWidth(), displayHeight.getHeight(),
                videoWidth, videoHeight, ScaleTypeUtil.ScaleType.FIT_CENTER);
        params.width = rect.width();
        params.height = rect.height();
        mediaPlayerLayout.setLayoutParams(params);

        // The crop view gets a rect of the same size with its origin at 0,0, so it matches the
        // resized player.
        cropImageView.setImageRect(new Rect(0, 0, rect.width(), rect.height()));
    }

    /**
     * Returns the player layout's measured size, not the available space that
     * getDisplayHeightByMode computes.
     */
    public Dimension getDisplayAreaSize() {
        return new Dimension(mediaPlayerLayout.getWidth(), mediaPlayerLayout.getHeight());
    }

    /**
     * Returns the space available for the picture. Example: a 1080x1700 container with a 200 px
     * controller in mode 16 gives 1080x1500. The height is clamped at 0, and both values are 0
     * before the first layout.
     */
    public Dimension getDisplayHeightByMode() {
        int containerWidth = mediaContainer.getWidth();
        int containerHeight = mediaContainer.getHeight();

        int controllerHeight = 0;
        if (renderMode == 16) {
            controllerHeight = getResources().getDimensionPixelOffset(R.dimen.fenix_merge_media_controller_height);
        }

        int displayHeight = containerHeight - controllerHeight;
        return new Dimension(containerWidth, Math.max(0, displayHeight));
    }

    public void setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode mode) {
        introOutroContainer.setDisplayMode(mode);
    }

    public void setIntroInfo(IntroOutroInfo introInfo) {
        introOutroContainer.setIntroInfo(introInfo);
    }

    public void setOutroInfo(IntroOutroInfo outroInfo) {
        introOutroContainer.setOutroInfo(outroInfo);
    }

    public void showIntro() {
        introOutroContainer.showIntro();
    }

    public void hideIntro() {
        introOutroContainer.hideIntro();
    }

    public void showOutro() {
        introOutroContainer.showOutro();
    }

    public void hideOutro() {
        introOutroContainer.hideOutro();
    }

    public void setIntroAlpha(float alpha) {
        introOutroContainer.setIntroAlpha(alpha);
    }

    public void setOutroAlpha(float alpha) {
        introOutroContainer.setOutroAlpha(alpha);
    }

    //-----Listener----------------
    public void setSelectItemListener(MergeRender.ItemSelectedListener listener) {
        mergeRender.setItemSelectedListener(listener);
    }

    public void setErrorListener(MergeRender.ErrorListener errorListener) {
        mergeRender.setErrorListener(errorListener);
    }

    public void setCompletedListener(MergeRender.CompletedListener listener) {
        mergeRender.setCompletedListener(listener);
    }

    public void setOnChangeLayerListener(MergeRender.RenderCallback listener) {
        mergeRender.setRenderCallback(listener);
    }

    public void addStatusListener(MergeRender.StatusListener listener) {
        // A listener that is already registered is ignored, so each one is called once per status.
        if (statusListeners.contains(listener)) {
            return;
        }

        statusListeners.add(listener);
    }

    public void setPreparedListener(MergeRender.PreparedListener preparedListener) {
        mergeRender.setPreparedListener(preparedListener);
    }

    /**
     * Relays each render status to the registered listeners in registration order.
     */
    @Override
    public void onStatus(int status) {
        for (MergeRender.StatusListener listener : statusListeners) {
            listener.onStatus(status);
        }
    }

    //---------Helpers------------------
    //ErrorListener

    private static void postLog(final String message) {
        // Posting through ThreadUtils.runOnMainThread makes reporting and logging run on the main
        // thread, whichever thread raised the filter error.
        ThreadUtils.runOnMainThread(() -> logErrorMessage(message));
    }

    private static void logErrorMessage(final String message) {
        MergeEventReporter.reportVideoRenderFailEvent(message);
        Logger.d("MergeMediaPlayer", message);
    }

    /**
     * One listener is shared by every filter layer. Field initializers run right after super() and
     * before init(), so it is already set when initLayers passes it to the layers.
     */
    private FilterErrorListener errorListener=s -> postLog(s);
}
