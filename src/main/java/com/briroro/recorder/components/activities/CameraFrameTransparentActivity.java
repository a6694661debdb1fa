/*
 * Shows a transparent screen where the user picks a frame to wrap the floating camera preview,
 * using the portrait or landscape set of views chosen at creation. onCreate wires the views, then
 * observes a view model: the saved frame arrives in onCurrentFrameLoaded and the frame list in
 * onFramesLoaded, which attaches the tap listener to every frame. A tap passes a subscription
 * check, then goes straight to selectFrame or, for type 3 frames, through a Glide download whose
 * success or failure also ends in selectFrame. selectFrame marks the list, resizes the preview,
 * hands the frame to BrushController and saves it. onDestroy stops the camera and records the
 * final choice.
 */
package com.briroro.recorder.components.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.BrushController;
import com.briroro.recorder.CameraFrame;
import com.briroro.recorder.CameraFrameAnalytics;
import com.briroro.recorder.CameraFrameConfig;
import com.briroro.recorder.CaptionStylePicker;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.FontItem;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.Logger;
import com.briroro.recorder.PermissionHelper;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.TransparentFrameAdapter;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.module.floatwindow.recorder.floatingwindow.camera.FenixCameraView;
import com.briroro.recorder.module.floatwindow.recorder.floatingwindow.camera.frame.viewmodle.CameraFrameViewModel;

import java.util.List;

