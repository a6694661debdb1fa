/*
 * A rounded floating card that shows the camera preview on a TextureView driven by CameraPreview,
 * decorated with a frame that is either empty, a colored border or an image downloaded through
 * Glide. Tapping the card toggles a handle overlay, which is built on first use and hides itself
 * after 3 seconds; it offers close, a frame picker, a resize drag and, when both cameras exist, a
 * camera switch with a flip animation. Every size change goes through resizeTo, which clamps to
 * min and max sizes enlarged by the frame padding, lays out the inner cards and reports to
 * CameraViewListener. start and stop drive the preview together with an orientation listener that
 * feeds filtered rotations to it.
 */
package com.briroro.recorder.module.floatwindow.recorder.floatingwindow.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.CameraFrame;
import com.briroro.recorder.CameraFrameAnalytics;
import com.briroro.recorder.CameraPreview;
import com.briroro.recorder.ClickGuard;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.ImageLoader;
import com.briroro.recorder.Logger;
import com.briroro.recorder.OrientationFilter;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.components.activities.CameraFrameTransparentActivity;

public class FenixCameraView extends CardView implements CameraPreview.CameraPreviewListener {

    private CameraFrame cameraFrame;
    /**
     * Tracks whether the handle overlay is shown, so a tap on the card can flip it.
     */
    private boolean handleVisible = false;
    private FrameLayout handleLayout;
    private CameraPreview cameraPreview;
    private CameraViewListener listener;
    private boolean useFrontCamera = true;
    private boolean started;
    private CardView rootView;
    private boolean canShowTools = true;
    private CardView defaultView;
    private CardView containerView;
    private ImageView frameImageView;
    private TextureView textureView;
    private View loadingView;
    /**
     * Static, so it is shared by every instance: cancelAutoHide sets it and scheduleAutoHide
     * clears it. While it is true, a hide runnable that is already queued does nothing.
     */
    private static boolean handleHidden;
    private Runnable hideHandleRunnable = new Runnable() {
        @Override
        public void run() {
            if (handleHidden) return;
            if (handleLayout != null) {
                handleLayout.setVisibility(View.INVISIBLE);
                handleVisible = false;
            }
        }
    };

    public FenixCameraView(Context context) {
        this(context, null);
    }

    public FenixCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Built here but only active between start and stop.
        orientationListener = new ScreenOrientationListener(context.getApplicationContext());

