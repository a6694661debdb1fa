/*
 * Runs the floating live-stream control ball as a singleton. It builds a draggable center view and
 * a circular menu of stop, pause, comment and tools buttons, with the comment button left out on
 * RTMP, and ties them to the current streaming platform. show() builds the views once, places the
 * ball and registers capture, stream-health and live-state listeners. suspend() hides the ball but
 * keeps those registrations, and stop() tears everything down and clears the singleton.
 * DurationTimer ticks once a second to dim, dock or half-hide an idle ball. ProgressHandler
 * refreshes the elapsed live time every 200 ms while the menu is open, and live-state callbacks
 * track paused time so the shown duration leaves out pauses.
 */
package com.briroro.recorder;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * Registered as a theme listener in the constructor and removed again in stop(), so themed
 * drawables are reapplied for as long as this manager is in use.
 */
public class LiveFloatWindowManager implements ThemeListener {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built manager;
     * stop() sets it back to null.
     */
    private static volatile LiveFloatWindowManager instance;
    /**
     * Static hub holding recordListener; set in show() and cleared in stop(), so it is non-null
     * only while the listener is registered.
     */
    private static ScreenshotManager recordListenerHub;
    /**
     * Five minutes, that is 5 * 60 * 1000 = 300,000 ms.
     */
    public static long LIVE_DURATION_LIMIT_MS = 5 * 60 * 1000;

    private Context appContext;
    private LiveFloatCenterView floatView;
    private CircleMenu circleMenu;
    private SubActionButton stopButton;
    private SubActionButton pauseButton;
    private SubActionButton toolsButton;
    private SubActionButton commentButton;
    private ImageView commentIcon;
    private DurationTimer liveTimer;
    private Point floatPosition;
    private WindowDragCallback floatViewAdapter;
    private CountdownController themeHelper;
    private Handler timerHandler;
    /**
     * Last computed live time in ms, excluding paused time. ProgressHandler updates it only while
     * its 200 ms loop runs, so otherwise it keeps the value from the last update.
     */
    private long liveDuration;
    /**
     * True from the first show() until stop(). It tells show() that the ball was already placed,
     * so later calls keep the current position instead of reloading the saved one.
     */
    private boolean started = false;
    /**
     * Mirrors the stream state reported to statusObserver, not the button press: onPauseClick only
     * asks the controller to pause, and this flag changes when PAUSED or LIVING arrives.
     */
    private boolean paused = false;
    /**
     * Set by suspend() so that the next show() only redisplays the ball and skips registering
     * listeners a second time.
     */
    private boolean suspended = false;
    private Observer<LiveStreamManager.LiveState> statusObserver;
    private LiveStreamManager.HealthStatusListener liveStatusListener;
    private ImageView pauseIcon;
    /**
     * Guards against stacking stop dialogs; set after the dialog is shown and cleared only by its
     * dismiss listener.
     */
    private boolean dialogShowing;
    /**
     * elapsedRealtime() reference taken in refreshState(). The shown duration is now minus this
     * minus pausedTotal.
     */
    private long startTime;
    /**
     * Sum of all finished pauses in ms, added in onLiveResumed().
     */
    private long pausedTotal;
    /**
     * elapsedRealtime() at the start of the current pause, or 0 when no pause is open.
     */
    private long pauseStartTime;
    private TextCallback statusCallback;

    /**
     * Refreshes the time display. Message 0x45 reschedules itself every 200 ms until stopTimer(),
     * onLiveStopped() or stop() removes it.
     */
    class ProgressHandler extends Handler {
        private ProgressHandler() {
        }

        @Override
        public void handleMessage(
                Message msg) {
            if (msg.what == 0x45 && floatView != null) {
                // Drops any queued duplicate first, so that startTimer() sending an extra message
                // cannot run two 200 ms loops at once.
                removeMessages(0x45);
                if (!paused) {
                    // While paused the value is frozen. Example: startTime 10,000, now 70,000 and
                    // pausedTotal 15,000 give 70,000 - 10,000 - 15,000 = 45,000 ms.
                    liveDuration = SystemClock.elapsedRealtime() - startTime - pausedTotal;
                }
                floatView.updateTime(liveDuration);
                // The loop stops by itself once floatView is null, because the check above then
                // skips rescheduling.
                sendEmptyMessageDelayed(0x45, 200L);
            }
        }
    }

    /**
     * Once-a-second idle timer that moves the ball through its visual states. Each tick compares
     * the time since lastTickMillis against a per-state delay, and onTick returning false ends the
     * loop until reset() is called.
     */
    class DurationTimer {
        private Handler tickHandler;
        private long lastTickMillis;

        DurationTimer() {
            lastTickMillis = -1;
            // Bound to the looper of the creating thread, which is the thread calling show();
            // ticks and view changes therefore run there.
            tickHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(
                        Message msg) {
                    // Message 0x1 repeats every 1000 ms only while onTick() returns true.
                    if (msg.what == 0x1 && onTick()) {
                        sendEmptyMessageDelayed(0x1, 0x3E8L);
                    }
                }
            };
            // Starts the first countdown right away, so a newly shown ball begins its idle
            // sequence.
            reset();
        }

        /**
         * Restarts the idle countdown: any pending tick is dropped, the next is due in 1000 ms and
         * the elapsed-time reference moves to now.
         */
        void reset() {
            lastTickMillis = System.currentTimeMillis();
            tickHandler.removeMessages(0x1);
            tickHandler.sendEmptyMessageDelayed(0x1, 0x3E8L);
            lastTickMillis = System.currentTimeMillis();
        }