public class CameraFrameTransparentActivity extends BaseTrackedActivity implements View
        .OnClickListener {
    /**
     * Bound once so onFramesLoaded can give the same listener to every frame in the list.
     */
    private CameraFrame.OnItemClickListener onItemClickListener = this::onFrameSelected;
    /**
     * Frame currently targeted; it can be a type 3 frame still downloading, so it may differ from
     * lastSelectedFrame.
     */
    private CameraFrame selectedFrame;
    /**
     * Frame to fall back to when a download fails; seeded from the first saved frame that arrives.
     */
    private CameraFrame lastSelectedFrame;
    private TransparentFrameAdapter frameAdapter;
    private FenixCameraView cameraView;
    private FrameLayout selectorView;
    private View loadingView;
    private CaptionStylePicker orientationHelper;
    private List<CameraFrame> frames;
    /**
     * Makes BrushController.start run only on the first onResume of this instance.
     */
    private boolean hasStarted;

    public static void launch(Context context) {
        Intent intent = new Intent(context, CameraFrameTransparentActivity.class);
        // NEW_TASK lets launch be called with a non-activity context, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_layout_camera_frame_transparent_activity);

        findViewById(R.id.frame_camera_close_horizontal).setOnClickListener(this);
        findViewById(R.id.frame_camera_close_vertical).setOnClickListener(this);
        CameraFrameAnalytics.trackShow("float_transparent");
        // This must run first because it looks up loadingView, cameraView, selectorView,
        // frameAdapter and orientationHelper, which observeFrames and onHide use.
        initViews();
        observeFrames();
        onHide();

    }

    private void onHide() {
        // The permission result goes to toggleCameraPreview, which starts the live preview when
        // granted and shows the default view otherwise.
        PermissionHelper.requestPermissionsWithRemind(this, this::toggleCameraPreview,
                                                      "all_camera", false, new String[] {
                        Manifest.permission.CAMERA
                });
        // Color changes apply only to type 2 frames, the only type for which the selector view is
        // shown.
        orientationHelper.setStyleListener(new CaptionStylePicker.StylePickListener() {
            @Override
            public void onColorChanged(int colorType) {
                if (selectedFrame != null && selectedFrame.frameType == 2) {
                    // A colorType of 0 keeps the frame's current color, but the frame is still
                    // re-applied and saved.
                    if (colorType != 0) {
                        selectedFrame.color = colorType;
                    }
                    updateCameraSize(selectedFrame);
                    CameraFrameConfig.getInstance(getApplicationContext()).saveCurrentFrame
                            (selectedFrame);
                }
            }

            @Override
            public void onFontChanged(FontItem typeface) {
            }
        });
    }

    private void toggleCameraPreview(boolean success) {
        if (success) {
            cameraView.start();
        } else {
            cameraView.showDefaultView();
        }
    }

    private void observeFrames() {
        loadingView.setVisibility(View.VISIBLE);
        // The view model is scoped to this activity, and both observers are tied to its lifecycle.
        CameraFrameViewModel cameraFrameViewModel = ViewModelProviders.of(this).get(CameraFrameViewModel.class);
        // If the saved frame is delivered before the list, onFramesLoaded sizes the preview for
        // it; otherwise the preview keeps its size until a later selection.
        cameraFrameViewModel.getSelectedFrame().observe(this, this::onCurrentFrameLoaded);
        cameraFrameViewModel.loadFrames().observe(this, this::onFramesLoaded);
    }

    private void onCurrentFrameLoaded(CameraFrame cameraFrame) {
        // A null value leaves both selections untouched.
        if (cameraFrame == null) {
            return;
        }
        Logger.log("CameraFrameTransparentA", "initData:getCurrentCameraFrameSelected  ");
        selectedFrame = cameraFrame;
        // Only the first non-null value seeds lastSelectedFrame; later values replace
        // selectedFrame alone.
        if (lastSelectedFrame == null) {
            lastSelectedFrame = cameraFrame;
        }
    }

    private void onFramesLoaded(List<CameraFrame> frames) {
        loadingView.setVisibility(View.GONE);
        View horizontalContainer = findViewById(R.id
                .frame_camera_view_horizontal_container);
        View verticalContainer = findViewById(R.id.frame_camera_view_vertical_container);
        // The containers are switched here, after loading, to match the views chosen for the same
        // orientation in initViews.
        boolean isPortrait = DeviceInfo.isPortrait(this);
        verticalContainer.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
        horizontalContainer.setVisibility(!isPortrait ? View.VISIBLE : View.GONE);
        this.frames = frames;
        // A null list is stored as is; selectFrame returns early while the list is null or empty.
        if (frames == null) {
            return;
        }
        for (CameraFrame cameraFrame : frames) {
            cameraFrame.listener = onItemClickListener;
        }
        frameAdapter.setFrames(this.frames);
        // The saved frame, if already known, sizes the preview and decides whether the style
        // selector shows (type 2 only).
        if (selectedFrame != null) {
            updateCameraSize(selectedFrame);
            if (selectedFrame.frameType == 2) {
                selectorView.setVisibility(View.VISIBLE);
            } else {
                selectorView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasStarted) {
            BrushController.start();
            hasStarted = true;
        }
    }

    private void onFrameSelected(CameraFrame frame, final int position) {
        final PremiumConfig premiumConfig = PremiumConfig.getInstance(this);
        final boolean isVip = premiumConfig.isSubscribed();
        // With the premium gate on, an unsubscribed user tapping a premium frame gets the
        // subscription screen and the selection stays unchanged.
        if (PremiumGate.isPremiumFeatureEnabled() && !isVip && frame.premium) {
            PremiumDialogActivity.startWithType(this, 0, "camera_frame");
            return;
        }
        this.selectedFrame = frame;
        if (selectedFrame.frameType == 3) {
            // the frame image has to be downloaded first; show loading on the tapped item
            for (int i = 0; i < frames.size(); i++) {
                CameraFrame f = frames.get(i);
                // Only the tapped position shows loading, and every row loses its selected mark
                // until selectFrame runs after the download.
                f.loading = i == position;
                f.selected = false;
            }
            frameAdapter.setFrames(frames);
            loadFramePreview(frame);
        } else {
            // Other types need no download, so they are applied at once and treated as a success.
            selectFrame(frame, true);
        }
    }

    private void loadFramePreview(final CameraFrame frame) {
        // The URL is read from selectedFrame, which onFrameSelected has just set to this same
        // frame.
        if (selectedFrame == null) {
            return;
        }
        // The image is fetched at original size and cached on disk; the bitmap itself is not used
        // here, only whether it arrived or failed.
        GlideHelper.requestManager(this)
                   .asBitmap().apply(com.bumptech.glide.request.RequestOptions.overrideOf(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)).listener(new RequestListener() {
            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource
                    dataSource, boolean isFirstResource) {
                return handleResourceReady((Bitmap) resource, model, target, dataSource,
                                           isFirstResource);
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean
                    isFirstResource) {
                Logger.log("CameraFrameTransparentA", "onLoadFailed:cameraFrameid =  " + frame.id);
                // A failure is acted on only while this frame is still the target; after a tap on
                // another frame this callback does nothing.
                if (selectedFrame != null && TextUtils.equals(frame.id, selectedFrame.id)) {
                    if (frames == null || frames.size() == 0) {
                        return false;
                    }
                    // With no earlier frame, the first item in the list becomes the fallback.
                    if (lastSelectedFrame == null) {
                        lastSelectedFrame = frames.get(0);
                    }
                    // Passing false makes selectFrame show the download-failed toast, unless the
                    // fallback already has the failed frame's id, in which case it returns before
                    // the toast.
                    selectFrame(lastSelectedFrame, false);
                }
                // Returning false lets Glide notify the target as usual.
                return false;
            }

            public boolean handleResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource
                    dataSource, boolean isFirstResource) {
                Logger.log("CameraFrameTransparentA", "onResourceReady: ");
                // As on failure, a late result for a frame that is no longer targeted is ignored.
                if (selectedFrame != null && TextUtils.equals(frame.id, selectedFrame.id)) {
                    selectFrame(frame, true);
                }
                return false;
            }
        }).load(selectedFrame.url).diskCacheStrategy(DiskCacheStrategy.ALL)
                   .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    private void selectFrame(CameraFrame cameraFrame, boolean success) {
        // Nothing changes until the views exist, the list is loaded and a frame is targeted.
        if (cameraView == null || frameAdapter == null) {
            return;
        }
        if (frames == null || frames.size() == 0) {
            return;
        }
        if (selectedFrame == null) {
            return;
        }
        for (int i = 0; i < frames.size(); i++) {
            CameraFrame f = frames.get(i);
            // Rows are matched by id, so every row with the chosen id is marked selected and every
            // loading mark is cleared.
            f.selected = TextUtils.equals(cameraFrame.id, f.id);
            f.loading = false;
        }
        frameAdapter.setFrames(frames);
        // If the chosen frame is already the applied one and is still the target, only the list is
        // refreshed; the preview, BrushController and saved config stay as they are. For example,
        // tapping the current non-type-3 frame again ends here.
        if (lastSelectedFrame != null && TextUtils.equals(lastSelectedFrame.id, cameraFrame
                .id) && TextUtils.equals(lastSelectedFrame.id, selectedFrame.id)) {
            Logger.log("CameraFrameTransparentA", "setCameraFrame: 选择了同一个");
            return;
        }
        if (cameraFrame.frameType == 2) {
            selectorView.setVisibility(View.VISIBLE);
        } else {
            selectorView.setVisibility(View.INVISIBLE);
        }
        if (!success) {
            ToastUtils.showToast(R.string.fenix_camera_frame_download_failed);
        }
        // lastSelectedFrame is set here and from the saved frame at start, so it always holds the
        // frame that was last actually applied.
        lastSelectedFrame = cameraFrame;
        this.selectedFrame = cameraFrame;
        updateCameraSize(cameraFrame);
        // The frame goes to BrushController and is persisted through CameraFrameConfig.
        BrushController.setFrame(cameraFrame);
        CameraFrameConfig.getInstance(getApplicationContext()).saveCurrentFrame(cameraFrame);
    }

    public void updateCameraSize(CameraFrame cameraFrame) {
        // Each padding is a multiple of the base size, so the frame box is base × (1 + start +
        // end) wide and base × (1 + top + bottom) tall.
        final float basicSize = getResources()
                .getDimensionPixelSize(R.dimen.fenix_float_camera_frame_camera_size);
        final float mediumWidth = cameraFrame.paddingStart * basicSize + basicSize
                + cameraFrame.paddingEnd * basicSize;
        final float mediumHeight = basicSize + cameraFrame.paddingTop * basicSize
                + cameraFrame.paddingBottom * basicSize;
        // The view is made square on the larger side. Example: base 100 px, start 0.2, end 0.2,
        // top 0.1, bottom 0.5 gives 140 by 160, so size is 160.
        final int size = (int) Math.max(mediumWidth, mediumHeight);
        ViewGroup.LayoutParams params = cameraView.getLayoutParams();
        // The params object is edited in place, and applyFrame gets the same square size.
        params.width = size;
        params.height = size;
        cameraView.applyFrame(cameraFrame, size, size, false);

    }

    private void initViews() {
        // Portrait uses the vertical views and a vertical list; landscape uses the horizontal
        // ones.
        boolean isPortrait = DeviceInfo.isPortrait(this);
        loadingView = findViewById(R.id.frame_camera_loading);
        final RecyclerView framesRecyclerView;
        if (isPortrait) {
            cameraView = findViewById(R.id.frame_camera_view_vertical);
            selectorView = findViewById(R.id.frame_camera_selector_vertical);
            framesRecyclerView = findViewById(R.id.frame_camera_recycler_view_vertical);
            framesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView
                    .VERTICAL, false));
            // In portrait the selector is turned 90 degrees about its top-left corner over 100 ms.
            ObjectAnimator rotator = ObjectAnimator.ofFloat(selectorView, View.ROTATION,
                                                            0, 90);
            selectorView.setPivotX(0f);
            selectorView.setPivotY(0f);
            rotator.setDuration(100);
            rotator.start();
        } else {
            cameraView = findViewById(R.id.frame_camera_view_horizontal);
            selectorView = findViewById(R.id.frame_camera_selector_horizontal);
            framesRecyclerView = findViewById(R.id
                    .frame_camera_recycler_view_horizontal);
            framesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView
                    .HORIZONTAL, false));
        }
        frameAdapter = new TransparentFrameAdapter();
        framesRecyclerView.setAdapter(frameAdapter);
        cameraView.setIsCanShowTools(false);
        // The picker's style listener is attached later, in onHide, after initViews returns.
        orientationHelper = new CaptionStylePicker(this);
        orientationHelper.attachTo(selectorView);
        orientationHelper.showWithColor(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraView != null) {
            // Stops the camera preview; BrushController, started once in onResume, is then
            // released.
            cameraView.stop();
        }
        BrushController.release();
        // Records the final selection for analytics as the screen closes.
        onShow();
    }

    public void onShow() {
        // Logs only when a frame is targeted and, with the premium gate on, the user may use it;
        // an unsubscribed user's premium frame is not logged.
        if (selectedFrame == null) {
            return;
        }
        boolean isVip = PremiumConfig.getInstance(
                getApplicationContext()).isSubscribed();
        if (PremiumGate.isPremiumFeatureEnabled() && !isVip && selectedFrame.premium) {
            return;
        }
        CameraFrameAnalytics.trackSelection("float_transparent", selectedFrame.id);
    }

    @Override
    public String getPageName() {
        // Reports the full class name as the page name.
        return getClass().getName();
    }

    @Override
    public void onClick(View v) {
        // The close button of either orientation finishes the screen.
        switch (v.getId()) {
            case R.id.frame_camera_close_horizontal:
            case R.id.frame_camera_close_vertical:
                finish();
                break;
        }
    }

}