        setRadius(getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_window_radius));
        setCardElevation(0);
        setCardBackgroundColor(Color.TRANSPARENT);
        initViews();

        // Uses the preferred camera only if it exists; otherwise the field keeps its default of
        // true. For example, if the back camera is preferred but missing, the front camera is
        // used.
        boolean wantFront = AppSettings.getInstance(context).isFrontCamera();
        if (CameraPreview.hasFrontCamera() && wantFront) {
            useFrontCamera = true;
        } else if (CameraPreview.hasBackCamera() && !wantFront) {
            useFrontCamera = false;
        }

        cameraPreview = new CameraPreview(context, textureView, useFrontCamera);
        cameraPreview.setPreviewListener(this);

        // A tap anywhere on the card toggles the handle overlay.
        setOnClickListener(view -> toggleHandle(view));
    }

    private void toggleHandle(View v) {
        setHandleVisibility(!handleVisible);
    }

    private void initViews() {
        // Inflated with a null root and then added with default params, so the layout_* attributes
        // of the XML root are not applied.
        FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.fenix_camera_view_frame_layout, null);
        containerView = frameLayout.findViewById(R.id.camera_view_container);
        loadingView = frameLayout.findViewById(R.id.camera_frame_loading);
        loadingView.setVisibility(GONE);
        frameImageView = frameLayout.findViewById(R.id.camera_frame_view);
        defaultView = frameLayout.findViewById(R.id.camera_frame_default_view);
        rootView = frameLayout.findViewById(R.id.camera_frame_root_view);
        textureView = frameLayout.findViewById(R.id.camera_texture_view);
        addView(frameLayout);
    }

    /**
     * Sets the frame image, the card corner radius and the inner card layout for a width by height
     * window. The frame is stored first because layoutChild reads its padding.
     */
    public void applyFrame(CameraFrame frame, int width, int height, boolean preview) {
        frameImageView.setVisibility(View.VISIBLE);

        cameraFrame = frame;

        // frame type 1: no frame, 2: colored border, 3: image loaded from url
        if (cameraFrame.frameType == 1 || preview) {
            // Also taken when preview is true, which setCameraFrame passes for a premium frame the
            // user has not subscribed to. The frame is then drawn as a transparent rounded shape
            // whatever its type.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_window_radius));
            gradientDrawable.setColor(Color.TRANSPARENT);
            frameImageView.setImageDrawable(gradientDrawable);
        } else if (cameraFrame.frameType == 2) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(DeviceInfo.dpToPx(getContext(), 9));
            // A 3 dp stroke in the frame color with 9 dp corners, over a transparent fill so the
            // preview shows through.
            gradientDrawable.setStroke(DeviceInfo.dpToPx(getContext(), 3), cameraFrame.color);
            gradientDrawable.setColor(Color.TRANSPARENT);
            frameImageView.setImageDrawable(gradientDrawable);
        } else if (cameraFrame.frameType == 3) {
            // The spinner stays up until either callback hides it. Both callbacks return false, so
            // Glide still handles the result on the image view itself.
            loadingView.setVisibility(VISIBLE);
            ImageLoader.requestManager(getContext().getApplicationContext())
                    .asBitmap()
                    .apply(com.bumptech.glide.request.RequestOptions.overrideOf(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            ToastUtils.showToast(R.string.fenix_camera_frame_download_failed);
                            loadingView.setVisibility(GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            loadingView.setVisibility(GONE);
                            return false;
                        }
                    })
                    .load(frame.url)
                    .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .into(frameImageView);
        }

        if (cameraFrame.frameType == 2) {
            // A border frame gets 12 dp card corners; every other case uses the dimension
            // resource.
            setRadius(DeviceInfo.dpToPx(getContext(), 12));
        } else{
            setRadius(getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_window_radius));
        }
        layoutChild(containerView, width, height);
        layoutChild(defaultView, width, height);

        setLayoutSize(width, height);
    }

    private void setLayoutSize(int width, int height) {
        // Changes rootView's existing params in place, without calling setLayoutParams on
        // rootView.
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
    }

    /**
     * The padding here comes from the frame currently applied, because cameraFrame is replaced
     * only inside applyFrame. Example: max 200 with paddingStart and paddingEnd 0.1 gives 40; on a
     * 300x250 view, min(300, 240) = 240 and min(250, 200) = 200, so the window becomes 240x240.
     */
    public void setCameraFrame(CameraFrame frame) {
        boolean isSubscribed = PremiumConfig.getInstance(getContext()
                .getApplicationContext())
                .isSubscribed();
        boolean showPremiumOverlay = PremiumGate.isPremiumFeatureEnabled();
        boolean shouldShowPremiumOverlay =  showPremiumOverlay && !isSubscribed && frame.premium;
        float maxWindowSize = getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_window_size_max);

        float horizontalPadding = 0;
        float verticalPadding = 0;
        if (cameraFrame != null){
            horizontalPadding = cameraFrame.paddingStart * maxWindowSize + cameraFrame.paddingEnd * maxWindowSize;
            verticalPadding = cameraFrame.paddingTop * maxWindowSize + cameraFrame.paddingBottom * maxWindowSize;
        }
        float newSize = Math.max(Math.min(getWidth(), (maxWindowSize + horizontalPadding))
                , Math.min(getHeight(), (maxWindowSize + verticalPadding)));

        resizeTo(newSize, newSize, true);
        applyFrame(frame, (int) newSize, (int) newSize, shouldShowPremiumOverlay);

    }

    /**
     * The padding fractions are all scaled by newWidth, and the inner card is made square.
     * Example: 200x200 with top and bottom 0.1 and start and end 0.05 gives pads of 20, 20, 10 and
     * 10, and a side of min(200-40, 200-20) = 160.
     */
    private void layoutChild(CardView view, int newWidth, int newHeight) {
        // Before any frame has been applied, the inner cards keep their inflated layout.
        if(cameraFrame == null) return;
        FrameLayout.LayoutParams innerLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

        float padStart = cameraFrame.paddingStart * newWidth;
        float padEnd = cameraFrame.paddingEnd * newWidth;
        float padTop = cameraFrame.paddingTop * newWidth;
        float padBottom = cameraFrame.paddingBottom * newWidth;

        innerLayoutParams.width = innerLayoutParams.height = (int) Math.min(newWidth - (padTop + padBottom), newHeight - (padStart + padEnd));
        innerLayoutParams.setMargins((int) padStart, (int) padTop, (int) padEnd, (int) padBottom);

        // shape 0 is a round preview
        if (cameraFrame.shape == 0) {
            // Half the side turns the square card into a circle, for example a radius of 80 for a
            // side of 160.
            view.setRadius(innerLayoutParams.width / 2.f);
        } else {
            view.setRadius(0.0f);
        }
    }

    public void showDefaultView() {
        defaultView.setVisibility(View.VISIBLE);
        containerView.setVisibility(View.GONE);
    }

    /**
     * Removes a pending hide and sets the static flag, so a runnable already running or queued
     * elsewhere also skips. It does nothing until the overlay exists.
     */
    private void cancelAutoHide() {
        if (handleLayout != null) {
            handleLayout.removeCallbacks(hideHandleRunnable);
            handleHidden = true;
        }
    }

    private void scheduleAutoHide(View view) {
        handleHidden = false;
        // Removing the earlier post first restarts the 3-second timer each time the overlay is
        // shown.
        view.removeCallbacks(hideHandleRunnable);
        view.postDelayed(hideHandleRunnable, 3000);
    }

    /**
     * When canShowTools is false, every call is ignored, hiding included. The overlay is created
     * on first show and added above the preview at full size.
     */
    public void setHandleVisibility(boolean visible) {
        if (!canShowTools) return;
        handleVisible = visible;
        if (visible) {
            if (handleLayout == null) {
                handleLayout = createHandleLayout();
                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                addView(handleLayout, layoutParams);
            }
            handleLayout.setVisibility(View.VISIBLE);
            scheduleAutoHide(handleLayout);
        } else {
            if (handleLayout != null) {
                handleLayout.setVisibility(View.INVISIBLE);
            }
            cancelAutoHide();
        }
    }

    private FrameLayout createHandleLayout(){
        FrameLayout handleLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.fenix_camera_view_handle_layout, null);
        View scaleHandle = handleLayout.findViewById(R.id.scale_handle);
        scaleHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops parents from intercepting, so the whole drag reaches onScaleTouch.
                // Returning true consumes the stream.
                FenixCameraView.this.requestDisallowInterceptTouchEvent(true);
                onScaleTouch(view, motionEvent);
                return true;
            }
        });
        handleLayout.findViewById(R.id.close_handle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCloseClicked();
            }
        });
        handleLayout.findViewById(R.id.camera_frame_handle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeat taps so the picker activity is not launched twice.
                if (ClickGuard.isFastClick()) {
                    return;
                }
                CameraFrameTransparentActivity.launch(getContext());
                CameraFrameAnalytics.trackClick("camera_window_corner");
            }
        });

        // The switch control stays hidden unless both a front and a back camera exist.
        if (CameraPreview.hasFrontCamera() && CameraPreview.hasBackCamera()) {
            switchHandle = handleLayout.findViewById(R.id.switch_handle);
            switchHandle.setVisibility(VISIBLE);
            switchHandle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled until a preview callback (ready, updated or error) enables it
                    // again, so repeated taps cannot stack switches.
                    switchHandle.setEnabled(false);
                    useFrontCamera = !useFrontCamera;
                    AppSettings.getInstance(getContext()).setFrontCamera(useFrontCamera);
                    // Snapshot of the current preview, taken before the switch and shown in
                    // defaultView while the card flips.
                    final Bitmap bitmap = textureView.getBitmap();
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraPreview.switchCamera();
                        }
                    });

                    setHandleVisibility(false);
                    if (null != bitmap) {
                        ImageView imageView = (ImageView) defaultView.getChildAt(0);
                        imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    }
                    playFlipAnimation();
                }
            });
        }
        return handleLayout;
    }

    /**
     * Shrinks to 0.8 over 100 ms, rotates 180 degrees around Y over 600 ms, then grows back over
     * 100 ms, for 800 ms in all. Right after start, the preview texture is hidden and the snapshot
     * is shown. At the end, rotation and texture alpha are reset and the snapshot is hidden again.
     */
    private void playFlipAnimation() {
        PropertyValuesHolder pvhS1 = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.8f);
        PropertyValuesHolder pvhS2 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.8f);

        PropertyValuesHolder pvhS3 = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1f);
        PropertyValuesHolder pvhS4 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1f);

        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0, 180);

        ObjectAnimator animS1 = ObjectAnimator.ofPropertyValuesHolder(this, pvhS1, pvhS2);
        animS1.setDuration(100);

        ObjectAnimator animS2 = ObjectAnimator.ofPropertyValuesHolder(this, pvhS3, pvhS4);
        animS2.setDuration(100);

        ObjectAnimator animR = ObjectAnimator.ofPropertyValuesHolder(this, pvhR);
        animR.setDuration(600);

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playSequentially(animS1, animR, animS2);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The card is disabled during the flip so taps cannot toggle the overlay
                // mid-animation.
                FenixCameraView.this.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                FenixCameraView.this.setEnabled(true);
                textureView.setAlpha(1);
                setRotationY(0);
                defaultView.setRotationY(0);
                defaultView.setAlpha(0.9f);
                defaultView.setVisibility(View.INVISIBLE);
                defaultView.animate().alpha(1).start();
            }
        });

        animatorSet.start();

        defaultView.setVisibility(View.VISIBLE);
        textureView.setAlpha(0);
    }
    private View switchHandle;


    /**
     * State for one resize gesture, shared by the DOWN, MOVE and UP cases below.
     */
    float downX = 0, downY = 0;
    float touchX = 0, touchY = 0;
    float touchSlop = 0;
    float scaleX = 0, scaleY = 0, scale = 0;
    float viewX = 0, viewY = 0;
    float targetWidth = 0, targetHeight = 0;
    boolean resizing = false;
    int startWidth = 0, startHeight = 0;

    /**
     * Touch coordinates are relative to the handle, so adding the handle's x and y measures from
     * the card origin. Example: handle at x=150, down at 20 (170) and move to 40 (190) gives a
     * scale of about 1.118, and the larger of the two axis ratios is used. The current width is
     * scaled at each move.
     */
    private void onScaleTouch(View view, MotionEvent motionEvent) {
        touchX = motionEvent.getX();
        touchY = motionEvent.getY();
        // The system touch slop is read once and then reused.
        if (touchSlop == 0) {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = touchX;
                downY = touchY;
                cancelAutoHide();
                startWidth = getWidth();
                startHeight = getHeight();
                // resizing stays true until a move passes the slop. On UP it then separates a
                // plain tap, which restores the start size, from a real drag.
                prepareResize();
                resizing = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if ((Math.abs(touchX - downX) > touchSlop) || (Math.abs(touchY - downY) > touchSlop)) {
                    viewX = view.getX();
                    viewY = view.getY();

                    scaleX = (touchX + viewX) / (downX + viewX);
                    scaleY = (touchY + viewY) / (downY + viewY);
                    scale = scaleX - scaleY > 0 ? scaleX : scaleY;

                    targetWidth = getWidth() * scale;
                    targetHeight = getHeight() * scale;
                    Logger.log("dcvw", "processTouch: newWidth = " + targetWidth);
                    // commit false sends a live update to the listener; the size is only committed
                    // on UP.
                    resizeTo(targetWidth, targetHeight, false);
                    resizing = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (resizing) {
                    resizeTo(startWidth, startHeight, true);
                    resizing = false;
                } else {
                    resizeTo(targetWidth, targetHeight, true);
                    setHandleVisibility(false);
                    // Only a real drag hides the handles and saves the window size.
                    AppSettings.getInstance(getContext()).saveWindowSize();
                }
                break;
        }
    }

    /**
     * Pins the layout params to the current pixel size, then hints the largest size allowed. With
     * a frame, the hint grows by the larger padding sum and is capped at the screen width minus
     * the edge space on both sides. Example: max 200 with 0.2 horizontal padding gives 240; on a
     * 1080 screen with 16 edge space, min(1048, 240) = 240.
     */
    private void prepareResize() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.width = getWidth();
        layoutParams.height = getHeight();
        setLayoutParams(layoutParams);

        float maxSize = getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_window_size_max);
        if(cameraFrame != null) {
            float outerSize = Math.max(
                    cameraFrame.paddingStart * maxSize + cameraFrame.paddingEnd * maxSize,
                    cameraFrame.paddingTop * maxSize + cameraFrame.paddingBottom * maxSize
            );
            maxSize = Math.min(DeviceInfo.getRealScreenWidth(getContext()) - getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_window_edge_space) * 2.0f, maxSize + outerSize);
        }
        if (listener != null) listener.onSizeHint(maxSize, maxSize);
    }

    /**
     * Clamps both sides between min and max, each enlarged by the larger padding sum. The
     * screen-width cap applies only when a frame is set. If that cap falls below the minimum, the
     * result is the minimum. The final size is applied to this card, the inner cards and rootView,
     * then reported with the commit flag.
     */
    private void resizeTo(float newWidth, float newHeight, boolean commit) {
        float maxSize = getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_window_size_max);
        float minSize = getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_window_size_min);
        if(cameraFrame != null) {
            float outerSize = Math.max(
                    cameraFrame.paddingStart * maxSize + cameraFrame.paddingEnd * maxSize,
                    cameraFrame.paddingTop * maxSize + cameraFrame.paddingBottom * maxSize
            );
            maxSize += outerSize;
            outerSize = Math.max(
                    cameraFrame.paddingStart * minSize + cameraFrame.paddingEnd * minSize,
                    cameraFrame.paddingTop * minSize + cameraFrame.paddingBottom * minSize
            );
            minSize += outerSize;
            maxSize = Math.min(DeviceInfo.getRealScreenWidth(getContext()) - getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_window_edge_space) * 2.0f, maxSize);
        }
        newWidth = Math.max(Math.min(newWidth, maxSize), minSize);
        newHeight = Math.max(Math.min(newHeight, maxSize), minSize);

        // Drops fractional pixels so the listener gets the same whole sizes that were set on the
        // params.
        newWidth = (int) newWidth;
        newHeight = (int) newHeight;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = (int) newWidth;
        layoutParams.height = (int) newHeight;
        setLayoutParams(layoutParams);

        layoutChild(containerView, (int)newWidth, (int)newHeight);
        layoutChild(defaultView, (int)newWidth, (int)newHeight);
        setLayoutSize((int) newWidth, (int) newHeight);

        if(listener != null)listener.onSizeChanged(newWidth, newHeight, commit);
    }

    private ScreenOrientationListener orientationListener;

    public void setListener(CameraViewListener listener) {
        this.listener = listener;
    }

    /**
     * In this class, onSwitchClicked is called only from onPreviewError.
     */
    public interface CameraViewListener {
        void onCloseClicked();
        void onSizeHint(float width, float height);
        void onSizeChanged(float width, float height, boolean commit);
        void onSwitchClicked();
    }

    public void setCurrentScreenOrientation(int orientation) {
        if(cameraPreview != null) {
            cameraPreview.setOrientation(orientation);
        }
    }

    /**
     * When false, setHandleVisibility ignores every call.
     */
    public void setIsCanShowTools(boolean isCanShowTools){
        canShowTools = isCanShowTools;
    }

    /**
     * Keeps the switch disabled until a preview callback fires, shows the handles unless the
     * settings disable them, and starts listening to orientation.
     */
    public synchronized void start() {
        started = true;
        cameraPreview.start();
        if (null != switchHandle) switchHandle.setEnabled(false);
        if (!AppSettings.getInstance(getContext()).isHandleDisabled()){
            setHandleVisibility(true);
        }
        orientationListener.enable();
    }

    public synchronized void stop() {
        started = false;
        cameraPreview.stop();
        orientationListener.disable();
    }

    @Override
    public void onPreviewReady() {
        if (null != switchHandle) switchHandle.setEnabled(true);
    }

    /**
     * On a preview error, the listener is told through onSwitchClicked and the switch is enabled
     * again so the user can retry.
     */
    @Override
    public void onPreviewError() {
        if (null != listener) listener.onSwitchClicked();
        if (null != switchHandle) switchHandle.setEnabled(true);

    }

    @Override
    public void onPreviewUpdated() {
        if (null != switchHandle) switchHandle.setEnabled(true);

    }

    @Override
    public void onPreviewPaused() {

    }

    @Override
    public void onPreviewResumed() {

    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Maps sensor degrees to a Surface rotation for the current configuration, smooths readings
     * through OrientationFilter, and passes a rotation to the preview only when it differs from
     * the last one sent.
     */
    class ScreenOrientationListener extends OrientationEventListener {

        int lastRotation;

        OrientationFilter filter = new OrientationFilter(6);

        Display display;

        public ScreenOrientationListener(Context context) {
            super(context);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        }

        @Override
        public void enable() {
            super.enable();
            // Seeded from the display's rotation, so a first reading that matches the screen is
            // not reported.
            lastRotation = display.getRotation();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int rotation = mapOrientation(orientation);

            // An unmapped reading (-1) skips the filter and is never reported.
            if (rotation != -1) {
                rotation = filter.filter(rotation);
            }
            if (rotation != lastRotation && rotation != -1) {
                setCurrentScreenOrientation(rotation);
                lastRotation = rotation;
            }
        }

        /**
         * Landscape maps 46 to 134 degrees to ROTATION_270 and 226 to 314 to ROTATION_90. Portrait
         * maps 136 to 224 to ROTATION_180, and 316 to 359 or 1 to 44 to ROTATION_0. Exact
         * boundaries such as 0, 45 or 135, readings outside these bands, and any other
         * configuration give -1. Example: portrait at 10 gives ROTATION_0.
         */
        private int mapOrientation(int orientation) {
            int screenOrientation = getResources().getConfiguration().orientation;
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (orientation > 45 && orientation < 135) {
                    return Surface.ROTATION_270;
                } else if (orientation > 225 && orientation < 315) {
                    return Surface.ROTATION_90;
                }
            } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (orientation > 135 && orientation < 225) {
                    return Surface.ROTATION_180;
                } else if (orientation > 315 && orientation < 360 || orientation > 0 && orientation < 45) {
                    return Surface.ROTATION_0;
                }
            }
            return -1;
        }
    }
}