        /**
         * Stops ticking without touching alpha or lastTickMillis; a later reset() is needed to
         * resume.
         */
        void cancel() {
            tickHandler.removeMessages(0x1);
        }

        /**
         * One idle step, picked by computeState(). With ticks each second and a fresh reset, an
         * open menu closes and dims after more than 5000 ms, and a fully visible ball dims after
         * more than 2000 ms, on about the third tick. A dimmed ball is handed to toggleAutoHide()
         * after more than 3000 ms. Each action moves lastTickMillis to now, so the next state's
         * delay counts from there.
         */
        private boolean onTick() {
            if (!floatView.isShowing()) {
                return false;
            }
            int state = computeState();
            // Half hidden. On dock side 0 the ball is shown fully and ticking goes on; on any
            // other side ticking stops and the ball stays tucked away.
            if (state == 0x3) {
                if (floatView.getDockSide() == 0) {
                    floatView.showFully();
                    return true;
                }
                return false;
            } else if (state == 0) {
                if (isIntervalElapsed(0x1388L)) {
                    // Closes the menu, which also stops the progress loop through stopTimer(),
                    // then dims the ball.
                    setMenuExpanded(true);
                    setDimmed(true);
                    // Dock side 0 never moves to the edge here. The same test appears in states 1
                    // and 2, where side 0 either stays put or ends the loop.
                    if (floatView.getDockSide() != 0) {
                        floatView.moveToEdge();
                    }
                    lastTickMillis = System.currentTimeMillis();
                }
                return true;
            } else if (state == 0x1) {
                if (isIntervalElapsed(0x7D0L)) {
                    setDimmed(true);
                    if (floatView.getDockSide() != 0) {
                        floatView.moveToEdge();
                    }
                    lastTickMillis = System.currentTimeMillis();
                }
                return true;
            } else if (state == 0x2) {
                // A dimmed ball on dock side 0 has no further step, so ticking ends.
                if (floatView.getDockSide() == 0) {
                    return false;
                }
                if (isIntervalElapsed(0xBB8L)) {
                    // Cancels this timer as its first step, so the value returned below does not
                    // keep the loop alive.
                    toggleAutoHide();
                    lastTickMillis = System.currentTimeMillis();
                }
                return true;
            } else {
                return true;
            }
        }

        // 0: menu open, 1: fully visible, 2: dimmed, 3: half hidden, 4: not showing
        private int computeState() {
            if (circleMenu.isOpen()) {
                return 0x0;
            }
            if (!floatView.isShowing()) {
                return 0x4;
            }
            if (isDocked()) {
                return 0x3;
            }
            // The result is 2 only when alpha is exactly 0.5, the end value of setDimmed(true).
            // Any other alpha, including one halfway through the fade, counts as state 1.
            return floatView.getViewAlpha() != 1.0f ?
                    (floatView.getViewAlpha() != 0.5f ? 0x1 : 0x2) : 0x1;
        }

        private boolean isDocked() {
            return floatView.isHalfHidden();
        }

        /**
         * Dimming fades to half alpha over 300 ms, while undimming snaps straight back to full
         * alpha.
         */
        void setDimmed(boolean enabled) {
            if (enabled) {
                floatView.animateView().alpha(0.5F)
                        .setDuration(300L).start();
            } else {
                floatView.setViewAlpha(1.0F);
            }
        }

