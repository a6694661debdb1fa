/*
 * Lets the user preview camera frames on a live camera view and save one as the current frame. The
 * frames and the earlier chosen frame arrive through CameraFrameViewModel. Each frame gets a click
 * listener that calls onFrameClicked, which either applies the frame at once or, for type 3, loads
 * its image through Glide and applies it when the load ends. applyFrame keeps the list flags, the
 * colour picker and the camera size in step. selectedFrame follows the user's choice and
 * appliedFrame the frame on screen. Saving hands the selection to BrushController and
 * CameraFrameConfig, subject to a premium check.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.BrushController;
import com.briroro.recorder.CameraFrame;
import com.briroro.recorder.CameraFrameAdapter;
import com.briroro.recorder.CameraFrameAnalytics;
import com.briroro.recorder.CameraFrameConfig;
import com.briroro.recorder.CaptionStylePicker;
import com.briroro.recorder.FontItem;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.Logger;
import com.briroro.recorder.PermissionHelper;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.ToastUtils;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.module.floatwindow.recorder.floatingwindow.camera.FenixCameraView;
import com.briroro.recorder.module.floatwindow.recorder.floatingwindow.camera.frame.viewmodle.CameraFrameViewModel;

import java.util.List;

public class CameraFrameActivity extends BaseTrackedActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private CaptionStylePicker cameraController;
    private CameraFrameAdapter frameAdapter;
    private FenixCameraView cameraView;
    private FrameLayout colorSelectorLayout;
    private View loadingView;
    /**
     * Frame currently drawn on the camera view. applyFrame compares against it to skip re-applying
     * the same frame, and it is the fallback when an image load fails.
     */
    private CameraFrame appliedFrame;
    private List<CameraFrame> frameList;
    /**
     * Latest choice, set by the view model and by clicks. While a type-3 image is loading, it can
     * differ from appliedFrame.
     */
    private CameraFrame selectedFrame;
    /**
     * Guards the one-time BrushController.init call in onResume; onDestroy makes the matching
     * release call.
     */
    private boolean statsReported;
    private CameraFrame.OnItemClickListener frameSelectListener = (frame, position) -> onFrameClicked(frame, position);
    /**
     * False only while a type-3 frame image is loading; onClick refuses to save until applyFrame
     * sets it back to true.
     */
    private boolean frameReady = true;

    public static void launch(Context context) {
        Intent intent = new Intent(context, CameraFrameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.fenix_layout_camera_frame_activity);
        CameraFrameAnalytics.trackShow("common");
        initTitleBar();
        initViews();
        loadFrameData();
        initCameraAndColorPicker();
    }

    private void initCameraAndColorPicker() {
        // The callback receives whether camera permission was granted and switches between the
        // live preview and the default view.
        PermissionHelper.requestPermissionsWithRemind(this, this::toggleCameraPreview, "all_camera", false, new String[]{"android.permission.CAMERA"});
        this.cameraController.setStyleListener(new CaptionStylePicker.StylePickListener() {
            @Override
            public void onColorChanged(int color) {
                // Colour edits apply only to a selected frame of type 2, the same type for which
                // applyFrame shows this picker.
                if (CameraFrameActivity.this.selectedFrame == null || CameraFrameActivity.this.selectedFrame.frameType != 2) {
                    return;
                }
                // A colour of 0 keeps the frame's current colour, but the camera is still resized
                // and the frame redrawn.
                if (color != 0) {
                    CameraFrameActivity.this.selectedFrame.color = color;
                }
                CameraFrameActivity.this.resizeCamera(CameraFrameActivity.this.selectedFrame);
            }

            @Override
            public void onFontChanged(FontItem fontItem) {
            }
        });
    }

    private void toggleCameraPreview(boolean cameraPermitted) {
        if (cameraPermitted) {
            this.cameraView.start();
        } else {
            this.cameraView.showDefaultView();
        }
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.fenix_title)).setText(R.string.fenix_camera_frame_title);
        findViewById(R.id.fenix_back).setOnClickListener((View view) -> onBackClicked(view));
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        if (!this.statsReported) {
            BrushController.init();
            this.statsReported = true;
        }
    }

    private void loadFrameData() {
        this.loadingView.setVisibility(View.VISIBLE);
        CameraFrameViewModel viewModel = ViewModelProviders.of(this).get(CameraFrameViewModel.class);
        // If the saved selection arrives before the list, onFramesLoaded applies it. If it arrives
        // later, it only updates selectedFrame and is not applied.
        viewModel.getSelectedFrame().observe(this, frame -> setSelectedFrame(frame));
        viewModel.loadFrames().observe(this, list -> onFramesLoaded(list));
    }

    private void setSelectedFrame(CameraFrame frame) {
        if (frame == null) {
            return;
        }
        this.selectedFrame = frame;
    }

    private void onFramesLoaded(List<CameraFrame> frames) {
        Logger.d("CameraFrameActivity_l", "initData: getCameraFrameEntities ");
        this.loadingView.setVisibility(View.GONE);
        // Stored even when null, so applyFrame returns early after a load that produced no list.
        this.frameList = frames;
        if (frames == null) {
            return;
        }
        for (CameraFrame frame : frames) {
            frame.listener = this.frameSelectListener;
        }
        // More than four frames use a two-row horizontal grid, so six frames become two rows of
        // three. Four or fewer frames sit in a single row.
        if (frames.size() > 4) {
            this.recyclerView.setLayoutManager(new GridLayoutManager(this, 2, LinearLayoutManager.HORIZONTAL, false));
        } else {
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }
        this.frameAdapter.setFrames(frames);
        if (this.selectedFrame != null) {
            applyFrame(this.selectedFrame, true);
        }
    }

    private void onFrameClicked(CameraFrame frame, int position) {
        this.selectedFrame = frame;
        // Type-3 frames need their image first. Only the clicked item shows loading, all selection
        // marks are cleared, and saving stays blocked until a Glide callback calls applyFrame.
        if (frame.frameType == 3) {
            this.frameReady = false;
            for (int i = 0; i < this.frameList.size(); i++) {
                CameraFrame item = this.frameList.get(i);
                item.loading = i == position;
                item.selected = false;
            }
            this.frameAdapter.setFrames(this.frameList);
            loadFrameImage(frame);
            return;
        }
        applyFrame(frame, true);
    }

    /**
     * loaded false means this call is a fallback after a failed download, which shows the failure
     * toast. Nothing changes if the list or selection is missing.
     */
    private void applyFrame(CameraFrame frame, boolean loaded) {
        if (this.cameraView != null) {
            if (this.frameAdapter != null) {
                if (this.frameList == null || this.frameList.size() == 0) {
                    return;
                }
                if (this.selectedFrame == null) {
                    return;
                }
                // Marks as selected only the items whose id matches frame and clears every loading
                // flag, which ends any spinner that a type-3 click started.
                for (int i = 0; i < this.frameList.size(); i++) {
                    CameraFrame item = this.frameList.get(i);
                    item.selected = TextUtils.equals(frame.id, item.id);
                    item.loading = false;
                }
                this.frameAdapter.setFrames(this.frameList);
                this.frameReady = true;
                // Applies the frame when it differs from the one on screen, or when the frame on
                // screen is no longer the selection. After a failed load, appliedFrame and frame
                // match but selectedFrame is still the failed frame, so this branch runs, shows
                // the failure toast and resets the selection to the fallback.
                if (this.appliedFrame == null || !TextUtils.equals(this.appliedFrame.id, frame.id) || !TextUtils.equals(this.appliedFrame.id, this.selectedFrame.id)) {
                    if (frame.frameType == 2) {
                        this.colorSelectorLayout.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the picker's layout space reserved, unlike GONE.
                        this.colorSelectorLayout.setVisibility(View.INVISIBLE);
                    }
                    if (!loaded) {
                        ToastUtils.showToast(R.string.fenix_camera_frame_download_failed);
                    }
                    this.appliedFrame = frame;
                    this.selectedFrame = frame;
                    resizeCamera(frame);
                    return;
                }
                Logger.d("CameraFrameActivity_l", "setCameraFrame: 选择了同一个");
            }
        }
    }

    /**
     * Each padding value scales the base size for its side, and the result is made square using
     * the larger dimension. With a base of 100 px, start and end padding of 0.1 each, top 0.3 and
     * bottom 0, the width is 120 and the height 130, so both become 130.
     */
    public void resizeCamera(CameraFrame frame) {
        float defaultSize = getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_frame_camera_size);
        float desiredWidth = defaultSize + (frame.paddingStart * defaultSize) + (frame.paddingEnd * defaultSize);
        float desiredHeight = defaultSize + (frame.paddingTop * defaultSize) + (frame.paddingBottom * defaultSize);
        int desiredSize = (int) Math.max(desiredWidth, desiredHeight);
        // The existing layout params object is edited in place, and the same square size is passed
        // to the camera view with the frame.
        ViewGroup.LayoutParams layoutParams = this.cameraView.getLayoutParams();
        layoutParams.width = desiredSize;
        layoutParams.height = desiredSize;
        this.cameraView.applyFrame(frame, desiredSize, desiredSize, false);
    }

    private void loadFrameImage(CameraFrame frame) {
        // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so the bitmap is requested at full
        // size. The callbacks do not read the bitmap; they only react to the load finishing.
        GlideHelper.requestManager(this).asBitmap().apply(com.bumptech.glide.request.RequestOptions.overrideOf(Integer.MIN_VALUE, Integer.MIN_VALUE)).listener(new RequestListener<Bitmap>() {
            @Override // com.bumptech.glide.request.RequestListener
            public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                Logger.d("CameraFrameActivity_l", "onResourceReady: ");
                // Ignores the result when the user has picked a different frame in the meantime.
                if (CameraFrameActivity.this.selectedFrame != null && TextUtils.equals(frame.id, CameraFrameActivity.this.selectedFrame.id)) {
                    CameraFrameActivity.this.applyFrame(frame, true);
                }
                // Returning false lets Glide go on to notify the target as it normally would.
                return false;
            }

            @Override // com.bumptech.glide.request.RequestListener
            public boolean onLoadFailed(GlideException glideException, Object model, Target<Bitmap> target, boolean isFirstResource) {
                Logger.d("CameraFrameActivity_l", "onLoadFailed: ");
                if (CameraFrameActivity.this.selectedFrame != null && TextUtils.equals(frame.id, CameraFrameActivity.this.selectedFrame.id) && CameraFrameActivity.this.frameList != null && CameraFrameActivity.this.frameList.size() != 0) {
                    // Falls back to the frame already on screen, or to the first frame in the list
                    // if none has been applied. Passing false makes applyFrame show the
                    // download-failure toast.
                    if (CameraFrameActivity.this.appliedFrame == null) {
                        CameraFrameActivity.this.appliedFrame = CameraFrameActivity.this.frameList.get(0);
                    }
                    CameraFrameActivity.this.applyFrame(CameraFrameActivity.this.appliedFrame, false);
                }
                return false;
            }
        }).load(this.selectedFrame.url).diskCacheStrategy(DiskCacheStrategy.ALL).submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    private void initViews() {
        findViewById(R.id.frame_color_save).setOnClickListener(this);
        this.loadingView = findViewById(R.id.frame_camera_loading);
        this.colorSelectorLayout = findViewById(R.id.frame_color_selector);
        this.cameraView = findViewById(R.id.frame_camera_view);
        this.cameraView.setIsCanShowTools(false);
        this.cameraView.start();
        this.recyclerView = findViewById(R.id.frame_color_recycler_view);
        this.frameAdapter = new CameraFrameAdapter();
        this.recyclerView.setAdapter(this.frameAdapter);
        this.cameraController = new CaptionStylePicker(this);
        this.cameraController.attachTo(this.colorSelectorLayout);
        this.cameraController.showWithColor(0);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only the save button is registered with this listener; clicks from any other id are
        // ignored.
        if (view.getId() != R.id.frame_color_save) {
            return;
        }
        // With nothing selected, the screen closes without saving.
        if (this.selectedFrame == null) {
            finish();
            return;
        }
        if (!this.frameReady) {
            ToastUtils.showToast(R.string.fenix_common_downloading);
            return;
        }
        boolean subscribed = PremiumConfig.getInstance(this).isSubscribed();
        // When the premium gate is on and the user is not subscribed, a premium frame opens
        // PremiumDialogActivity instead of being saved.
        if (PremiumGate.isPremiumFeatureEnabled() && !subscribed && this.selectedFrame.premium) {
            PremiumDialogActivity.startWithType(this, 0, "camera_frame");
            return;
        }
        ToastUtils.showToast(R.string.fenix_cut_toast_success);
        // The selection goes to BrushController and is persisted through CameraFrameConfig before
        // the screen closes.
        BrushController.setFrame(this.selectedFrame);
        CameraFrameConfig.getInstance(getApplicationContext()).saveCurrentFrame(this.selectedFrame);
        CameraFrameAnalytics.trackSelection("common", this.selectedFrame.id);
        finish();
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        // Stops the camera and releases BrushController, matching the start in initViews and the
        // init in onResume.
        if (this.cameraView != null) {
            this.cameraView.stop();
        }
        BrushController.release();
    }
}
