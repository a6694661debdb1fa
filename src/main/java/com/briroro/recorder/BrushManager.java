/*
 * Runs a floating brush overlay with three modes, "drag", "drawing" and "config", each a
 * ModeHandler kept in one static map. activateMode fills the map lazily, shows the requested mode,
 * destroys the others and registers a capture listener with ScreenshotManager. After that, button
 * taps and back presses move between modes through switchMode, which accepts at most one switch
 * per 500 ms. One static CanvasView is shared: the drawing and config windows each move it into
 * their own layout when shown. BrushPrefs holds the enabled flag, the pen settings and the drag
 * button's position, and resumeMode/refreshMode must be called as a pair to hide and later re-show
 * the active full-screen mode.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.floatwindow.brush.CanvasView;
import com.briroro.recorder.module.floatwindow.brush.ConfigView;

import java.util.HashMap;
import java.util.Map;

public class BrushManager {
    /**
     * Shared drawing surface, created by DrawingMode.createContainer and detached and nulled by
     * DrawingMode.destroy; ConfigMode only uses it when it already exists.
     */
    private static CanvasView canvasView;
    /**
     * Keyed by mode name; null until the first activateMode, and emptied (not nulled) by
     * destroyAll, so the public queries below return early on an empty map.
     */
    private static Map<String,ModeHandler> handlers;
    /**
     * Set by activateMode; used by the drawing toolbar's screenshot button and by destroyAll to
     * unregister the listener.
     */
    private static ScreenshotManager floatManager;
    /**
     * Time of the last switchMode call that was accepted, used for its 500 ms debounce.
     */
    private static long lastActionTime;

    /**
     * Written by resumeMode and read by refreshMode; "drag" is recorded but never re-shown,
     * because resumeMode leaves the drag button visible.
     */
    private static String currentMode;
    /**
     * onStart hides the visible floating UI and onEnd brings back whichever mode lastMode names.
     */
    private static ScreenshotManager.CaptureListener visibilityListener = new ScreenshotManager.CaptureListener() {
        /**
         * 记录最近一次显示的模式
         */
        String lastMode = null;

        // The drag window is dismissed outright, while the drawing window stays up and only its
        // toolbar turns INVISIBLE, so the canvas remains on screen. The casts hold because
        // activateMode only ever stores these classes under these keys.
        @Override
        public void onStart(Context context) {
            if(handlers == null){
                return;
            }
            // 发生截屏时,隐藏所有悬浮窗
            DragMode drag = (DragMode) handlers.get("drag");
            if(drag != null && drag.dragWindow != null){
                if(drag.isShowing(null)){ // 记录截屏前正在显示的模式
                    lastMode = "drag";
                }
                // Calling dismiss on the window directly leaves DragMode.shown unchanged, so
                // isModeShowing still reports drag as showing during the capture.
                drag.dragWindow.dismiss();
            }
            DrawingMode drawing = (DrawingMode) handlers.get("drawing");
            if(drawing != null && drawing.toolbar != null){
                if(drawing.isShowing(null)){
                    lastMode="drawing";
                    drawing.toolbar.setVisibility(View.INVISIBLE);
                }
            }
        }

        // DragWindow.show also re-arms the five-second fade timer, so the restored button starts
        // opaque again.
        @Override
        public void onEnd(Context context) {
            if(handlers == null){
                return;
            }
            // 截屏结束后,恢复最近一次显示的悬浮窗
            if("drag".equals(lastMode)){
                DragMode drag = (DragMode) handlers.get("drag");
                if(drag != null && drag.dragWindow != null){
                    drag.dragWindow.show();
                }
            }
            if("drawing".equals(lastMode)){
                DrawingMode drawing = (DrawingMode) handlers.get("drawing");
                if(drawing != null && drawing.toolbar != null){
                    drawing.toolbar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * createContainer shows a mode, building its window on first use; hide dismisses the window
     * but keeps it for reuse; destroy drops it. isShowing reports a flag set by these calls, not
     * the window's real state.
     */
    interface ModeHandler {
        public void createContainer(Context context);
        public void onConfigurationChanged(Configuration newConfig);
        public void hide(Context context);
        public void destroy(Context context);
        boolean isShowing(Context context);
    }
    /**
     * Both sizes are MATCH_PARENT, so the canvas fills its container.
     */
    private static ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * A View can have only one parent, so the child is first removed from any current ViewGroup,
     * because adding a view that is still attached throws IllegalStateException. It is then
     * inserted at index 0, beneath the container's other children, filling it. A null container
     * only detaches the child.
     */
    private static void reattachView(View child, ViewGroup brushContainer) {
        if(child == null){
            return;
        }
        // 从父窗口移除
        ViewParent parent = child.getParent();
        if(parent instanceof ViewGroup){
            ((ViewGroup) parent).removeView(child);
        }
        //插入到新的父窗口
        if(brushContainer == null){
            return;
        }
        brushContainer.addView(child , 0 , matchParentParams);
    }

    /**
     * 启动画笔功能
     * @param context
     */
    public static void startBrush( Context context, Bundle bundle){
        String mode = null;
        if(bundle != null && !TextUtils.isEmpty(bundle.getString("brush_type"))){
            mode = bundle.getString("brush_type");
        }
        if(TextUtils.isEmpty(mode)){
            mode = "drag";
        }
        activateMode(context, mode);
    }

    /**
     * Full-screen window that hosts the shared canvas together with a toolbar. toolbar is
     * package-visible so the capture listener can hide it.
     */
    static class DrawingMode implements ModeHandler {
        private DrawingWindow drawingWindow;
        private boolean shown = false;
        View toolbar;

        @Override
        public void createContainer(Context context) {
            if(canvasView == null){
                canvasView = (CanvasView) LayoutInflater.from(context).inflate(R.layout.fenix_brush_canvas_view , null);
            }
            if(drawingWindow == null){
                drawingWindow = new DrawingWindow(context);
            }
            drawingWindow.show();
            shown = true;
        }

        @Override
        public void hide(Context context) {
            if(drawingWindow != null){
                drawingWindow.dismiss();
            }
            shown = false;
        }

        @Override
        public void destroy(Context context) {
            if(drawingWindow != null){
                drawingWindow.dismiss();
            }
            drawingWindow = null;
            shown = false;
            if(canvasView != null){
                reattachView(canvasView , null);
            }
            canvasView = null;
        }

        @Override
        public boolean isShowing(Context context) {
            return shown;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        /**
         * Back press, the close button and the BACK key all destroy the drawing mode and show the
         * drag button.
         */
        class DrawingWindow extends FloatingWindow {
            private FrameLayout layout;
            private ImageView eraserButton;

            public DrawingWindow(Context context) {
                super(context);
                buildLayout(context);
            }

            @Override
            protected OnBackPressedListener getBackPressedListener() {
                return () -> {switchToDragMode();};
            }

            @Override
            protected String getPageName() {
                return "brush_drawing";
            }

            private void switchToDragMode(){
                switchMode(context,"drawing","drag",2);
            }

            /**
             * The null check makes inflation and listener setup happen once; setContent runs on
             * every call.
             */
            private void buildLayout(Context context) {
                if(layout == null){
                    // No parent: show moves the canvas into this layout instead.
                    layout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.fenix_brush_drawing_view , null ,false);
                    // A freshly built window always starts with the toolbar visible, whatever the
                    // capture listener did to the previous one.
                    toolbar = layout.findViewById(R.id.fenix_brush_drawing_toolbar);
                    toolbar.setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.fenix_brush_drawing_screenshot).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(floatManager != null){
                                floatManager.captureScreenshot();
                            }
                        }
                    });
                    eraserButton = layout.findViewById(R.id.fenix_brush_drawing_eraser);
                    eraserButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(canvasView == null){
                                return;
                            }
                            // toggleMode returns the new mode: 0 shows the normal eraser icon and
                            // 1 the pressed one, and any other value leaves the icon as it is.
                            int mode = canvasView.toggleMode();
                            if(mode == 0){
                                eraserButton.setImageResource(R.drawable.fenix_brush_eraser_normal);
                            }
                            else if(mode == 1){
                                eraserButton.setImageResource(R.drawable.fenix_brush_eraser_pressed);
                            }
                        }
                    });
                    layout.findViewById(R.id.fenix_brush_drawing_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(canvasView == null){
                                return;
                            }
                            // 撤销
                            canvasView.undo();
                        }
                    });
                    layout.findViewById(R.id.fenix_brush_drawing_pick).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Action 1 only hides the drawing window, so canvasView survives and
                            // ConfigWindow.show can move it into the preview. Closing the config
                            // later destroys it and re-shows this window, which moves the canvas
                            // back.
                            switchMode(context , "drawing" , "config" , 1);
                        }
                    });

                    layout.findViewById(R.id.fenix_brush_drawing_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchMode(context , "drawing" , "drag" , 2);
                        }
                    });

                    // BACK key press, handled the same way as the close button.
                    layout.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if(keyCode == KeyEvent.KEYCODE_BACK){
                                switchMode(context , "drawing" , "drag" , 2);
                                return true;
                            }
                            return false;
                        }
                    });
                }
                setContent(layout);
            }

            @Override
            protected int getDefaultWidth() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            /**
             * Together with MATCH_PARENT in both directions, these flags make the window cover the
             * whole screen.
             */
            @Override
            protected int getWindowFlags() {
                return WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }

            /**
             * Before the window is shown, the canvas is moved here (possibly from the config
             * preview) and the stored color and size are reapplied. The eraser icon is synced to
             * the canvas mode, because picking a color in the config screen can switch the canvas
             * out of mode 1.
             */
            @Override
            public void show() {
                if(canvasView != null){
                    reattachView(canvasView , layout);
                    canvasView.setColor(BrushPrefs.getInstance(context).getColor());
                    canvasView.setWidth(BrushPrefs.getInstance(context).getSize());
                    int mode = canvasView.getMode();
                    if(mode == 0){
                        eraserButton.setImageResource(R.drawable.fenix_brush_eraser_normal);
                    }
                    else if(mode == 1){
                        eraserButton.setImageResource(R.drawable.fenix_brush_eraser_pressed);
                    }
                }
                super.show();
            }
        }
    }

    /**
     * Full-screen configuration window whose preview area borrows the shared canvas while it is
     * shown.
     */
    static class ConfigMode implements ModeHandler {
        private ConfigWindow window;
        private boolean shown = false;

        @Override
        public void createContainer(Context context) {
            if(window == null){
                window = new ConfigWindow(context);
            }
            window.show();
            shown = true;
        }

        @Override
        public void hide(Context context) {
            if(window != null){
                window.dismiss();
            }
            shown = false;
        }

        @Override
        public void destroy(Context context) {
            if(window != null){
                window.dismiss();
            }
            window = null;
            shown = false;
        }

        @Override
        public boolean isShowing(Context context) {
            return shown;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        class ConfigWindow extends FloatingWindow {
            private FrameLayout layout;

            public ConfigWindow(Context context) {
                super(context);
                buildLayout(context);
            }

            @Override
            protected OnBackPressedListener getBackPressedListener() {
                // Back press destroys the config mode and re-shows the drawing mode.
                return () -> {switchToDrawingMode();};
            }

            private void switchToDrawingMode (){
                switchMode(context,"config","drawing",2);
            }

            private void buildLayout(Context context) {
                if(layout == null){
                    layout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.fenix_brush_config_and_preview_view , null);
                    ConfigView configView = layout.findViewById(R.id.fenix_brush_config_config);
                    configView.setOnCloseClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchMode(context , "config" , "drawing" , 2);
                        }
                    });
                    // Size and color changes go straight to the live canvas, so the preview
                    // reflects them immediately.
                    configView.setConfigChangeListener(new ConfigView.ConfigChangeListener() {

                        @Override
                        public void onSizeChanged(int size) {
                            if(canvasView != null){
                                canvasView.setWidth(size);
                            }
                        }

                        @Override
                        public void onColorChanged(int color) {
                            if(canvasView != null){
                                canvasView.setColor(color);
                                // Choosing a color while the canvas is in mode 1 (the
                                // pressed-eraser state) toggles it back, so the next stroke uses
                                // the new color.
                                if(canvasView.getMode() == 1){
                                    canvasView.toggleMode();
                                }
                            }
                        }
                    });
                }
                setContent(layout);
            }

            @Override
            protected int getDefaultWidth() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getWindowFlags() {
                return WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }

            @Override
            protected String getPageName() {
                return this.getClass().getName();
            }

            /**
             * If the config screen is opened without a drawing mode having created canvasView, the
             * preview has no canvas.
             */
            @Override
            public void show() {
                if(canvasView != null){
                    reattachView(canvasView , layout);
                    canvasView.setColor(BrushPrefs.getInstance(context).getColor());
                    canvasView.setWidth(BrushPrefs.getInstance(context).getSize());
                }
                super.show();
            }
        }
    }

    /**
     * Small draggable button; tapping it destroys the drag mode and opens the drawing mode.
     */
    static class DragMode implements ModeHandler {
        private DragWindow dragWindow;
        private boolean shown = false;

        @Override
        public void createContainer(Context context) {
            if(dragWindow == null){
                dragWindow = new DragWindow(context);
                // The saved position is read only when the window is first built; defaults are x 0
                // and half the screen height, e.g. y 1200 on a 2400 px tall screen.
                int x = BrushPrefs.getInstance(context).getPositionX(0); // 默认靠左
                int y = BrushPrefs.getInstance(context).getPositionY(ScreenUtils.getScreenHeight(context) / 2);//默认垂直居中
                dragWindow.setPosition(x  , y);
            }
            dragWindow.show();
            shown = true;
        }

        @Override
        public void hide(Context context) {
            shown = false;
            if(dragWindow != null){
                dragWindow.dismiss();
            }
        }

        @Override
        public void destroy(Context context) {
            if(dragWindow != null){
                dragWindow.dismiss();
            }
            dragWindow = null;
            shown = false;
        }

        @Override
        public boolean isShowing(Context context) {
            return shown;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if(dragWindow != null){
                dragWindow.onConfigChanged(newConfig);
            }
        }

        /**
         * <笔> 按钮
         */
        class DragWindow extends DraggableFloatingWindow {

            /**
             * Handles the five-second fade and edge offset of the button.
             */
            AutoHideController fadeController = new AutoHideController();

            private DragWindow(Context context) {
                super(context);
                // A bare FrameLayout is the button itself; its look comes from the background
                // selector.
                FrameLayout v = new FrameLayout(this.context);
                v.setId(R.id.brush_drag);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchMode(context , "drag" , "drawing" , 2);
                    }
                });
                v.setBackgroundResource(R.drawable.fenix_brush_brush_selector);
                setContent(v);

                // The drag callbacks are wired to this window so they can adjust the fade and save
                // the position while the button is moved.
                DragCallbacks dragCallback = new DragCallbacks();
                dragCallback.init(context , this);
                dragCallback.setDragWindow(this);
                setCallback(dragCallback);
            }


            /**
             * 显示窗口
             */
            @Override
            public void show() {
                super.show();
                fadeController.scheduleFade(); // 启动5秒渐隐任务
            }

            /**
             * 隐藏窗口
             */
            @Override
            public void dismiss() {
                // Dismissing also cancels a pending fade and resets alpha and edge margin, so the
                // next show starts from the normal state.
                super.dismiss();
                fadeController.cancelFade(); // 隐藏时取消渐隐任务
            }


            /**
             * 配置变化时,延迟重置窗口位置
             * @param newConfig
             */
            public void onConfigChanged(Configuration newConfig) {
                // After the configuration change the button is moved to x 0 and y 1 dp 500 ms
                // later, and the fade is re-armed; the new position is not written to BrushPrefs.
                super.onHide();
                resetPositionLater();
                fadeController.scheduleFade();
            }



            private void resetPositionLater(){
                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The layout params are changed in place, and refresh applies them to the
                        // window.
                        layoutParams.x = 0;
                        layoutParams.y = ScreenUtils.dpToPx(context, 1);
                        refresh();
                    }
                }, 500L);
            }

            @Override
            protected String getPageName() {
                return this.getClass().getName();
            }

            /**
             * Height and width use the same dimension, so the button is square.
             */
            @Override
            protected int getDefaultHeight() {
                return context.getResources().getDimensionPixelSize(R.dimen.fenix_function_float_window_size);
            }

            @Override
            protected int getDefaultWidth() {
                return context.getResources().getDimensionPixelSize(R.dimen.fenix_function_float_window_size);
            }

            /**
             * 拖动回调
             */
            class DragCallbacks extends DragController {

                /**
                 * While the button is pressed, the fade is cancelled so it is fully opaque.
                 */
                @Override
                public void onPress() {
                    super.onPress();
                    fadeController.cancelFade();
                }

                /**
                 * dragWindow here is DragMode's field. Once the button has docked, its position is
                 * saved and the fade countdown restarts.
                 */
                @Override
                public void onDocked() {
                    fadeController.scheduleFade();
                    if(dragWindow != null){
                        savePosition(dragWindow.getX() , dragWindow.getY());
                    }
                }

                /**
                 * When DragController reports onDragFinished, the whole brush feature is turned
                 * off via disableBrush, not just this mode.
                 */
                @Override
                public void onDragFinished() {
                    disableBrush(DragWindow.this.context);
                }
            }


            /**
             * 5秒后变为半透明并贴边
             */
            class AutoHideController{

                /**
                 * Runs on the main looper so the view changes happen on the UI thread; only
                 * message 1 is acted on.
                 */
                Handler hideHandler = new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        if(msg.what != 1){
                            return;
                        }
                        if(contentContainer != null){
                            contentContainer.setAlpha(0.7f);
                        }
                        // When getEdge() is non-zero, the margin is minus 30% of the width, e.g.
                        // -45 px for a 150 px button, before snapToEdge.
                        if(getEdge() != 0){
                            // 贴边时向外偏移按钮宽度的30%
                            float margin = -getWidth() * 0.3f;
                            setEdgeMargin((int) margin);
                            snapToEdge();
                        }
                    }
                };

                /**
                 * Removing a pending message first means repeated calls restart the five-second
                 * countdown instead of queuing several fades.
                 */
                void scheduleFade(){
                    hideHandler.removeMessages(1);
                    hideHandler.sendEmptyMessageDelayed(1 , 5 * 1000L);
                }

                /**
                 * Besides dropping a pending fade, the offset and the 0.7 alpha from handleMessage
                 * are undone.
                 */
                void cancelFade(){
                    hideHandler.removeMessages(1);
                    setEdgeMargin(0); // 取消偏移
                    if(contentContainer != null){
                        contentContainer.setAlpha(1F);
                    }
                }
            }
        }
    }


    /**
     * Windows are built with the application context, so they do not hold the caller's Activity.
     * The three handlers are created once and reused. Only the requested mode is shown and every
     * other one is destroyed; an unknown mode name destroys all three.
     */
    private static void activateMode(Context context, String mode) {
        Context appContext = context.getApplicationContext();
        if(handlers == null){
            handlers = new HashMap<>(4);
        }
        if(!handlers.containsKey("drag")){
            handlers.put("drag" , new DragMode());
        }
        if(!handlers.containsKey("config")){
            handlers.put("config" , new ConfigMode());
        }
        if(!handlers.containsKey("drawing")){
            handlers.put("drawing" , new DrawingMode());
        }
        for(String key : handlers.keySet()){
            ModeHandler handler = handlers.get(key);
            if(TextUtils.equals(key , mode)){
                handler.createContainer(appContext);

            }else{
                handler.destroy(appContext);
            }
        }
        floatManager = ScreenshotManager.getInstance(appContext);
        floatManager.addListener(visibilityListener);
    }


    /**
     * Returns false when the brush is disabled, the map is empty, the mode is null or unknown;
     * otherwise the handler's shown flag.
     */
    public static boolean isModeShowing(Context context , String mode){
        if(!BrushPrefs.getInstance(context).isEnabled()){
            return false;
        }
        if(handlers == null || handlers.size() == 0 || mode == null){
            return false;
        }
        ModeHandler handler = handlers.get(mode);
        if(handler == null){
            return false;
        }
        return handler.isShowing(context);
    }

    /**
     * Hides all three windows but keeps them and the map, so a later show reuses the same
     * instances.
     */
    public static void hideAll(Context context){
        if(handlers == null || handlers.size() == 0){
            return;
        }
        context = context.getApplicationContext();
        if(handlers.containsKey("drag")){
            handlers.get("drag").hide(context);
        }
        if(handlers.containsKey("config")){
            handlers.get("config").hide(context);
        }
        if(handlers.containsKey("drawing")){
            handlers.get("drawing").hide(context);
        }
    }

    /**
     * The map is cleared rather than nulled, and the capture listener is removed; the next
     * activateMode rebuilds everything.
     */
    public static void destroyAll(Context context){
        if(handlers == null || handlers.size() == 0){
            return;
        }
        context = context.getApplicationContext();
        if(handlers.containsKey("drag")){
            handlers.get("drag").destroy(context);
        }
        if(handlers.containsKey("config")){
            handlers.get("config").destroy(context);
        }
        if(handlers.containsKey("drawing")){
            handlers.get("drawing").destroy(context);
        }
        handlers.clear();
        if(floatManager != null){
            floatManager.removeListener(visibilityListener);
        }
    }

    /**
     * 进入画笔模式
     *
     */
    public static void enableBrush(Context context){
        BrushPrefs.getInstance(context).setEnabled(true);
        activateMode(context,"drawing");
        // 广播画笔已启用
        Intent intent = new Intent("action_brush_enable_change");
        intent.putExtra("extra_brush_enable" , true);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 禁用画笔功能
     */
    public static void disableBrush(Context context){
        BrushPrefs.getInstance(context).setEnabled(false);
        savePosition(0 , ScreenUtils.getScreenHeight(context) / 2); //重置按钮位置
        destroyAll(context);
        // 广播画笔已禁用
        Intent intent = new Intent("action_brush_enable_change");
        intent.putExtra("extra_brush_enable" , false);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Uses the application-wide context, so it can be called without a Context.
     */
    public static boolean isBrushEnabled(){
        return BrushPrefs.getInstance(FenixRecorderApplication.getAppContext()).isEnabled();
    }


    /**
     * Calls within 500 ms of the last accepted one are dropped; e.g. after a switch at 1000 ms, a
     * tap at 1300 ms is ignored and one at 1500 ms passes. destroyAction 1 hides from, 2 destroys
     * it, and any other value leaves it as it is before to is shown. handlers is dereferenced
     * directly, and the callers are listeners on windows that activateMode created.
     */
    private static void switchMode(Context context, String from , String to, int destroyAction) {
        if(System.currentTimeMillis() - lastActionTime < 500){
            return;
        }
        lastActionTime = System.currentTimeMillis();

        if(destroyAction == 1){
            // 隐藏from
            ModeHandler handler = handlers.get(from);
            if(handler != null){
                handler.hide(context);
            }
        } else if(destroyAction == 2){
            //销毁from
            ModeHandler handler = handlers.get(from);
            if(handler != null){
                handler.destroy(context);
            }
        }
        //激活
        ModeHandler handler = handlers.get(to);
        if(handler != null){
            handler.createContainer(context);
        }
    }


    /**
     * Uses the application-wide context because callers such as DragCallbacks pass no Context.
     */
    private static void savePosition(int x, int y){
        BrushPrefs.getInstance(FenixRecorderApplication.getAppContext()).setPositionX(x);
        BrushPrefs.getInstance(FenixRecorderApplication.getAppContext()).setPositionY(y);
    }

    /**
     * If the drag button is showing, it is left visible and only recorded. Otherwise a showing
     * drawing or config window is hidden and recorded. If nothing is showing, currentMode keeps
     * its earlier value.
     */
    public static void resumeMode(Context context){
        if(!BrushPrefs.getInstance(context).isEnabled()){
            return;
        }
        if(handlers == null || handlers.size() == 0){
            return;
        }
        context = context.getApplicationContext();
        ModeHandler drag = handlers.get("drag");
        if(drag != null && drag.isShowing(context)){
            currentMode = "drag";
            return;
        }
        ModeHandler drawing = handlers.get("drawing");
        if(drawing != null && drawing.isShowing(context)){
            currentMode = "drawing";
            drawing = handlers.get("drawing");
            if(drawing != null){
                drawing.hide(context);
            }
            return;
        }
        ModeHandler config = handlers.get("config");
        if(config != null && config.isShowing(context)){
            currentMode = "config";
            config = handlers.get("config");
            if(config != null){
                config.hide(context);
            }
        }
    }

    /**
     * Re-shows the drawing or config mode recorded by resumeMode; "drag" or null does nothing.
     * currentMode is not cleared, so repeated calls show the same mode again.
     */
    public static void refreshMode(Context context){
        if(!BrushPrefs.getInstance(context).isEnabled()){
            return;
        }
        if(handlers == null || handlers.size() == 0){
            return;
        }
        context = context.getApplicationContext();
        if("drawing".equals(currentMode)){
            ModeHandler drawing = handlers.get("drawing");
            if(drawing != null){
                drawing.createContainer(context);
            }
        } else if("config".equals(currentMode)){
            ModeHandler config = handlers.get("config");
            if(config != null){
                config.createContainer(context);
            }
        }
    }


    /**
     * Only the drag handler is notified, because it is the only mode whose onConfigurationChanged
     * does anything.
     */
    public static void onConfigurationChanged(Configuration newConfig){
        if(!BrushPrefs.getInstance(FenixRecorderApplication.getAppContext()).isEnabled()){
            return;
        }
        if(handlers == null || handlers.size() == 0){
            return;
        }
        ModeHandler drag = handlers.get("drag");
        if(drag == null){
            return;
        }
        drag.onConfigurationChanged(newConfig);
    }

}