        private boolean isIntervalElapsed(
                long period) {
            // Strictly greater: at exactly the period the step waits for the next tick.
            return System.currentTimeMillis() - lastTickMillis > period;
        }
    }

    /**
     * Hides floating window 16 while a screenshot capture runs and shows it again when the capture
     * ends, passing the same 16 to both calls.
     */
    private static ScreenshotManager.CaptureListener recordListener =
            new ScreenshotManager.CaptureListener() {
                @Override
                public void onStart(Context screenRecognitionManager) {
                    FloatWindowController.hideWindow(16);
                }

                @Override
                public void onEnd(Context screenRecognitionManager) {
                    FloatWindowController.showWindow(screenRecognitionManager, 16, null);
                }
            };

    private LiveFloatWindowManager(
            Context context) {
        // Receives a text from the platform's service component, registered in refreshState(), and
        // shows it as the center avatar with the small default live icon as fallback.
        statusCallback =
                new TextCallback() {
                    @Override
                    public void onTextReceived(String message) {
                        if (floatView != null) {
                            floatView.setActive(false);
                            floatView
                                    .setAvatar(message, R.drawable.fenix_live_default_icon_small);
                        }
                    }
                };
        dialogShowing = false;
        startTime = 0L;
        pausedTotal = 0L;
        pauseStartTime = 0L;
        // Kept in fields so that stop() can unregister the very same observer and health listener
        // that show() registered.
        statusObserver = (LiveStreamManager.LiveState status) -> onLiveStatusChanged(status);
        liveStatusListener =
                (HealthStatus status, String reason) -> showReconnectStatus(status,
                        reason);
        // Only the application context is kept, since the singleton outlives any caller.
        appContext = context.getApplicationContext();
        themeHelper = CountdownController.getInstance();
        // The manager listens for themes from construction on, even before show() builds any
        // views; onThemeChanged null-checks each button for that case.
        ThemeManager.getInstance().addListener(this);
    }

    /**
     * The context is used only when the instance is created; later calls ignore it until stop()
     * clears the singleton.
     */
    public static LiveFloatWindowManager getInstance(
            Context context) {
        if (instance == null) {
            synchronized (LiveFloatWindowManager.class) {
                if (instance == null) {
                    instance = new LiveFloatWindowManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Safe to call again: views are built once, and the idle timer is created only if stop() has
     * discarded it.
     */
    public void show() {
        ensureViews();
        if (liveTimer == null) {
            liveTimer = new DurationTimer();
        }
        // Only the very first show places the ball at the saved or default spot. A resume from
        // suspend() or a repeat call passes -1 so the current position is kept.
        if (!suspended && !started) {
            Point pos = computeInitialPosition();
            updateFloatLayout(pos.x, pos.y);
        } else {
            updateFloatLayout(-1, -1);
        }
        started = true;
        // A resume from suspend() ends here, because the listeners below are still registered from
        // the first show.
        if (suspended) {
            suspended = false;
            return;
        }
        recordListenerHub =
                ScreenshotManager.getInstance(appContext);
        recordListenerHub.addListener(recordListener);
        PlatformManager.getStreamController()
                .addHealthListener(liveStatusListener);
        StreamStateHolder.addStateListener(statusObserver);
        // Scene-guide polling is paused while the live ball is up and restarted in stop().
        SceneGuideManager.stopPolling(appContext);
    }

    /**
     * Hides the ball and detaches the menu but leaves timers, listeners and started untouched;
     * show() undoes it.
     */
    public void suspend() {
        suspended = true;
        if (floatView != null) {
            floatView.hide();
        }
        if (circleMenu != null) {
            circleMenu.close(false);
            circleMenu.detach();
        }
    }

    /**
     * Full teardown, the reverse of show(). It unregisters listeners, hides views, cancels both
     * timers, restarts scene-guide polling and drops the singleton, so the next getInstance builds
     * a fresh manager with reset state.
     */
    public void stop() {
        LiveStreamManager controller =
                PlatformManager.getStreamController();
        if (controller != null) {
            controller.removeHealthListener(liveStatusListener);
        }
        StreamStateHolder.removeStateListener(statusObserver);
        if (floatView != null) {
            View centerButton =
                    floatView.getContainer();
            if (centerButton != null) {
                // Removes any pending delayed menu open posted by showMenu(), so the menu cannot
                // expand after the ball is gone.
                centerButton.removeCallbacks(showMenuRunnable);
            }
            floatView.hide();
        }
        if (circleMenu != null) {
            circleMenu.close(false);
            circleMenu.detach();
        }
        if (liveTimer != null) {
            liveTimer.cancel();
            liveTimer = null;
        }
        if (timerHandler != null) {
            timerHandler.removeMessages(0x45);
        }
        if (recordListenerHub != null) {
            recordListenerHub.removeListener(recordListener);
            recordListenerHub = null;
        }
        SceneGuideManager.startPolling(appContext);
        ThemeManager.getInstance().removeListener(this);
        // floatView is removed as a theme listener here, though this class never adds it.
        ThemeManager.getInstance().removeListener(floatView);
        started = false;
        suspended = false;
        instance = null;
    }

    /**
     * Only valid after the views are built; circleMenu is null before the first show().
     */
    public boolean isMenuExpanded() {
        return circleMenu.isOpen();
    }

    /**
     * Persists the ball position so that the next first show() starts where the ball was last
     * docked.
     */
    private static void saveFloatPosition(int x,
                                          int y) {
        LiveConfig
                .getInstance(FenixRecorderApplication.getAppContext())
                .setPositionX(x);
        LiveConfig
                .getInstance(FenixRecorderApplication.getAppContext())
                .setPositionY(y);
    }

    /**
     * Returns the stored x and y; computeInitialPosition treats a negative value on either axis as
     * no saved position.
     */
    private static Pair<Integer, Integer> loadFloatPosition() {
        return new Pair<>(LiveConfig
                .getInstance(FenixRecorderApplication.getAppContext())
                .getPositionX(), LiveConfig
                .getInstance(FenixRecorderApplication.getAppContext())
                .getPositionY());
    }

    /**
     * Order matters: the menu built in buildViews() uses floatView for its animation handler, and
     * refreshState() needs commentIcon from createActionButtons().
     */
    private void ensureViews() {
        if (floatView != null) {
            return;
        }
        createFloatView();
        buildViews();
        refreshState();
    }

    /**
     * Reapplies theme-dependent drawables. The comment icon follows whether the chat component is
     * showing now, and the pause icon follows the paused flag.
     */
    @Override
    public void onThemeChanged() {
        themeHelper.refresh();
        if (stopButton != null) {
            stopButton.setBackground(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_item_bg));
        }
        if (commentButton != null) {
            commentButton.setBackground(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_item_bg));
        }
        if (toolsButton != null) {
            toolsButton.setBackground(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_item_bg));
        }
        if (pauseButton != null) {
            pauseButton.setBackground(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_item_bg));
        }
        boolean commentEnabled = false;
        BaseSettingFragment chatFragment =
                PlatformManager.getChatComponent();
        if (chatFragment != null) {
            commentEnabled = chatFragment.isShowing();
        }
        updateCommentIcon(commentEnabled);
        if (paused && pauseIcon != null) {
            pauseIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_resume_selector));
        } else if (pauseIcon != null) {
            pauseIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_pause_selector));
        }
    }

    /**
     * Called once per manager, through ensureViews(). The drag callback and center click listener
     * are created lazily and attached to the new view.
     */
    private void createFloatView() {
        floatView =
                new LiveFloatCenterView(appContext);
        if (floatViewAdapter == null) {
            floatViewAdapter = new WindowDragCallback();
            floatViewAdapter.setDragWindow(floatView);
        }
        if (centerClickListener == null) {
            centerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is reported before the guards, so ignored clicks are counted too.
                    LiveAnalytics.reportCenterViewClick(getPlatformName());
                    if (!floatView.isCenterClickable()) {
                        return;
                    }
                    if (circleMenu.isAnimating()) {
                        return;
                    }
                    if (FloatingToolbox.isShowing()) {
                        FloatingToolbox.hide();
                    }
                    // A live stream cannot start while a screen recording is running or paused; a
                    // toast explains this and the click is dropped.
                    if (FloatingWindowManager.getInstance(appContext)
                            .isRecordingOrPaused()) {
                        ToastUtils
                                .showLongToast(R.string.fenix_can_not_start_live_while_record);
                        return;
                    }
                    onMainClick();
                }
            };
        }
        floatView.setDragController(floatViewAdapter);
        floatView.setClickListener(centerClickListener);
    }

    /**
     * Despite their names, the two arguments receive the x and y of the ball; -1 keeps the current
     * position.
     */
    private void updateFloatLayout(int edge,
                                   int scrollOffset) {
        if (floatView != null) {
            // The menu is placed only while the ball is not yet attached, so it starts at the same
            // spot as the ball.
            if (!floatView.isAttached()) {
                circleMenu.setPosition(edge, scrollOffset);
            }
            if (edge != -1) {
                floatView.setPosition(edge,
                        scrollOffset);
            }
            floatView.show();
            // Width and height both use fenix_float_center_size, so the ball is square.
            int size =
                    appContext.getResources()
                            .getDimensionPixelSize(R.dimen.fenix_float_center_size);
            floatView.setWidth(size);
            floatView.setHeight(size);
            floatView.updateLayout();
            if (floatView.isCenterClickable()) {
                floatView.setActive(false);
            }
            floatView.onShown();
        }
        // Each show restarts the idle countdown with a fully opaque ball.
        if (liveTimer != null) {
            liveTimer.reset();
            liveTimer.setDimmed(false);
        }
    }

    private Point computeInitialPosition() {
        // The Point is reused across calls, so the returned object changes on the next call.
        if (floatPosition == null) {
            floatPosition = new Point();
        }
        Pair<Integer, Integer> pos = loadFloatPosition();
        if (pos.first >= 0 && pos.second >= 0) {
            floatPosition.x = pos.first;
            floatPosition.y = pos.second;
        } else {
            // Default spot: left edge, 30 px below mid-screen. A screen 1920 px tall gives y = 960
            // + 30 = 990.
            floatPosition.x = 0;
            floatPosition.y = ScreenUtils.getScreenHeight(appContext) / 2 + 30;
        }
        return floatPosition;
    }

    private void buildViews() {
        createActionButtons();
        createMenu();
    }

    /**
     * One builder, with shared layout params, makes all four buttons; only the content view
     * differs. Each button then gets the themed item background, and all share
     * buttonClickListener, which tells them apart by identity.
     */
    private void createActionButtons() {
        Resources res = appContext.getResources();
        int sizeDp =
                res.getDimensionPixelSize(R.dimen.fenix_sub_action_button_size);
        FrameLayout.LayoutParams btnParams =
                new FrameLayout.LayoutParams(sizeDp,
                        sizeDp);
        SubActionButton.Builder buttonBuilder =
                new SubActionButton.Builder(appContext);
        buttonBuilder.setBackgroundDrawable(res.getDrawable(R.drawable.fenix_float_sub_button_bg_selector)).setLayoutParams(btnParams);
        FrameLayout.LayoutParams innerParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int marginDp =
                res.getDimensionPixelSize(R.dimen.fenix_sub_action_button_content_margin);
        innerParams.setMargins(marginDp, marginDp, marginDp, marginDp);
        ImageView stopIcon = new ImageView(appContext);
        commentIcon = new ImageView(appContext);
        ImageView toolsIcon = new ImageView(appContext);
        pauseIcon = new ImageView(appContext);
        stopIcon.setImageResource(R.drawable.fenix_livefloat_stoplive_selector);
        // The stop and tools icons are themed through CountdownController with the "src"
        // attribute, while the comment and pause icons take drawables straight from ThemeResolver.
        themeHelper.apply(appContext, stopIcon, "src",
                R.drawable.fenix_livefloat_stoplive_selector);
        commentIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_comment_selector));
        toolsIcon.setImageResource(R.drawable.fenix_livefloat_tools_selector);
        themeHelper.apply(appContext, toolsIcon, "src",
                R.drawable.fenix_livefloat_tools_selector);
        pauseIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_pause_selector));
        stopButton = buttonBuilder.setContentView(stopIcon, innerParams).build();
        stopButton.setBackground(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_item_bg));
        // buttonClickListener is a field initializer, so it already exists when this runs.
        stopButton.setOnClickListener(buttonClickListener);
        commentButton =
                buttonBuilder.setContentView(commentIcon, innerParams).build();
        commentButton.setBackground(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_item_bg));
        commentButton.setOnClickListener(buttonClickListener);
        toolsButton =
                buttonBuilder.setContentView(toolsIcon, innerParams).build();
        toolsButton.setBackground(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_item_bg));
        toolsButton.setOnClickListener(buttonClickListener);
        pauseButton =
                buttonBuilder.setContentView(pauseIcon, innerParams).build();
        pauseButton.setBackground(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_item_bg));
        pauseButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Items are added as stop, pause, comment (skipped on RTMP) and tools, so the menu holds three
     * or four buttons. The start and end angles set here are replaced by updateMenuAngles() before
     * each open.
     */
    private void createMenu() {
        int[] angles =
                ScreenUtils.getMenuAngles(1);
        CircleMenu.Builder menuBuilder =
                new CircleMenu.Builder(appContext);
        menuBuilder
                .addItem(stopButton, stopButton.getLayoutParams())
                .addItem(pauseButton, pauseButton.getLayoutParams());
        if (!PlatformManager
                .isPlatform(PlatformManager.PlatformType.RTMP)) {
            menuBuilder
                    .addItem(commentButton, commentButton.getLayoutParams());
        }
        menuBuilder
                .addItem(toolsButton, toolsButton.getLayoutParams()).setStartAngle(angles[0])
                .setEndAngle(angles[1])
                .setStateListener(new CircleMenuStateListener() {
                    // The view is active only while an open or close animation is running, and
                    // inactive again once it ends.
                    @Override
                    public void onOpenStart() {
                        floatView.setActive(true);
                    }

                    @Override
                    public void onOpenEnd() {
                        floatView.setActive(false);
                    }

                    @Override
                    public void onCloseStart() {
                        floatView.setActive(true);
                    }

                    @Override
                    public void onCloseEnd() {
                        floatView.setActive(false);
                    }
                })
                .setAnimationHandler(new CircleMenuAnimationHandler(floatView));
        circleMenu = menuBuilder.build();
    }

    /**
     * Opens the menu unless it is already open. The radius and angles are updated first, because
     * snapToEdge() needs the radius. When the ball must slide away from an edge, the menu opens,
     * honoring animate, and onComplete runs after the slide. Otherwise the open is posted 50 ms
     * later and is always animated, while onComplete runs at once.
     */
    private void showMenu(boolean animate,
                          Runnable onComplete) {
        if (isMenuExpanded()) {
            return;
        }
        updateMenuRadius();
        updateMenuAngles();
        boolean willAnimate =
                snapToEdge(new DraggableFloatingWindow.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        floatView.setActive(true);
                        floatView.setDisplayMode(0);
                        circleMenu.open(animate, false);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                });
        if (!willAnimate) {
            floatView.setActive(true);
            // Uses the same runnable that stop() removes, so a teardown within those 50 ms cancels
            // the open.
            floatView.runDelayed(showMenuRunnable, 50);
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    private void expandMenu() {
        floatView.setDisplayMode(0);
        circleMenu.open(true, false);
    }

    /**
     * Despite its name this only closes the menu, passing its argument to close(), and then stops
     * the time display. Callers pass true after clicks and idle timeouts, and false on rotation
     * and attach.
     */
    private void setMenuExpanded(boolean ifNeed) {
        if (circleMenu == null) {
            return;
        }
        if (circleMenu.isOpen() || circleMenu.isOpening()) {
            circleMenu.close(ifNeed);
        }
        // Runs even when the menu was already closed, so the ball always drops back to icon-only.
        stopTimer();
    }

    /**
     * Sends the first 0x45 message right away, with no delay, so the time shows at once; later
     * updates follow every 200 ms.
     */
    private void startTimer() {
        if (timerHandler != null) {
            timerHandler.removeMessages(0x45);
            timerHandler.sendEmptyMessage(0x45);
        }
        floatView.updateDragPosition();
    }

    private void stopTimer() {
        if (floatView != null) {
            floatView.showIconOnly();
        }
        if (timerHandler != null) {
            timerHandler.removeMessages(0x45);
        }
    }

    /**
     * The radius grows or shrinks with the item count, which is 3 on RTMP and 4 elsewhere.
     */
    private void updateMenuRadius() {
        int visible = circleMenu.getItemCount();
        circleMenu.setRadius(ScreenUtils
                .getMenuRadius(appContext.getResources(), visible));
    }

    /**
     * The arc is chosen from the dock side, so the menu fans away from the edge the ball sits on.
     */
    private void updateMenuAngles() {
        if (circleMenu != null) {
            int visible = circleMenu.getItemCount();
            int[] angles =
                    ScreenUtils
                            .getMenuAngles(floatView.getDockSide(),
                                    visible);
            circleMenu.setStartAngle(angles[0]);
            circleMenu.setEndAngle(angles[1]);
        }
    }

    /**
     * Returns true if the ball must slide inward to leave room for the menu radius; the listener
     * then runs when the slide ends. Example: width 120 gives half 60, and radius 200 gives margin
     * 260. At x = 50 the center is 110, which is below 260, so the ball moves to x = 200 and its
     * center to 260.
     */
    private boolean snapToEdge(DraggableFloatingWindow.AnimationEndListener listener) {
        Context context = appContext;
        int radius = circleMenu.getRadius();
        // Integer half of the view width; the float cast is applied before the division, so an odd
        // width rounds down.
        int miniBallSize = (int) (float) floatView.getViewWidth() / 2;
        int margin = radius + miniBallSize;
        int left = floatView.getPositionX() + miniBallSize;
        int top = floatView.getPositionY() + miniBallSize;
        int side = floatView.getDockSide();
        // Dock sides 0 and 3 are checked only along x, every other side only along y.
        if (side == 0 || side == 3) {
            if (left < margin) {
                floatView.animateX(margin - miniBallSize,
                        listener);
                return true;
            }
            if (left > ScreenUtils.getScreenWidth(context) - margin) {
                // On a 1080 px wide screen with margin 260 and half 60, a center past 820 moves
                // the ball to x = 760.
                floatView.animateX(ScreenUtils.getScreenWidth(context) - margin - miniBallSize,
                        listener);
                return true;
            }
        } else {
            if (top < margin) {
                floatView.animateY(margin - miniBallSize, listener);
                return true;
            }
            if (top > ScreenUtils.getScreenHeight(context) - margin) {
                floatView.animateY(ScreenUtils.getScreenHeight(context) - margin - miniBallSize,
                        listener);
                return true;
            }
        }
        return false;
    }

    /**
     * Final idle step: the timer is cancelled so ticking stops for good. A ball on dock side 0 is
     * shown fully and any other side goes to half mode, until something calls reset() again.
     */
    private void toggleAutoHide() {
        if (liveTimer != null) {
            liveTimer.cancel();
        }
        if (floatView.getDockSide() == 0) {
            floatView.showFully();
        } else {
            floatView.showHalfMode();
        }
    }

    /**
     * Does nothing until the timer, the ball and the menu all exist. true stops the countdown and
     * false restarts it; either way the ball is undimmed.
     */
    private void applyTimerState(boolean cancel) {
        if (liveTimer == null || floatView == null || circleMenu == null) {
            return;
        }
        if (cancel) {
            liveTimer.cancel();
            liveTimer.setDimmed(false);
        } else {
            liveTimer.reset();
            liveTimer.setDimmed(false);
        }
    }

    /**
     * Resets the ball for a new live session and starts counting live time from now. It reads the
     * per-platform chat and info switches, using LiveSettings on YouTube and TwitchPrefs on
     * Twitch; every other platform leaves both false, so chat and info are hidden there.
     */
    private void refreshState() {
        updateNetworkStatus(HealthStatus.GOOD);
        floatView.restoreFullSize();
        floatView.showIconOnly();
        startTime = SystemClock.elapsedRealtime();
        if (timerHandler == null) {
            timerHandler = new ProgressHandler();
        }
        // Clears any progress message left from earlier; the loop restarts only when the menu
        // opens.
        timerHandler.removeMessages(0x45);
        boolean scheduleNotify = false;
        boolean linkShown = false;
        LiveConfig config =
                LiveConfig
                        .getInstance(appContext);
        if (config != null) {
            if (PlatformManager
                    .isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
                LiveSettings settings =
                        LiveSettings
                                .getInstance(appContext);
                scheduleNotify = settings.isLiveScheduleNotify();
                linkShown = settings.isLiveNotifyLinkShown();
            } else if (PlatformManager
                    .isPlatform(PlatformManager.PlatformType.TWITCH)) {
                TwitchPrefs prefs =
                        TwitchPrefs
                                .getInstance(appContext);
                scheduleNotify = prefs.isScreenNotifyEnabled();
                linkShown = prefs.isLiveInfoNotifyEnabled();
            } else if (PlatformManager
                    .isPlatform(PlatformManager.PlatformType.RTMP)) {
            }
        }
        BaseAuthorizer authManager =
                PlatformManager.getCurrentPlatform();
        // Null when no platform is current, and passed on as is.
        String header =
                authManager != null ? authManager.getAccountName() : null;
        TextSource optionFragment =
                PlatformManager.getServiceComponent();
        if (optionFragment != null) {
            optionFragment.onMessage(header);
            optionFragment.setCallback(statusCallback);
        }
        BaseSettingFragment chatFragment =
                PlatformManager.getChatComponent();
        if (chatFragment != null) {
            // The comment icon follows the stored switch, so it matches the chat overlay from the
            // start.
            if (scheduleNotify) {
                commentIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_comment_selector));
                chatFragment.show(FenixRecorderApplication.getAppContext());
            } else {
                commentIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_comment_close_selector));
                chatFragment.hide(FenixRecorderApplication.getAppContext());
            }
            if (linkShown) {
                chatFragment.showInfo(FenixRecorderApplication.getAppContext());
                if (PlatformManager
                        .isPlatform(PlatformManager.PlatformType.YOUTUBE)
                        ||
                        PlatformManager
                                .isPlatform(PlatformManager.PlatformType.MULTICAST)) {
                    // 8 and 0 are the values of View.GONE and View.VISIBLE; YouTube and Multicast
                    // get GONE.
                    chatFragment.setInfoVisibility(0x8);
                } else {
                    chatFragment.setInfoVisibility(0x0);
                }
            } else {
                chatFragment.hideInfo(FenixRecorderApplication.getAppContext());
            }
        }
    }

    /**
     * Health callback: BAD and GOOD each show a toast, GOOD is also logged, and any other status
     * is ignored. The reason string is not used.
     */
    private static void showReconnectStatus(HealthStatus status,
                                            String reason) {
        if (status == HealthStatus.BAD) {
            ToastUtils.showLongToast(R.string.fenix_network_status_poor);
        } else if (status == HealthStatus.GOOD) {
            Logger.log("LiveFloatWindowManager", "REC SUCCESS.");
            ToastUtils.showLongToast(R.string.fenix_live_recon_success);
        }
    }

    /**
     * Static entry point for configuration changes; it does nothing while no manager exists.
     */
    public static void onConfigurationChanged(
            Configuration newConfig) {
        if (instance != null) {
            instance.applyOrientation(newConfig);
        }
    }

    private void applyOrientation(
            Configuration newConfig) {
        Logger.log("LiveFloatWindowManager",
                "setScreenOrientation:");
        if (floatView != null) {
            floatView.onConfigurationChanged(newConfig);
        }
        // The menu is closed and the idle countdown restarted, so the ball settles again after the
        // view has handled the new configuration.
        setMenuExpanded(false);
        if (liveTimer != null) {
            liveTimer.reset();
        }
    }

    /**
     * Lets other code sync the comment icon. It does nothing without a manager or before the icons
     * are built.
     */
    public static void setCommentVisible(boolean visible) {
        if (instance == null) {
            return;
        }
        instance.updateCommentIcon(visible);
    }

    private void updateCommentIcon(boolean visible) {
        if (commentIcon == null) {
            return;
        }
        if (visible) {
            commentIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_comment_selector));
        } else {
            commentIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_comment_close_selector));
        }
    }

    /**
     * Posted with a delay by showMenu() and removed in stop(). It always opens the menu animated.
     */
    private Runnable showMenuRunnable = new Runnable() {
        @Override
        public void run() {
            expandMenu();
        }
    };

    /**
     * Toggles the menu: an open menu closes, and a closed one is first brought fully on screen and
     * then opened, with finishShow() starting the time display. In both cases the idle countdown
     * restarts from full alpha and the ball is shown fully.
     */
    private void onMainClick() {
        if (isMenuExpanded()) {
            setMenuExpanded(true);
        } else {
            if (floatView.isHalfHidden()) {
                floatView.showFully();
            }
            floatView.setActive(false);
            showMenu(true, new Runnable() {
                @Override
                public void run() {
                    finishShow();
                }
            });
        }
        applyTimerState(false);
        floatView.showFully();
    }

    /**
     * Runs once the menu has opened, after any slide from the edge.
     */
    private void finishShow() {
        startTimer();
        floatView.setActive(true);
    }

    /**
     * The tool dialogs of all three platforms are dismissed whatever the platform. Rating is
     * marked when liveDuration is over 300,000 ms, five minutes, using the value from the last 200
     * ms update, since the button click has already closed the menu and stopped the loop.
     */
    private void onStopClick() {
        LiveAnalytics.reportStopClick(getPlatformName
                (), "window");
        showStopDialog();
        YoutubeToolsDialog.dismiss();
        TwitchToolsDialog.dismiss();
        LiveToolsDialog.dismissInstance();
        RateManager.setFeedbacked(true);
        RateManager.setRated(liveDuration > 300000L);
    }

    private void showStopDialog() {
        if (dialogShowing) {
            return;
        }
        Analytics2.reportStopDialogShown();
        // Reuses an emoji dialog layout: the title is hidden and only the stop prompt is shown.
        View dialogView =
                LayoutInflater.from(appContext)
                        .inflate(R.layout.fenix_emoji_dialog_layout,
                                null);
        TextView title =
                dialogView.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView message =
                dialogView.findViewById(R.id.emoji_message);
        message.setText(R.string.fenix_stop_live_prompt);
        FenixDialog dialog =
                new FenixDialog.Builder(appContext)
                        .setView(dialogView)
                        .setCanceledOnTouchOutside(true)
                        .setPositiveButton(R.string.fenix_common_ok,
                                (dialogInterface, i) ->
                                        onStopConfirmed(dialogInterface, i)).setNegativeButton(R.string.fenix_common_cancel,
                        null)
                        .setOnDismissListener(
                                (FenixDialog dialogInterface) ->
                                        onStopDismissed(dialogInterface)
                        ).create();
        dialog.show();
        // Set after show(), so the flag goes up only for a dialog that was actually shown.
        dialogShowing = true;
    }

    private void onStopConfirmed(
            FenixDialog dialog, int which) {
        // The live stream stops before the dialog is dismissed and the confirmation is reported.
        cleanupLive();
        dialog.dismiss();
        Analytics2.reportStopLiveConfirmed(getPlatformName());
    }

    private void onStopDismissed(
            FenixDialog dialog) {
        dialogShowing = false;
    }

    /**
     * Stops the stream and releases the platform. Only YouTube, Twitch and RTMP report a stop
     * click here.
     */
    private void cleanupLive() {
        LiveStreamManager controller =
                PlatformManager.getStreamController();
        if (controller != null) {
            controller.stopLive();
        }
        PlatformManager.releasePlatform(FenixRecorderApplication.getAppContext());
        if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
            LiveAnalytics.reportStopLiveClick("youtube", "window");
        } else if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.TWITCH)) {
            LiveAnalytics.reportStopLiveClick("twitch", "window");
        } else if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.RTMP)) {
            LiveAnalytics.reportStopLiveClick("rtmp", "window");
        }
    }

    /**
     * Toggles the chat overlay, updates the icon and saves the choice in the same setting
     * refreshState() reads. That is the YouTube schedule flag or the Twitch screen flag; other
     * platforms save nothing.
     */
    private void onCommentClick() {
        BaseSettingFragment chatFragment =
                PlatformManager.getChatComponent();
        if (chatFragment == null) {
            return;
        }
        if (chatFragment.isShowing()) {
            chatFragment
                    .hide(FenixRecorderApplication.getAppContext());
            updateCommentIcon(false);
            if (PlatformManager
                    .isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
                LiveSettings.getInstance(appContext)
                        .setLiveScheduleNotify(false);
            } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.TWITCH)) {
                TwitchPrefs.getInstance(appContext)
                        .setScreenNotifyEnabled(false);
            }
        } else {
            chatFragment.show(FenixRecorderApplication.getAppContext());
            updateCommentIcon(true);
            if (PlatformManager
                    .isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
                LiveSettings.getInstance(appContext)
                        .setLiveScheduleNotify(true);
            } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.TWITCH)) {
                TwitchPrefs.getInstance(appContext)
                        .setScreenNotifyEnabled(true);
            }
        }
        // Refreshes the notification after every toggle, whether chat was shown or hidden.
        GlobalNotifier.getInstance(appContext).refreshNotification();
    }

    /**
     * Only asks the controller to pause or resume. The paused flag, icon and blink change when the
     * state observer reports PAUSED or LIVING, and only a pause shows a toast and is reported.
     */
    private void onPauseClick() {
        LiveStreamManager controller =
                PlatformManager.getStreamController();
        if (!paused) {
            if (controller != null) {
                controller.pauseLive();
            }
            ToastUtils.showToast(R.string.fenix_live_pause_prompt);
            LiveAnalytics.reportPauseClick(getPlatformName(), "window");
        } else if (controller != null) {
            controller.resumeLive();
        }
    }

    /**
     * Opens the tools dialog of the current platform; any other platform gets no dialog.
     */
    private void onToolsClick() {
        if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
            YoutubeToolsDialog.show(appContext);
            LiveAnalytics.reportToolsClick("youtube",
                    "window");
        } else if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.TWITCH)) {
            TwitchToolsDialog.show(appContext);
            LiveAnalytics.reportToolsClick("twitch", "window");
        } else if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.RTMP)) {
            LiveToolsDialog.show(appContext);
            LiveAnalytics.reportToolsClick("rtmp", "window");
        }
    }

    /**
     * Created lazily in createFloatView() and reused for the view.
     */
    private View.OnClickListener centerClickListener;

    /**
     * Shared by all menu buttons. Clicks during a menu animation are ignored; otherwise the menu
     * closes first, which stops the time display, and the click is handled by button identity.
     */
    private View.OnClickListener buttonClickListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            if (circleMenu.isAnimating()) {
                return;
            }
            setMenuExpanded(true);
            if (v == stopButton) {
                onStopClick();
            } else if (v == commentButton) {
                onCommentClick();
            } else if (v == toolsButton) {
                onToolsClick();
            } else if (v == pauseButton) {
                onPauseClick();
            }
        }
    };

    /**
     * A null state counts as stopped. LIVING ends a pause only if one was recorded, and any state
     * not handled here is ignored.
     */
    private void onLiveStatusChanged(
            LiveStreamManager.LiveState status) {
        if (status == null || status == LiveStreamManager.LiveState.STOPPED) {
            onLiveStopped();
        } else if (status == LiveStreamManager.LiveState.LIVING) {
            if (paused) {
                onLiveResumed();
            }
            paused = false;
        } else if (status == LiveStreamManager.LiveState.PAUSED) {
            paused = true;
            onLivePaused();
        }
    }

    private void onLivePaused() {
        // Opens a pause window; onLiveResumed() adds its length to pausedTotal.
        pauseStartTime = SystemClock.elapsedRealtime();
        pauseIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_resume_selector));
        floatView.setBlinkEnabled(true);
    }

    private void onLiveResumed() {
        // 0 means no pause was recorded. Example: paused at 100,000 and resumed at 130,000 adds
        // 30,000 ms.
        if (pauseStartTime > 0) {
            pausedTotal +=
                    SystemClock.elapsedRealtime() - pauseStartTime;
        }
        pauseStartTime = 0L;
        floatView.setBlinkEnabled(false);
        pauseIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_pause_selector));
    }

    /**
     * Drops the ball to icon-only, closes an open menu, stops the progress loop and clears the
     * paused flag, so a later LIVING is not taken as a resume.
     */
    private void onLiveStopped() {
        if (floatView != null) {
            floatView.showIconOnly();
            if (circleMenu.isOpen()) {
                setMenuExpanded(true);
            }
        }
        if (timerHandler != null) {
            timerHandler.removeMessages(0x45);
        }
        paused = false;
    }

    /**
     * Maps health to view status codes: GOOD to 1, BAD to 2 and NODATA to 3. BAD and NODATA also
     * show the poor-network toast.
     */
    private void updateNetworkStatus(
            HealthStatus level) {
        if (floatView != null) {
            if (level == HealthStatus.GOOD) {
                floatView.setStatus(0x1);
            } else if (level == HealthStatus.BAD) {
                floatView.setStatus(0x2);
                ToastUtils.showToast(R.string.fenix_network_status_poor);
            } else if (level == HealthStatus.NODATA) {
                floatView.setStatus(0x3);
                ToastUtils.showToast(R.string.fenix_network_status_poor);
            }
        }
    }

    /**
     * Label used in analytics. Platforms are checked in a fixed order, and null is returned when
     * none matches.
     */
    private String getPlatformName() {
        if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
            return "youtube";
        } else if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.FACEBOOK)) {
            return "facebook";
        } else if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.TWITCH)) {
            return "twitch";
        } else if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.MULTICAST)) {
            return "multicast";
        } else if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.RTMP)) {
            return "rtmp";
        } else if (PlatformManager
                .isPlatform(PlatformManager.PlatformType.TWITTER)) {
            return "twitter";
        } else {
            return null;
        }
    }

    /**
     * Ties the ball's drag life cycle to the menu and the idle timer: while the ball is held the
     * countdown and menu are stopped, and docking saves the position and restarts the countdown.
     */
    private class WindowDragCallback extends DraggableFloatingWindow.DragController {
        @Override
        public void onAttach(WindowManager.LayoutParams params) {
            // Stops the idle countdown and undims, so the ball stays opaque while it is held.
            applyTimerState(true);
            setMenuExpanded(false);
            floatView.setCenterVisible(true);
        }

        @Override
        public void onLayoutChange(WindowManager.LayoutParams params) {
            // The update is posted to run after layout, and circleMenu is checked again because
            // stop() may run before it does.
            circleMenu.post(new Runnable() {
                @Override
                public void run() {
                    if (circleMenu != null) {
                        circleMenu.updateItemPositions();
                    }
                }
            });
        }

        @Override
        public void onDocked() {
            floatView.showFully();
            if (floatView != null) {
                // Saved at each dock, so the next first show() restores this spot.
                saveFloatPosition(floatView.getPositionX(),
                        floatView.getPositionY());
            }
            applyTimerState(false);
        }
    }
}
