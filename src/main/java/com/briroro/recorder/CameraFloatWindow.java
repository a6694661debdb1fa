/*
 * Hosts a live camera preview in a draggable floating window that starts square and sits
 * edge-space pixels in from the top-left corner. show makes the window touchable and opaque,
 * starts the camera the first time, and 500 ms later applies the frame stored by
 * CameraFrameConfig. hideContent keeps the window added but makes it transparent and untouchable,
 * and show undoes both. dismiss stops the camera on a posted task and saves the current width,
 * which the next instance reads back as both width and height.
 */
package com.briroro.recorder;

import android.content.Context;
import android.view.WindowManager;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.floatwindow.recorder.floatingwindow.camera.FenixCameraView;

public class CameraFloatWindow extends DraggableFloatingWindow {
    private FenixCameraView cameraView;
    private int edgeSpace;

    public CameraFloatWindow(Context context){
        super(context);
        // context2 is what applyCurrentFrame reads the stored frame through.
        this.context2 = context;

        cameraView = createCameraView();
        setContent(cameraView);
        edgeSpace = this.context.getResources()
                .getDimensionPixelSize(R.dimen.fenix_float_camera_window_edge_space);
        // One saved value gives both width and height, so the window starts square. dismiss saves
        // only the width.
        int size = AppSettings.getInstance(context).getCameraWindowSize();
        setEdgeMargin(edgeSpace);
        setPosition(edgeSpace, edgeSpace);
        setWidth(size);
        setHeight(size);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds, so it can be
        // dragged partly off screen.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    private FenixCameraView createCameraView(){
        cameraView = new FenixCameraView(context);
        cameraView.setListener(new FenixCameraView.CameraViewListener(){

            @Override
            public void onSizeHint(float newWidth, float newHeight){
                // A size hint is applied at once, while onSizeChanged below ignores intermediate
                // sizes and resizes only when isFinished is true.
                setWidth((int)newWidth);
                setHeight((int)newHeight);
                refresh();
            }

            @Override
            public void onSizeChanged(float newWidth, float newHeight, boolean isFinished){
                if (isFinished){
                    setWidth((int)newWidth);
                    setHeight((int)newHeight);
                    refresh();
                }
            }

            @Override
            public void onCloseClicked(){
                BrushController.handleCameraViewEvent();
            }

            @Override
            public void onSwitchClicked(){
                dismiss();
            }
        });
        return cameraView;
    }

    private Context context2;

    @Override
    public void show(){
        // Clears the flag and the zero alpha that hideContent sets, so showing again restores
        // touches and visibility.
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        contentContainer.setAlpha(1f);
        super.show();
        // Starts the camera only once across repeated show calls, for example after each
        // rotation.
        if(!cameraView.isStarted()){
            cameraView.start();
        }

        // A null stored frame is skipped inside applyCurrentFrame.
        ThreadUtils.postDelayed(this::applyCurrentFrame, 500L);
    }

    private void applyCurrentFrame(){
        CameraFrame frame = CameraFrameConfig.getInstance(context2).getCurrentFrame();
        if (frame != null && cameraView != null){
            cameraView.setCameraFrame(frame);
        }
    }

    @Override
    protected String getPageName(){
        return getClass().getName();
    }

    @Override
    public void dismiss(){
        super.dismiss();
        ThreadUtils.post(new Runnable(){
            @Override
            public void run(){
                cameraView.stop();
            }
        });
        cameraView.setHandleVisibility(false);
        // Only the width is saved, and the constructor reads it back for both sides.
        AppSettings.getInstance(context).setCameraWindowSize(getWidth());
    }

    public void onOrientationChanged(int orientation){
        cameraView.setCurrentScreenOrientation(orientation);
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        int windowCenterX = getCenterX();
        int windowCenterY = getCenterY();

        // Keep the window center at the same relative position after rotation
        int newCenterX = (int) (windowCenterX / (float) screenHeight * screenWidth);
        int newCenterY = (int) (windowCenterY / (float) screenWidth * screenHeight);

        // Converts the new center to the top-left position that setPosition takes.
        setPosition(newCenterX - getWidth() / 2, newCenterY - getHeight() / 2);
        show();
    }

    public void hideContent(){
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (isShowing()){
            // Calls the superclass show directly so the window is updated with FLAG_NOT_TOUCHABLE,
            // skipping this class's show, which would clear it and restore alpha; a window that is
            // not showing is left alone.
            super.show();
        }
        contentContainer.setAlpha(0f);
    }

    public void updateDragPosition(){
        setPosition(edgeSpace, edgeSpace);
    }

    public void setCameraFrame(CameraFrame frame){
        // A null frame leaves the current frame in place.
        if (frame != null){
            cameraView.setCameraFrame(frame);
        }
    }
}
