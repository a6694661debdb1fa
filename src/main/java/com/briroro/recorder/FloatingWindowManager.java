/*
 * Runs the floating recorder control: a singleton that builds a draggable center window and a
 * circular menu of four sub-buttons (record, video, tools, live), places it at a saved or default
 * position, and keeps it in step with a RecordManager. The first restoreState call wires the
 * record listeners, a screenshot listener and an auto-hide ticker; later calls only reposition and
 * refresh the window. Recorder callbacks and button clicks both go through getRecordState,
 * updateRecordIcon and updateMenuItems, which swap icons and add or remove menu items. The ticker,
 * the drag callback and the click listeners share one idle timestamp through updateMenuState,
 * which fades and docks the window after idle periods. destroy unhooks every listener and clears
 * the singleton so the next getInstance builds a fresh one.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.HomeActivity;
import com.briroro.recorder.components.activities.RecordResultActivity;
import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.io.IOException;

/**
 * Implements ThemeListener and registers itself in the constructor, so onThemeChanged runs until
 * destroy removes the registration.
 */
public class FloatingWindowManager implements ThemeListener {

    /**
     * The single live instance; getInstance creates it and destroy sets it back to null.
     */
    private static FloatingWindowManager instance;// 实例

    private final Context context;

    /**
     * One Point reused by every getWindowPosition call; callers get this shared object, not a
     * copy.
     */
    private Point windowPosition;// 窗口位置

    private CenterFloatWindow floatView;

    /**
     * Used to bind skinned drawables to views through apply and reset, and refreshed as a whole in
     * onThemeChanged.
     */
    private CountdownController skinHelper;

    // 子圆菜单
    private CircleMenu circleMenu;

    private SubActionButton recordButton;// 录屏

    /**
     * Kept as a field so updateMenuItems can remove and later reinsert this exact item.
     */
    private CircleMenu.MenuItem recordMenuItem;// 录屏

    /**
     * Animates only while the menu is fully open; the menu state listener starts it on open end
     * and stops it on close end.
     */
    private AnimatedImageView videoIcon;

    private ImageView recordIcon;

    private SubActionButton videoButton;

    private ImageView toolsIcon;

    private SubActionButton toolsButton;

    private ImageView liveIcon;

    /**
     * Kept as a field, like recordMenuItem, so updateMenuItems can remove it while recording and
     * append it again afterwards.
     */
    private CircleMenu.MenuItem liveMenuItem;// 直播

    private SubActionButton liveButton;

    /**
     * Null until the first startRecordService, so hideWindow, destroy, showFloatView and
     * updateRecordIcon all null-check it.
     */
    private AutoHideTicker autoHideTicker;// 自动隐藏对象

    private volatile ScreenshotManager orientationWatcher;

    // 录屏
    private volatile RecordManager recordService = null;

    // 初始化时 加载相关逻辑
    private FloatingWindowManager(Context context) {
        this.context = context;
        // skinHelper must be set before initWindow, because initMenu calls apply on it; initWindow
        // builds the views but shows nothing until restoreState runs.
        skinHelper = CountdownController.getInstance();
        ThemeManager.getInstance().addListener(this);
        initWindow();
    }

    // 实例获取
    public static FloatingWindowManager getInstance(Context context) {
        // The outer check skips the lock once the instance exists; the inner check under the class
        // lock stops two threads from both constructing. Only the application context is kept, so
        // the singleton holds no reference to the caller's context.
        if (FloatingWindowManager.instance == null) {
            synchronized (FloatingWindowManager.class) {
                if (FloatingWindowManager.instance == null)
                    FloatingWindowManager.instance = new FloatingWindowManager(context.getApplicationContext());
            }
        }
        return FloatingWindowManager.instance;
    }

    /**
     * A null bundle or missing keys give a closed menu and shape mode on; the "shape" key is the
     * same one sendShapeShow and sendShapeHide put in their bundles.
     */
    public void restoreState(Bundle savedInstanceState) {
        boolean openMenu = false;
        boolean shape = true;
        if (savedInstanceState != null) {
            openMenu = savedInstanceState.getBoolean("open_menu", false);
            shape = savedInstanceState.getBoolean("shape", true);
        }
        showFloatWindow(openMenu, shape);
    }

    // 显示窗口
    private void showFloatWindow(boolean openMenu, boolean shapeMode) {
        startRecordService(openMenu, shapeMode);
    }

    // 是否显示悬浮
    public static boolean isShowing() {
        return FloatingWindowManager.instance != null && FloatingWindowManager.instance.isFloatShown();
    }

    private boolean isFloatShown() {
        return this.floatView.isShowing();
    }

    // 是否连接上浮动窗口
    public boolean isFloatAttached() {
        // Both checks must pass: the view reports showing and its window reports shown.
        return isFloatShown() && floatView.isWindowShown();
    }

    // 是否打开菜单
    public boolean isMenuOpen() {
        return circleMenu.isOpen();
    }

    // 是否正在录屏或倒计时
    public boolean isRecordingOrPaused() {
        // Counts a countdown as busy as well, not only an active recording; with no recorder yet
        // it returns false.
        return recordService != null &&
                (recordService.isRecording() || recordService.isCountingDown());
    }

    private void resetRecordState() {
        NotificationGuide.allowFloatWindow();
        AppSettings instance = AppSettings.getInstance(context);
        instance.setFloatDismissed(true);
    }

    // 初始化窗口
    private void initWindow() {
        initFloatView();
        initMenu();
    }

    // 初始化浮动视图，在菜单初始化前
    private void initFloatView() {
        // The drag callback is given the view, set as its drag window and given a CloseFloatWindow
        // before being installed, so its callbacks have everything they touch once dragging
        // starts.
        floatView = new CenterFloatWindow(context);
        floatView.setCenterClickListener(floatClickListener);
        FloatingDragCallback callback = new FloatingDragCallback();
        callback.init(context, floatView);
        callback.setDragWindow(floatView);
        callback.closeWindow = new CloseFloatWindow(context);
        floatView.setCallback(callback);
        // Starts hidden (4 is View.INVISIBLE's value); startRecordService or expandFloatMenu makes
        // it visible later.
        floatView.setViewVisibility(4);

    }

    // 初始化圆形菜单
    private void initMenu() {
        Resources res = context.getResources();
        // 浮动按钮的大小
        int size = res.getDimensionPixelSize(R.dimen.fenix_sub_action_button_size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // One builder makes all four buttons; each setContentView call before build picks that
        // button's icon while background and size stay shared.
        SubActionButton.Builder builder = new SubActionButton.Builder(context);
        builder.setBackgroundDrawable(ThemeResolver.getDrawable(R.drawable.fenix_float_sub_button_bg_selector))
                .setLayoutParams(params);
        // Each icon fills its button minus the margin.
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = res.getDimensionPixelSize(R.dimen.fenix_sub_action_button_content_margin);
        iconParams.setMargins(margin, margin, margin, margin);
        recordIcon = new ImageView(context);
        videoIcon = new AnimatedImageView(context);
        toolsIcon = new ImageView(context);
        liveIcon = new ImageView(context);
        recordIcon.setImageResource(R.drawable.fenix_float_rec_start_selector);
        toolsIcon.setImageResource(R.drawable.fenix_float_tools_selector);
        liveIcon.setImageResource(R.drawable.fenix_float_live_selector);
        skinHelper.apply(context, recordIcon, "src", R.drawable.fenix_float_rec_start_selector);
        skinHelper.apply(context, toolsIcon, "src", R.drawable.fenix_float_tools_selector);
        skinHelper.apply(context, liveIcon, "src", R.drawable.fenix_float_live_selector);
        // 录屏
        recordButton = builder.setContentView(recordIcon, iconParams).build();
        // 视频
        videoButton = builder.setContentView(videoIcon, iconParams).build();
        // 直播
        liveButton = builder.setContentView(liveIcon, iconParams).build();
        // A new LayoutParams object is made instead of changing the shared one, which the three
        // earlier buttons were built with, so only the tools icon gets the toolbox margin.
        iconParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        margin = res.getDimensionPixelSize(R.dimen.fenix_sub_action_button_content_toolbox_margin);
        iconParams.setMargins(margin, margin, margin, margin);
        // 工具
        toolsButton = builder.setContentView(toolsIcon, iconParams).build();
        // 录屏事件
        recordButton.setOnClickListener(menuClickListener);
        // 录屏Id
        recordButton.setId(R.id.float_window_record_button_id);
        videoButton.setOnClickListener(menuClickListener);
        videoButton.setId(R.id.float_window_video_button_id);
        toolsButton.setOnClickListener(menuClickListener);
        toolsButton.setId(R.id.float_window_tools_button_id);
        liveButton.setOnClickListener(menuClickListener);
        liveButton.setId(R.id.float_window_live_button_id);
        // 按钮背景
        recordButton.setBackground(ThemeResolver
                .getDrawable(R.drawable.fenix_float_sub_button_bg_selector));
        skinHelper.apply(context, recordButton, "background", R.drawable.fenix_float_sub_button_bg_selector);
        liveButton.setBackground(ThemeResolver
                .getDrawable(R.drawable.fenix_float_sub_button_bg_selector));
        skinHelper.apply(context, liveButton, "background", R.drawable.fenix_float_sub_button_bg_selector);
        toolsButton.setBackground(ThemeResolver
                .getDrawable(R.drawable.fenix_float_sub_button_bg_selector));
        skinHelper.apply(context, toolsButton, "background", R.drawable.fenix_float_sub_button_bg_selector);
        videoButton.setBackground(ThemeResolver
                .getDrawable(R.drawable.fenix_float_sub_button_bg_selector));
        skinHelper.apply(context, videoButton, "background", R.drawable.fenix_float_sub_button_bg_selector);
        // 弹出菜单的角度
        int[] menuAngle = ScreenUtils.getMenuAngles(1);
        // 创建菜单对象 添加子菜单菜单项
        // 录屏
        recordMenuItem = new CircleMenu.MenuItem(recordButton,
                recordButton.getLayoutParams().width, recordButton.getLayoutParams().height);
        // 直播
        liveMenuItem = new CircleMenu.MenuItem(liveButton,
                liveButton.getLayoutParams().width, liveButton.getLayoutParams().height);
        // Item order is record, video, tools, live; updateMenuItems restores it by inserting the
        // record item at index 0 and the live item at the end.
        CircleMenu.Builder menuBuilder = new CircleMenu.Builder(context)
                .addItem(recordMenuItem)
                .addItem(videoButton, videoButton.getLayoutParams().width, videoButton.getLayoutParams().height)
                .addItem(toolsButton, toolsButton.getLayoutParams().width, toolsButton.getLayoutParams().height)
                .addItem(liveMenuItem);
        // The angles from getMenuAngles(1) are only the starting arc; expandFloatMenu replaces
        // them through updateMenuAngles before every open.
        circleMenu = menuBuilder.setStartAngle(menuAngle[0])// 起始角度
                .setEndAngle(menuAngle[1])// 结束角度
                .setStateListener(new CircleMenuStateListener() {
                    // After closing, touch comes back, the video icon animation stops and any
                    // guides shown on open are removed.
                    public void onCloseEnd() {
                        Logger.i("FloatingWindowManager", "menu closed");
                        floatView.setTouchable(true);
                        videoIcon.stopAnimating();
                        FloatingWindowGuide.dismissGuides();
                    }

                    // Touch is off from the start of an open or close animation until its end
                    // callback, so floatClickListener's isTouchable check drops taps made
                    // mid-animation.
                    public void onCloseStart() {
                        Logger.i("FloatingWindowManager", "menu closing");
                        floatView.setTouchable(false);
                    }

                    public void onOpenEnd() {
                        Logger.i("FloatingWindowManager", "menu opened");
                        floatView.setTouchable(true);
                        videoIcon.startAnimating();
                        // Guides are anchored to the live button objects, so they point at
                        // wherever the menu has placed those buttons.
                        FloatingWindowGuide.showGuides(context, new FloatingWindowGuide.GuideAnchor() {
                            public View getRecordView() {
                                return recordButton;
                            }

                            public View getScreenshotView() {
                                return toolsButton;
                            }

                            public View getLiveView() {
                                return liveButton;
                            }
                        });
                    }

                    public void onOpenStart() {
                        Logger.i("FloatingWindowManager", "menu opening");
                        floatView.setTouchable(false);
                    }
                })// 状态管理
                .setAnimationHandler(new CircleMenuAnimationHandler(floatView))// 拖动
                .build();
    }

    // 更新menu项目
    public void updateMenuItems(boolean live) {
        // Does nothing until startRecordService has created the recorder.
        if (recordService == null)
            return;
        // Example: live=true on a recorder without pause/resume removes record and live, leaving
        // video and tools; live=false on it inserts record at 0 and live at the end, giving the
        // original four in order. With pause/resume support only the live item moves.
        boolean supported = recordService.supportsPauseResume();
        if (live) {
            if (!supported)
                circleMenu.removeItem(recordMenuItem);
            circleMenu.removeItem(liveMenuItem);
        } else {
            if (!supported)
                circleMenu.insertItem(0, recordMenuItem);
            circleMenu.insertItem(circleMenu.getItemCount(), liveMenuItem);
        }
    }

    private int getRecordState() {
        // With no recorder yet the state is reported as 1, the same value onVideoClick and
        // updateRecordIcon treat as ready to record.
        return recordService == null ? 1 : recordService.getState();
    }

    // 显示悬浮窗并绑定录屏服务
    private void startRecordService(boolean openMenu, boolean shapeMode) {
        // First call: wires the recorder and ticker exactly once; every later call takes the else
        // branch and only refreshes the existing window.
        if (recordService == null) {
            recordService = RecordManager.getInstance(context);// 实例
            recordService.setSaveName("window_record");// 保存名称
            recordService.addListener(recordStateListener);// 监听录屏事件
            recordService.addElapsedListener(recordTimeListener);// 监听时间变化
            autoHideTicker = new AutoHideTicker();// 监听自动隐藏
            // The position is loaded and the window shown before any menu opens, because
            // expandFloatMenu snaps the menu relative to the window's on-screen coordinates.
            Point position = getWindowPosition();// 获取悬浮窗位置
            showFloatView(position.x, position.y);// 展示悬浮窗
            if (openMenu) {
                expandMenu();// 扩展
            } else {
                // 显示视图
                floatView.setViewVisibility(0);
                // 可触屏
                floatView.setTouchable(true);
            }
            // Listeners are added only here, so destroy's removals match these single
            // registrations.
            orientationWatcher = ScreenshotManager.getInstance(context);// 屏幕截图处理
            orientationWatcher.addListener(captureListener);
            // 6 sets both bits 2 and 4, so updateRecordIcon refreshes the record icon and the
            // video icon.
            updateRecordIcon(6);
        } else {
            // 设置悬浮窗实例的位置
            circleMenu.setPosition(floatView.getX(), floatView.getY());
            // 设置时间
            floatView.setTime(recordService.getElapsedTime(), true);
            // 浮动窗口设置模式
            if (shapeMode)
                floatView.showFullView();
            else
                floatView.showLittleView();
            // 悬浮窗显示时
            if (isFloatShown()) {
                // Passing false restarts the auto-hide ticker, which also restores full alpha and
                // resets the idle time.
                updateMenuState(false);
                // 菜单打开则展开
                if (openMenu && !circleMenu.isAnimating())
                    expandMenu();
            }
        }
        //统计悬浮窗显示次数
        EventTracker.reportFloatingShow();
    }

    /**
     * Example: a negative saved x or y, with getMaxX 1080 and width 150 on a 2340-pixel-tall
     * screen, gives x 930 and y 1170, the right side at half height.
     */
    private Point getWindowPosition() {
        if (windowPosition == null)
            windowPosition = new Point();
        Pair<Integer, Integer> xy = loadFloatPosition();
        if (xy.first < 0 || xy.second < 0) {
            // initial position
            windowPosition.x = floatView.getMaxX() - floatView.getWidth();
            windowPosition.y = ScreenUtils.getScreenHeight(context) / 2;
        } else {
            windowPosition.x = xy.first;
            windowPosition.y = xy.second;
        }
        return windowPosition;
    }

    // 隐藏窗口
    public void hideWindow() {
        // Only dismisses the views and stops the ticker; recorder and screenshot listeners stay
        // attached, so the window can be shown again without re-wiring.
        destroyMenu();
        if (autoHideTicker != null)
            autoHideTicker.stop();
    }

    // 销毁
    public void destroy() {
        // The ticker is stopped first so no tick runs against a recorder field that is about to be
        // cleared.
        if (autoHideTicker != null)
            autoHideTicker.stop();
        if (recordService != null) {
            recordService.removeElapsedListener(recordTimeListener);
            recordService.removeListener(recordStateListener);
            recordService = null;
        }
        if (orientationWatcher != null) {
            orientationWatcher.removeListener(captureListener);
            orientationWatcher = null;
        }
        ThemeManager.getInstance().removeListener(this);
        destroyMenu();
        // Cleared under the same lock getInstance uses, so a concurrent getInstance does not see a
        // half-destroyed instance.
        synchronized (FloatingWindowManager.class) {
            if (instance != null)
                instance = null;
        }
        AppSettings.getInstance(context).setFloatDismissed(true);
    }

    /**
     * The menu is closed without animation before detaching, so no close animation keeps running
     * on a detached menu.
     */
    private void destroyMenu() {
        if (floatView != null)
            floatView.dismiss();
        if (circleMenu != null) {
            circleMenu.close(false);
            circleMenu.detach();
        }
    }

    private void showFloatView(int position_x, int position_y) {
        if (floatView != null) {
            // The menu is moved only while the window is not yet showing; once shown, the menu
            // position follows drags instead.
            if (!floatView.isShowing())
                circleMenu.setPosition(position_x, position_y);
            // An x of -1 keeps the window's current position and only shows it.
            if (position_x != -1)
                floatView.setPosition(position_x, position_y);
            floatView.show();
            int size = context.getResources().getDimensionPixelSize(R.dimen.fenix_float_center_size);
            floatView.setWidth(size);
            floatView.setHeight(size);
            floatView.updateLayout();
            // Touch is turned off for the 400 ms fade-in and turned back on only if it was on
            // before, so a window that was untouchable stays that way.
            final boolean touchable = floatView.isTouchable();
            if (touchable)
                floatView.setTouchable(false);
            floatView.getAnimator()
                    .alpha(1.0f)
                    .setDuration(400)
                    .withEndAction(new Runnable() {
                        public void run() {
                            if (touchable)
                                floatView.setTouchable(true);
                        }
                    }).start();
        }
        // Every show restarts the idle timer, so auto-hide counts from the moment the window
        // appears.
        if (autoHideTicker != null)
            autoHideTicker.start();
    }

    // 显示
    private void sendShapeShow() {
        // Both shape helpers send request 2 through RecordStarter with only the "shape" flag
        // differing, the same key restoreState reads.
        Bundle args = new Bundle();
        args.putBoolean("shape", true);
        RecordStarter.start(context, 2, args);
    }

    // 隐藏
    private void sendShapeHide() {
        Bundle args = new Bundle();
        args.putBoolean("shape", false);
        RecordStarter.start(context, 2, args);
    }

    // 录屏按钮点击
    private void onRecordClick() {
        // ensureRecordService returns true after relaunching the app, and the click is then
        // dropped.
        if (ensureRecordService())
            return;
        // States 1 and 2 start a recording, 5 pauses and 6 resumes; any other state does nothing
        // and leaves the menu open.
        int recordState = getRecordState();
        if (recordState == 1
                || recordState == 2) {
            //  开始录屏
            recordService.startRecord();
            // 切换
            toggleMenu(true);
            EventTracker.reportStartRecord("record_window");
        } else if (recordState == 5) {
            // 暂停
            recordService.pauseRecord();
            toggleMenu(true);
        } else if (recordState == 6) {
            // 从新开始
            recordService.resumeRecord();
            toggleMenu(true);
        }
    }

    // 视频点击
    private void onVideoClick() {
        if (ensureRecordService())
            return;
        int recordState = getRecordState();
        // With the ready state (1) the button opens the local video list; in any other state it
        // stops the recording, matching updateRecordIcon, which shows the stop icon for every
        // state but 1.
        if (recordState == 1) {
            // 进入主页，视频本地部分
            HomeActivity.start(context, "localVideos");
            toggleMenu(true);
        } else {
            // 暂停和录屏则直接 停止
            recordService.stopRecord();
            toggleMenu(true);
            EventTracker.reportStopRecord("record_window");
        }
    }

    // 工具点击
    private void onToolsClick() {
        // The menu closes after the toolbox is shown.
        FloatingToolbox.show(context);
        toggleMenu(true);
    }

    // 直播点击
    private void onLiveClick() {
        // The menu is closed before the live flow is launched, so it is not left open behind it.
        toggleMenu(true);// 开合切换
        LiveAnalytics.reportLiveButtonClick("record_floating_window_page");// 直播按钮点击
        LiveLauncher.launch(context, "window");//启动直播
    }

    // 更新录屏 图标
    private void updateRecordIcon(int target) {
        // The state is read once, so both icon branches use the same value even if the recorder
        // changes mid-call.
        int recordState = getRecordState();
        if (recordService != null) {
            final long now = recordService.getElapsedTime();
            floatView.setTime(now, true);
        }
        // target is a bit mask: 2 selects the record icon and 4 the video icon; the callers pass
        // 6, so both run.
        if ((target & 2) == 2) {
            // reset drops the icon's earlier skin binding before apply binds the new drawable, and
            // the drawable is also set directly so the change shows at once; states other than 5,
            // 1 and 6 leave the record icon as it was.
            if (recordState == 5) {

                // 录屏中
                skinHelper.reset(recordIcon);
                skinHelper.apply(context, recordIcon, "src", R.drawable.fenix_float_rec_pause_selector);
                recordIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_float_rec_pause_selector));
                floatView.updateDragPosition();
                floatView.setBlinking(false);
            } else if (recordState == 1) {

                // 就绪时
                skinHelper.reset(recordIcon);
                skinHelper.apply(context, recordIcon,
                        "src", R.drawable.fenix_float_rec_start_selector);
                recordIcon.setImageDrawable(ThemeResolver
                        .getDrawable(R.drawable.fenix_float_rec_start_selector));
                floatView.showIcon();
                floatView.setBlinking(false);
            } else if (recordState == 6) {

                // 暂停时
                skinHelper.reset(recordIcon);
                skinHelper.apply(context, recordIcon,
                        "src", R.drawable.fenix_float_rec_continue_selector);
                recordIcon.setImageDrawable(
                        ThemeResolver.getDrawable(R.drawable.fenix_float_rec_continue_selector));
                floatView.updateDragPosition();
                floatView.setBlinking(true);
            }
        }
        if ((target & 4) == 4) {
            if (recordState == 1) {
                videoIcon.showVideoIcon();
            } else {
                videoIcon.showStopIcon();
            }
        }
        // Any icon change counts as activity and restarts the idle timer.
        if (autoHideTicker != null)
            autoHideTicker.start();
    }

    // 开合
    private void expandMenu() {
        expandFloatMenu(false, true, null);
    }

    // 开合
    private void expandMenuWithCallback(final boolean reset, Runnable callback) {
        expandFloatMenu(reset, true, callback);
    }

    // 开合 是否刷新 开合回调
    private void expandFloatMenu(final boolean reset, final boolean animate, final Runnable callback) {
        // Opening an already open menu does nothing, so repeated taps cannot restart the open
        // animation.
        if (isMenuOpen())
            return;
        // Radius and angles are recomputed first because snapToEdge reads getRadius, and the arc
        // depends on the current item count and dock side.
        updateMenuRadius();
        updateMenuAngles();
        // If snapToEdge starts a move, the menu opens in the animation's end listener, after the
        // window has reached its new spot.
        if (!snapToEdge(new DraggableFloatingWindow.AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                floatView.setTouchable(true);
                floatView.setViewVisibility(View.VISIBLE);
                circleMenu.open(animate, reset);
                if (callback != null)
                    callback.run();
            }
        })) {
            // No move was needed, so the menu opens 50 ms later through the view's own queue.
            floatView.setTouchable(true);
            floatView.postDelayedAction(new Runnable() {
                public void run() {
                    floatView.setViewVisibility(View.VISIBLE);
                    circleMenu.open(animate, reset);
                }
            }, 50);
            // On this path the callback runs right away, before the delayed open, unlike the snap
            // path, where it runs after open.
            if (callback != null)
                callback.run();
        }
    }

    // 吸附边缘
    private boolean snapToEdge(DraggableFloatingWindow.AnimationEndListener listener) {
        Context context = this.context;
        // Example: radius 200 and width 100 give menuSpace 50 and menuSize 250; a window at x 100
        // has center 150 < 250, so it animates to x 200, putting its center 250 from the left
        // edge, one radius plus half a window.
        int radius = circleMenu.getRadius();
        int menuSpace = floatView.getWidth() / 2;
        int menuSize = radius + menuSpace;
        int menuWidth = floatView.getX() + menuSpace;
        int menuHeight = floatView.getY() + menuSpace;
        int edge = floatView.getEdge();
        // Edges 0 and 3 clamp only x; any other edge clamps only y. Returns true only when an
        // animation was started.
        if (edge == 0 || edge == 3) {
            // 子菜单超出左边界
            if (menuWidth < menuSize) {
                floatView.animateX(menuSize - menuSpace, listener);
                return true;
            } else if (menuWidth > ScreenUtils.getScreenWidth(context) - menuSize) {
                // 子菜单超出右边界
                floatView.animateX(ScreenUtils.getScreenWidth(context) - menuSize - menuSpace, listener);
                return true;
            }
        } else {
            // 子菜单超出上边界
            if (menuHeight < menuSize) {
                floatView.animateY(menuSize - menuSpace, listener);
                return true;
            } else if (menuHeight > ScreenUtils.getScreenHeight(context) - menuSize) {
                // 子菜单超出下边界
                floatView.animateY(ScreenUtils.getScreenHeight(context) - menuSize - menuSpace, listener);
                return true;
            }
        }
        return false;
    }

    // 切换菜单
    private void toggleMenu(boolean animate) {
        // Despite the name, it only closes; every menu button uses it to close the menu after
        // acting.
        circleMenu.close(animate);
    }

    // 更新菜单角度
    private void updateMenuAngles() {
        // Angles depend on the dock side and the item count, so after updateMenuItems removes
        // items the arc spans only those left.
        int itemCount = circleMenu.getItemCount();
        int[] menuAngles = ScreenUtils.getMenuAngles(floatView.getDockSide(), itemCount);
        if (circleMenu != null) {
            circleMenu.setStartAngle(menuAngles[0]);
            circleMenu.setEndAngle(menuAngles[1]);
        }
    }

    // 菜单半径
    private void updateMenuRadius() {
        // The radius is recomputed per item count, so fewer items can sit on a smaller circle.
        int itemCount = circleMenu.getItemCount();
        int radius = ScreenUtils.getMenuRadius(context.getResources(), itemCount);
        circleMenu.setRadius(radius);
    }

    // 存储浮动位置
    private static void saveFloatPosition(int x, int y) {
        // Static and using the application context, so the drag callback can save positions
        // independent of this instance's context.
        AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setSavedX(x);
        AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setSavedY(y);
    }

    // 加载浮动位置
    private static Pair<Integer, Integer> loadFloatPosition() {
        // Negative values are treated by getWindowPosition as "no saved position".
        int saved_x = AppSettings.getInstance(FenixRecorderApplication.getAppContext()).getSavedX();
        int saved_y = AppSettings.getInstance(FenixRecorderApplication.getAppContext()).getSavedY();
        return new Pair<>(saved_x, saved_y);
    }

    // 主题改变
    @Override
    public void onThemeChanged() {
        // Refreshes every view handed to skinHelper.apply, not just the menu icons.
        skinHelper.refresh();
    }

    // 更新菜单状态 自定义状态，自动隐藏任务使用；是否自启动自动隐藏
    private void updateMenuState(boolean autoHide) {
        // Returns silently before startRecordService has created the ticker.
        if (autoHideTicker == null || floatView == null || circleMenu == null)
            return;
        // true stops auto-hide and forces full alpha, which onAttach uses while the window is
        // held; false restarts it and resets the idle time.
        if (autoHide) {
            autoHideTicker.stop();
            autoHideTicker.setFloatAlpha(false);
        } else
            autoHideTicker.start();
    }

    /**
     * Returns true when the recorder is missing, after quitting and relaunching the app; every
     * caller returns on true instead of using a null recorder.
     */
    private boolean ensureRecordService() {
        if (recordService == null) {
            Logger.w("FloatingWindowManager", "float window RecordService is null");
            NotificationGuide.quitApp(FenixRecorderApplication.getAppContext());
            NotificationGuide.launchApp(FenixRecorderApplication.getAppContext(), true);
            return true;
        }
        return false;
    }

    // 自动隐藏
    class AutoHideTicker {
        /**
         * -1 until start is called, which the constructor does straight away.
         */
        private long lastActionTime = -1;// 最后时间
        /**
         * Bound to the looper of the thread that creates the ticker. Every handled message posts
         * another one 1000 ms later, so once started it ticks each second until stop removes the
         * pending message.
         */
        private Handler tickHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1)
                    tick();
                sendEmptyMessageDelayed(1, 1000);
            }
        };

        AutoHideTicker() {
            start();
        }

        /**
         * Clears any pending tick before posting a new one, so repeated starts keep one chain of
         * ticks instead of stacking several.
         */
        void start() {
            lastActionTime = System.currentTimeMillis();
            tickHandler.removeMessages(1);
            tickHandler.sendEmptyMessageDelayed(1, 1000);
            lastActionTime = System.currentTimeMillis();
            setFloatAlpha(false);
        }

        /**
         * Removing message 1 breaks the self-reposting chain; the timestamp is left unchanged.
         */
        void stop() {
            tickHandler.removeMessages(1);
        }

        /**
         * Idle limits: 5000 ms with the menu open (state 0), 2000 ms at full alpha (state 1), and
         * 3000 ms at half alpha (state 2), the last only while recording. Each action resets
         * lastActionTime so it fires again only after another full idle period.
         */
        private void tick() {
            if (recordService == null)
                return;
            if (!floatView.isWindowShown()) {
                return;// 浮动窗口不显示
            }
            if (computeState() == 0) {
                if (isIdleFor(5000)) {
                    circleMenu.close(true);
                    this.setFloatAlpha(true);
                    // Off edge 0 the window is animated to the edge and snapped, so an idle open
                    // menu both closes and docks.
                    if (floatView.getEdge() != 0) {
                        floatView.animateToEdge();
                        floatView.snapToEdge();
                    }
                    this.lastActionTime = System.currentTimeMillis();
                }
                return;
            } else if (computeState() == 1) {
                if (this.isIdleFor(2000)) {
                    this.setFloatAlpha(true);
                    if (floatView.getEdge() != 0)
                        floatView.animateToEdge();
                    floatView.snapToEdge();
                    this.lastActionTime = System.currentTimeMillis();
                }
                return;
            }
            // States 2 and up get no action unless a recording is running.
            if (!recordService.isRecording())
                return;
            if (computeState() == 2) {
                if (floatView.getEdge() != 0)
                    if (isIdleFor(3000)) {
                        if (floatView.getEdge() == 0)
                            sendShapeShow();
                        else
                            sendShapeHide();
                        lastActionTime = System.currentTimeMillis();
                    }
            }
        }

        /**
         * Checked in order: an open menu (0) wins over everything; the alpha tests compare exact
         * values, 1 for full and 0.5f for the faded level setFloatAlpha animates to; any other
         * alpha, such as mid-fade, counts as 1.
         */
        private int computeState() {
            if (circleMenu.isOpen())
                return 0;
            else if (!floatView.isWindowShown())
                return 4;
            else if (isFloatDragging())
                return 3;
            else if (floatView.getContentAlpha() == 1)
                return 1;
            else if (floatView.getContentAlpha() == 0.5f)
                return 2;
            return 1;
        }

        private boolean isFloatDragging() {
            return floatView.isLittleViewShown();
        }

        /**
         * true fades to 0.5 over 300 ms; false sets full alpha at once, without animating.
         */
        void setFloatAlpha(boolean littleView) {
            if (littleView)
                floatView.getAnimator().alpha(0.5f).setDuration(300).start();
            else
                floatView.setContentAlpha(1.0f);
        }

        /**
         * Strictly greater: with lastActionTime 10000 and now 15000, isIdleFor(5000) is false; it
         * turns true at 15001.
         */
        private boolean isIdleFor(long target) {
            return System.currentTimeMillis() - lastActionTime > target;
        }
    }

    // 悬浮窗口拖动控制
    class FloatingDragCallback extends DraggableFloatingWindow.DragController {
        @Override
        public void onAttach(WindowManager.LayoutParams params) {
            // While the window is attached for dragging, auto-hide stops and any open or opening
            // menu closes, so the menu does not trail the drag.
            updateMenuState(true);
            if (circleMenu.isOpen() || circleMenu.isAnimating())
                circleMenu.close(true);
            floatView.showFullView();
        }

        @Override
        public void onLayoutChange(WindowManager.LayoutParams params) {
            // Posted to the menu's queue so item positions update after the layout pass; the
            // default layout handling runs only when ready (state 1) and not live.
            circleMenu.post(new Runnable() {
                @Override
                public void run() {
                    int recordState = getRecordState();
                    circleMenu.updateItemPositions();
                    if (recordState == 1 && !RecordingState2.isLiving) {
                        FloatingDragCallback.super.onLayoutChange(params);
                    }
                }
            });
        }

        @Override
        public void onDragStart(WindowManager.LayoutParams params) {
            // Outside the ready state, or while live, the drag is cancelled as if released,
            // restarting auto-hide, and the window snaps back to its edge.
            boolean isStop = getRecordState() != 1 || RecordingState2.isLiving;
            //  检查停止
            if (isStop) {
                onReleased();//  不考虑拖动
                if (floatView != null)
                    floatView.snapToEdge();
            } else {
                super.onDragStart(params);
            }
        }

        @Override
        public void onDragMove(float x, float y) {
            // While live, moves are dropped, so the window stays put even if a drag began.
            if (RecordingState2.isLiving)
                return;
            super.onDragMove(x, y);
        }

        @Override
        public void onPress() {
            // Press and release feedback is given only in the ready state and when not live,
            // matching the drag gating.
            if (getRecordState() == 1 && !RecordingState2.isLiving) {
                super.onPress();
            }
        }

        @Override
        public void onRelease() {
            if (getRecordState() == 1 && !RecordingState2.isLiving) {
                super.onRelease();
            }
        }

        @Override
        public void onDocked() {
            if (floatView != null) {
                // The docked position is saved so getWindowPosition restores it on the next start.
                saveFloatPosition(floatView.getX(), floatView.getY());
            }
            updateMenuState(false);
        }

        @Override
        public void onDragFinished() {

            // 确定指导
            if (AppSettings.getInstance(context).isGuideNeeded()) {
                resetRecordState();
            } else {
                NotificationGuide.quitApp(FenixRecorderApplication.getAppContext());
            }

        }

        @Override
        public void onReleased() {
            updateMenuState(false);
        }
    }

    /**
     * A delayed move to fixed coordinates after rotation; cancel makes a queued run do nothing, so
     * only the newest task has effect.
     */
    class MenuReshapeTask implements Runnable {
        private final int targetX;
        private final int targetY;
        boolean cancelled = false;

        public MenuReshapeTask(int x, int y) {
            this.targetX = x;
            this.targetY = y;
        }

        @Override
        public void run() {
            if (cancelled)
                return;
            // The window is skipped if it was dismissed during the delay.
            if (floatView.isShowing()) {
                floatView.showAt(targetX, targetY);
                updateMenuAngles();
                toggleMenu(false);
                // In the little view a shape request is sent, show on edge 0 and hide on any other
                // edge.
                if (floatView.isLittleViewShown()) {
                    if (floatView.getEdge() == 0)
                        sendShapeShow();
                    else
                        sendShapeHide();
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Holds the most recent reshape so scheduleReshape can cancel it before queuing a new one.
     */
    private MenuReshapeTask reshapeTask;

    // 录屏状态监听
    RecordManager.RecordStateListener recordStateListener = new RecordManager.RecordStateListener() {
        // 开始
        @Override
        public void onStart() {
            // Set on the callback's own thread; the view work below is posted to the main thread
            // through MainThread.
            LiveState.active = false;
            MainThread.post(new Runnable() {
                public void run() {
                    // The recorder can be cleared by destroy before the posted runnable runs, so
                    // it is checked again here.
                    if (ensureRecordService())
                        return;
                    SceneGuideManager.stopPolling(context);
                    // true removes the live item, and also the record item when pause/resume is
                    // unsupported.
                    updateMenuItems(true);// 更新菜单项
                    floatView.refresh();// 刷新
                    // Shape mode keeps the window up through sendShapeShow; otherwise the window
                    // is dismissed for the whole recording.
                    if (AppSettings.getInstance(context).isShapeMode()) {
                        sendShapeShow();// 发送显示
                    } else {
                        hideWindow();
                    }
                    updateRecordIcon(6);
                }
            });

            // Runs at once on the calling thread, not in the posted runnable.
            SystemUICrashChecker.resetAlertShown();
        }

        // 暂停
        @Override
        public void onPause() {
            MainThread.post(new Runnable() {
                public void run() {
                    // Closed without animation so the icon update below acts on a closed menu.
                    if (circleMenu.isOpen())// 打开
                        circleMenu.close(false);// 关闭
                    updateRecordIcon(6);// 更新图标
                }
            });
        }

        // 恢复
        @Override
        public void onResume() {
            MainThread.post(new Runnable() {
                public void run() {
                    updateRecordIcon(6);
                }
            });
        }

        // Left empty; onStart does the start-time work.
        @Override
        public void onRecordingBegin() {
        }

        // 停止
        @Override
        public void onStop(final int reason, final String path, final long elapsedTime, final Exception error) {
            // The share guide is requested on the calling thread; the rest is posted to the main
            // thread.
            SceneShareManager.showSceneShareGuide(context);// 显示分享
            MainThread.post(() ->  handleStopError(path, error, reason, elapsedTime));
        }

        // 错停止
        private void handleStopError(final String path, final Exception error, int reason, long elapsedTime) {
            // Restores the full menu and shows the window before reporting the result, so the
            // control is back in its ready form whatever the outcome.
            updateMenuItems(false);// 更新菜单项
            SceneGuideManager.startPolling(context);// 场景指导

        sendShapeShow();

        updateRecordIcon(6);
        final boolean hasPath = !TextUtils.isEmpty(path);

        // An error takes precedence even when a file path exists; hasPath only picks which message
        // handleException shows.
        if (error != null) {
            handleException(error, hasPath);
        } else if (hasPath) {
            handleStopReason(reason, path, elapsedTime);
        } else {
            ToastUtils.showLongToast(context, context.getString(R.string.fenix_floatbutton_record_file_null));
            //埋点：录屏异常结束
            EventTracker.reportStopRecordByError("record_file_null");
        }
    }

    // Running apps are reported for every stop that reaches here, before any reason is checked.
    private void handleStopReason(int reason, String path, long elapsedTime) {

        EventTracker.reportRunningApps(context, path, elapsedTime);

        String errorType = null;
        // Reasons 1, 2, 5 and 7 each show their own message and set an error type; 9 only sets a
        // type; any other reason reports no error.
        if (reason == 1) {
            showToastRes(R.string.fenix_stop_timeout);
            errorType = "time_out";
        } else if (reason == 2) {
            showNoSpace();
            errorType = "no_space";
        } else if (reason == 5) {
            waitUserPresent();
            errorType = "screen_off";
        } else if (reason == 7) {
            showLowPower(R.string.fenix_low_power_to_stop_record);
            errorType = "low_electricity";
        } else if (reason == 9) {
            errorType = "shake_error";
        }

        if (!TextUtils.isEmpty(errorType)) {
            //统计录屏异常结束
            EventTracker.reportStopRecordByError(errorType);
        }

        // The result screen is skipped for reason 9 and while a GIF recording is running; the
        // duration below is reported in every case.
        if (reason != 9 && !GifFloatWindowManager.isRecording()) {

            RecordResultActivity.showVideoResult(context, path);
        }

        //统计录屏时长
        EventTracker.reportRecordDuration(elapsedTime);
    }

    private void handleException(Exception error, boolean fileSaved) {
        // A FileTooLargeException is recognised either directly or as the direct cause of a
        // wrapping exception; deeper causes are not checked.
        if (error instanceof ExceptionUtil.FileTooLargeException || error.getCause() != null && error.getCause() instanceof ExceptionUtil.FileTooLargeException) {

            new EmojiMessageDialog(context, context.getString(R.string.fenix_record_file_too_large_dialog_msg, "4GB")).show();

            //统计录屏文件过大导致录屏异常结束
            EventTracker.reportStopRecordByError("exceed_4g");
        } else if (fileSaved) {
            new EmojiMessageDialog(context, context.getString(R.string.fenix_record_error_msg_of_succeed_save_file)).show();
        } else {

            String errorMsg = context.getString(R.string.fenix_stop_record_error);
            String errorType = null;
            String msg = error.getMessage();
            // Example: an IOException with message "Permission denied" is lowercased to
            // "permission denied", matches "permission" and shows the permission message. A
            // message containing "error_file_not_exist" keeps the generic text and only sets an
            // error type.
            if (!TextUtils.isEmpty(msg)) {
                msg = msg.toLowerCase();

                String appName = context.getString(com.tencent.bugly.crashreport.R.string.app_name);
                if (error instanceof IOException && msg.contains("permission")) {
                    errorMsg = context.getString(R.string.fenix_need_camera_permission, appName);
                    errorType = "no_permission";
                } else if (msg.contains("error_file_not_exist")) {
                    errorType = "file_not_exist";
                }
            }

            if (!TextUtils.isEmpty(errorType)) {
                //打点，统计录屏异常结束
                EventTracker.reportStopRecordByError(errorType);
            }


            showToast(errorMsg);
        }
    }

    // Each call registers a new receiver; it shows its toast on the first unlock broadcast and
    // then unregisters itself.
    private void waitUserPresent() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    showToastRes(R.string.fenix_drec_stop_record_for_screen_off);
                    // Unregistered through the outer context, the one it was registered with, not
                    // the context passed to onReceive.
                    FloatingWindowManager.this.context.unregisterReceiver(this);
                }
            }
        }, intentFilter);
    }

    private void showToastRes(int resId) {
        showToast(context.getString(resId));
    }

    private void showToast(String message) {
        ToastUtils.showToast(context, message);
    }

    private void showNoSpace() {
        NoSpaceDialog dialog = new NoSpaceDialog(context);
        dialog.show();
    }

    private void showLowPower(int resId) {
        new EmojiMessageDialog(context, resId).show();
    }

    // 结果
    @Override
    public void onResult(int event) {
        // Every result event brings the window back in full shape.
        sendShapeShow();
    }

    @Override
    public void onPreparing() {

    }

    // 开始倒计时
    @Override
    public void onCountdownStart() {
        // 关闭所有
        hideWindow();
    }

    // 结束
    @Override
    public void onFinish() {
        // Posted to the main thread, like onStart, because it changes views: full menu back,
        // window shown, icons refreshed.
        MainThread.post(new Runnable() {
            public void run() {
                updateMenuItems(false);// 更新菜单项
                sendShapeShow();
                updateRecordIcon(6);
            }
        });
    }

    // 接收旋转
    @Override
    public void onRotate(int msg) {
        Logger.i("FloatingWindowManager", "orientation changed");
        // Before the window exists a rotation is only logged.
        if (floatView == null)
            return;
        scheduleReshape();
        circleMenu.close(false);
        // The rotation reaches the BrushController only when it reports the camera available.
        BrushController camera = BrushController.getInstance(context);
        if (camera.isCameraAvailable())
            BrushController.getInstance(context).updateRotation(msg);
    }

    // Example: a 1080-pixel-wide screen and 150-pixel window give target x 930; a 2340-pixel-tall
    // screen gives y 1170.
    private void scheduleReshape() {
        int screenWidth = ScreenUtils.getScreenWidth(context);
        screenWidth -= floatView.getWidth();
        int screenMetricMax = 1 * ScreenUtils.getScreenHeight(context) / 2;
        if (!floatView.isShowing())
            return;
        if (!floatView.isWindowShown())
            return;
        // Hidden during the 500 ms wait so the window is not seen at its old spot;
        // MenuReshapeTask.run then shows it at the target.
        floatView.setViewVisibility(4);
        // Cancels the earlier task so a burst of rotations leaves only the last one to move the
        // window.
        if (reshapeTask != null)
            reshapeTask.cancel();
        reshapeTask = new MenuReshapeTask(screenWidth, screenMetricMax);
        MainThread.postDelayed(reshapeTask, 500);
    }
};

    /**
     * Static, so it does not refer to any instance; onEnd uses the context-taking overload of
     * RecordStarter.start, onStart the overload without one.
     */
    private static ScreenshotManager.CaptureListener captureListener =
            new ScreenshotManager.CaptureListener() {

        public void onEnd(Context context) {
            RecordStarter.start(context, 2, null);
        }

        public void onStart(Context context) {
            RecordStarter.start(2);
        }

    };

    // 悬浮阅览窗点击
    private View.OnClickListener floatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // While live, taps only show a toast and the rest of the handler is skipped.
            if (RecordingState2.isLiving) {// 直播
                ToastUtils.showLongToast(R.string.fenix_can_not_record_while_live);
                return;
            }

            // Taps are ignored while touch is off or the menu is animating, so an open and a close
            // never overlap.
            if (!floatView.isTouchable())
                return;

            if (circleMenu.isAnimating())
                return;

            // An open menu closes; a closed one switches to the full view, turns touch off and
            // expands with reset=true.
            if (isMenuOpen()) {
                circleMenu.close(true);// 开关菜单
                EventTracker.reportLogoClick(false);// 报告悬浮窗的点击数
            } else {
                // 小视图时显示全部
                if (floatView.isLittleViewShown())
                    floatView.showFullView();
                // 不可以触屏
                floatView.setTouchable(false);
                // 点开 菜单
                expandMenuWithCallback(true, new Runnable() {
                    @Override
                    public void run() {
                        // Touch comes back here, after the open on the snap path and right away on
                        // the non-snap path.
                        floatView.setTouchable(true);
                        EventTracker.reportLogoClick(true);
                    }
                });
            }
            // Reached on every accepted tap, opening or closing: the app-open report, ticker
            // restart and full view all run.
            AnalyticsReporter.reportAppOpen();
            updateMenuState(false);
            floatView.showFullView();// 显示全部的浮动窗口
        }
    };

    // 菜单按钮
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked before anything else, so with no recorder no button acts and the app is
            // relaunched instead.
            if (ensureRecordService()) return;

            if (circleMenu.isAnimating())
                return;
            // Buttons are told apart by object identity with the fields set in initMenu; a view
            // that matches none only restarts the ticker.
            if (v == recordButton)
                onRecordClick();
            else if (v == videoButton)
                onVideoClick();
            else if (v == toolsButton)
                onToolsClick();
            else if (v == liveButton)
                onLiveClick();
            updateMenuState(false);
        }
    };

    // 录屏时长更新
    RecordManager.ElapsedListener recordTimeListener = new RecordManager.ElapsedListener() {
        @Override
        public void onElapsed(long elapsedTime) {
            // Called on each elapsed update from the recorder; the other setTime calls in this
            // class pass true for the second argument instead.
            floatView.setTime(elapsedTime, false);
        }
    };
}
