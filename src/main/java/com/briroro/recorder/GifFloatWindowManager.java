/*
 * Runs a floating overlay button that records the screen into an animated GIF, keeping one window
 * and one recorder in static fields shared by every caller. enableGif and disableGif store the
 * on/off flag in GifPrefs, show or destroy the window, and broadcast the change locally. A tap
 * posts StartRecordTask, which asks for screen-capture permission and then calls startRecording.
 * GifRecorder callbacks then switch the window between its draggable, half and full views, show a
 * progress strip while recording, and show a saving window while frames are encoded; that window
 * opens the result screen at 100.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.RecordResultActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GifFloatWindowManager {
    /**
     * Single window instance; hideFloatView keeps it for reuse, while destroyFloatView and
     * disableGif clear it so the next show builds a new one.
     */
    private static GifFloatView floatView;
    private static ScreenshotManager watcher;
    /**
     * Set by hideFloatView, so the next showFloatView only redisplays the window and skips the
     * guide and the screenshot listener, which are still in place.
     */
    private static boolean hiddenTemporarily;
    /**
     * In-memory fallback position, read by showFloatView only when the stored position has a
     * negative coordinate.
     */
    private static Point savedPosition;
    /**
     * Static so it outlives any single window; startRecording creates it once and reuses it for
     * later recordings.
     */
    private static GifRecorder gifRecorder;

    public static void enableGif(Context appContext) {
        GifPrefs.getInstance(appContext).setEnabled(true);
        showFloatView(appContext);
        Intent intent = new Intent("action_gif_enable_change");
        intent.putExtra("extra_gif_enable", true);
        LocalBroadcaster.getInstance(appContext).send(intent);
    }

    public static void disableGif(Context appContext) {
        // Cleared first, so a permission result still pending in StartRecordTask sees GIF disabled
        // and does not start recording.
        GifPrefs.getInstance(appContext).setEnabled(false);
        // Resets the stored position to -1, -1, so the next showFloatView falls back to
        // savedPosition or the window's own default.
        saveFloatPosition(-1, -1);
        destroyFloatView(appContext);
        Intent intent = new Intent("action_gif_enable_change");
        intent.putExtra("extra_gif_enable", false);
        LocalBroadcaster.getInstance(appContext).send(intent);
    }

    public static boolean isGifEnabled() {
        return GifPrefs.getInstance(FenixRecorderApplication.getAppContext()).isEnabled();
    }

    public static void showFloatView(Context context) {
        Context appContext = context.getApplicationContext();
        if (floatView == null) {
            // Built only when no window exists; a window kept by hideFloatView is reused with its
            // current position.
            Pair<Integer, Integer> pos = loadFloatPosition();
            floatView = new GifFloatView(appContext);
            // A stored position needs both coordinates at 0 or above; for -1, -1 the in-memory
            // savedPosition is used instead and is also written to GifPrefs so it persists.
            if (pos.first >= 0 && pos.second >= 0) {
                floatView.savePosition(pos.first, pos.second);
            } else {
                if (savedPosition != null) {
                    floatView.savePosition(savedPosition.x, savedPosition.y);
                    saveFloatPosition(savedPosition.x, savedPosition.y);
                }
            }
        }
        // While the saving window is still animating the button is not shown, and
        // hiddenTemporarily is left as it was.
        if (floatView.isSaving()) {
            return;
        }
        floatView.show();
        // A window shown again during a recording goes back to the half view used while recording;
        // otherwise it shows the tappable draggable view.
        if(floatView.isRecording()){
            floatView.showHalfView();
        }else {
            floatView.showDraggableView();
        }
        // After a temporary hide, the first show has already set up the guide and the screenshot
        // listener, so only the flag is cleared.
        if (hiddenTemporarily) {
            hiddenTemporarily = false;
            return;
        }
        // The guide appears 200 ms later, and only while AppSettings asks for it.
        if (AppSettings.getInstance(appContext).shouldShowGuide()) {
            floatView.showGuideDelayed(appContext, 200);
        }
        // Screenshot start and end are forwarded through watcherCallback until destroyFloatView
        // removes it.
        watcher = ScreenshotManager.getInstance(appContext);
        watcher.addListener(watcherCallback);
    }

    public static void hideFloatView(Context context) {
        if (floatView != null) {
            // Unlike destroyFloatView this keeps floatView and the listener, so a later
            // showFloatView brings the same window back; with no window it does nothing.
            floatView.dismiss();
            hiddenTemporarily = true;
        }
    }

    public static void destroyFloatView(Context context) {
        // Cleared even when no window exists, so the next showFloatView runs the full path with
        // guide and listener registration.
        hiddenTemporarily = false;
        if (floatView != null) {
            floatView.dismiss();
            floatView = null;
        }
        if (watcher != null) {
            watcher.removeListener(watcherCallback);
            watcher = null;
        }
    }

    public static void savePosition(int x, int y) {
        // Allocated on first use and then updated in place; only showFloatView reads it.
        if (savedPosition == null) {
            savedPosition = new Point();
        }
        savedPosition.set(x, y);
    }

    private static void saveFloatPosition(int x, int y) {
        // Both coordinates are stored separately; disableGif writes -1 to each to mark that no
        // position is stored.
        GifPrefs.getInstance(FenixRecorderApplication.getAppContext()).setPositionX(x);
        GifPrefs.getInstance(FenixRecorderApplication.getAppContext()).setPositionY(y);
    }

    private static Pair<Integer, Integer> loadFloatPosition() {
        return new Pair<>(GifPrefs.getInstance(FenixRecorderApplication.getAppContext()).getPositionX(), GifPrefs.getInstance(FenixRecorderApplication.getAppContext()).getPositionY());
    }

    public static boolean isRecording() {
        // False whenever no window exists.
        return floatView != null && floatView.isRecording();
    }
    /**
     * Screenshot start and end are both forwarded to FloatWindowController as action 8, the same code
     * sent after recording and saving.
     */
    private static ScreenshotManager.CaptureListener watcherCallback = new ScreenshotManager.CaptureListener() {
        @Override
        public void onStart(Context context) {
            FloatWindowController.dispatchAction(8);
        }

        @Override
        public void onEnd(Context context) {
            FloatWindowController.dispatchAction(context, 8, null);
        }
    };

    static class GifFloatView extends DraggableFloatingWindow {
        /**
         * Half the draggable view's measured size, filled after its first layout and used as the
         * rotation pivot of the half view; both stay 0 until then.
         */
        private float halfWidth;
        private float halfHeight;
        private View draggableView;
        private FrameLayout halfView;
        private TextView halfText;
        private ImageView fullView;
        /**
         * Fades the idle window 5 s after it is shown or docked.
         */
        private AutoFadeController fadeController = new AutoFadeController();
        private View.OnClickListener dragClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing before posting merges taps that arrive before the task runs into a
                // single permission request.
                view.removeCallbacks(startRecordTask);
                view.post(startRecordTask);
            }
        };
        private View.OnClickListener halfClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDraggableView();
                // The view switches at once; stopRecording only queues the stop, and the
                // recorder's callbacks do the rest.
                stopRecording();
                GifRecordAnalytics.logStopClick();
            }
        };
        private StartRecordTask startRecordTask = new StartRecordTask();
        private SavedProgressWindow progressView;
        /**
         * Set true in onRecordStart and false in onRecordEnd; it decides which view showFloatView
         * picks.
         */
        private boolean recording = false;
        /**
         * Taken just before GifRecorder.start and used for the duration reported in onRecordEnd.
         */
        private long recordStartTime;

        public GifFloatView(Context context) {
            super(context);
            FloatContainer container = new FloatContainer(this.context);
            // Inflated with attachToRoot true, so contentRoot is the container itself and the
            // lookups below search the whole layout.
            View contentRoot = LayoutInflater.from(this.context).inflate(R.layout.fenix_gif_float_view, container, true);
            draggableView = contentRoot.findViewById(R.id.gif_draggable_view);
            draggableView.setOnClickListener(dragClickListener);
            // Size is 0 before layout, so it is read in a posted runnable; a 120 px view gives 60
            // and 60.
            draggableView.post(new Runnable() {
                @Override
                public void run() {
                    halfWidth = draggableView.getWidth() / 2;
                    halfHeight = draggableView.getHeight() / 2;
                }
            });
            halfView = contentRoot.findViewById(R.id.gif_draggable_halfview);
            halfView.setOnClickListener(halfClickListener);
            halfText = halfView.findViewById(R.id.gif_float_half_textview);
            fullView = contentRoot.findViewById(R.id.gif_full_view);
            fullView.setOnClickListener(halfClickListener);
            setContent(container);
            // The callback gets both the context and this window; its overrides below change drag
            // handling while a recording runs.
            FloatWindowCallback dragController = new FloatWindowCallback();
            dragController.init(context, this);
            dragController.setDragWindow(this);
            setCallback(dragController);
        }

        public void onConfigChanged(Configuration newConfig) {
            // Calls the parent's onHide step rather than dismiss, then moves the window to the
            // top-left and restarts the fade timer.
            super.onHide();
            moveToTopLeft();
            fadeController.scheduleFadeOut();
        }

        public void showGuideDelayed(final Context context, int delay) {
            ThreadUtils.runDelayed(() -> showGuide(context), (long) delay);
        }

        private void showGuide(Context context) {
            // The delay can outlive the window; if destroyFloatView runs in the meantime,
            // floatView is null and no guide is shown.
            if (floatView != null && draggableView != null) {
                GuideBubbleWindow window = new GuideBubbleWindow(context);
                window.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                        .text(context.getResources().getString(R.string.fenix_gif_record_guide))
                        .gravity(Gravity.TOP)
                        .view(draggableView)
                        .build());
                window.show();
            }
        }

        @Override
        public void show() {
            super.show();
            // Each show restarts the 5 s fade countdown; dismiss cancels it and restores full
            // opacity and edge margin.
            fadeController.scheduleFadeOut();
        }

        @Override
        public void dismiss() {
            super.dismiss();
            fadeController.cancelFadeOut();
        }

        private void updateDragPosition() {
            // Edges 0 and 3 move the window vertically, to the top inset or to maxY minus height,
            // and show the full view. Any other edge moves it horizontally, to the edge margin for
            // 1 or to maxX minus width otherwise, and shows the rotated half view.
            int peekDirection = getEdge();
            if (peekDirection != 0 && peekDirection != 3) {
                layoutParams.x = peekDirection == 1 ? getEdgeMargin() : getMaxX() - getWidth();
                show();
                showHalfView();
                halfView.setPivotX(halfHeight);
                halfView.setPivotY(halfWidth);
                // The half view turns toward its edge and its text turns back by 360 minus that
                // angle so it stays upright; an angle of 90 gives the text 270, a full turn in
                // total.
                halfView.setRotation(getEdgeAngle());
                halfText.setRotation(360.0F - getEdgeAngle());
            } else {
                layoutParams.y = peekDirection == 0 ? getEdgeInset() : getMaxY() - getHeight();
                show();
                showFullView();
            }
        }

        private void moveToTopLeft() {
            // Runs 500 ms later; refresh applies the new x of 0 and the top inset.
            ThreadUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutParams.x = 0;
                    layoutParams.y = ScreenUtils.getInsetTop(context, 0);
                    refresh();
                }
            }, 500L);
        }

        private void showDraggableView() {
            // The three views are mutually exclusive, and each show method acts only when its
            // target is INVISIBLE, so repeated calls do nothing.
            if (draggableView.getVisibility() == View.INVISIBLE) {
                draggableView.setVisibility(View.VISIBLE);
                halfView.setVisibility(View.INVISIBLE);
                fullView.setVisibility(View.INVISIBLE);
            }
        }

        private void showHalfView() {
            if (halfView.getVisibility() == View.INVISIBLE) {
                halfView.setVisibility(View.VISIBLE);
                draggableView.setVisibility(View.INVISIBLE);
                fullView.setVisibility(View.INVISIBLE);
            }
        }

        private void showFullView() {
            if (fullView.getVisibility() == View.INVISIBLE) {
                halfView.setVisibility(View.INVISIBLE);
                draggableView.setVisibility(View.INVISIBLE);
                fullView.setVisibility(View.VISIBLE);
            }
        }

        private boolean isSaving() {
            // True from the first updateProgress until the saving window completes or is
            // dismissed; showFloatView keeps the button hidden during that time.
            return progressView != null && progressView.saving;
        }

        private boolean isRecording() {
            return recording;
        }

        private void startRecording() {
            // An existing recorder is reused only once isFailed is true, which GifRecorder sets
            // when its writer thread finishes or its file fails to open. In any other state a
            // recording is still in progress and the tap is ignored.
            if (gifRecorder == null) {
                gifRecorder = new GifRecorder(FenixRecorderApplication.getAppContext());
            } else if (!gifRecorder.isFailed()) {
                Logger.info("GifFloatWindowManager", "There is another task to be tackle.");
                return;
            }
            // Unregistered in unregisterScreenOffReceiver when the recording ends.
            registerScreenOffReceiver();
            String path = StoragePaths.instance.getSavePath();
            // With no save location nothing is recorded, so the receiver registered just above is
            // released again.
            if (path == null) {
                ToastUtils.showLongToast(R.string.fenix_cut_video_no_space);
                unregisterScreenOffReceiver();
                return;
            }
            // The output is the local timestamp plus .gif inside the save directory.
            String path2 = path + File.separator +  newGifFileName() + ".gif";
            final RecordingProgressWindow recordingWindow = new RecordingProgressWindow(FenixRecorderApplication.getAppContext());
            progressView = new SavedProgressWindow(FenixRecorderApplication.getAppContext());
            int screenHeight = DeviceInfo.getScreenHeight(FenixRecorderApplication.getAppContext());
            // GIF dimensions come from GifSizeCalculator applied to the full screen size, and
            // prepare passes them to the recorder.
            Pair<Integer, Integer> size = GifSizeCalculator.calculate(DeviceInfo.getScreenWidth(FenixRecorderApplication.getAppContext()), screenHeight);
            // setFrameRate requires the recorder's INITIALIZED state, so it has to run before
            // prepare moves the recorder to PREPARED.
            gifRecorder.setFrameRate(context.getResources().getDimensionPixelSize(R.dimen.fenix_gif_float_clip_top));
            gifRecorder.prepare(path2, size.first, size.second);
            // A new listener is made for each recording, so lastFrameTime starts at 0 every time.
            gifRecorder.setListener(new GifRecorder.GifRecorderListener() {
                private long lastFrameTime = 0;

                // Called from inside gifRecorder.start, so recordStartTime is already set; the
                // window snaps to its edge before the progress strip appears.
                @Override
                public void onRecordStart() {
                    Logger.info("GifFloatWindowManager", "onRecordStart");
                    recording = true;
                    updateDragPosition();
                    RecordingState2.isRecording = true;
                    FloatWindowController.dispatchAction(38);
                    recordingWindow.show();
                }

                // progress counts ticks that arrive every hundredth of the recorder's maximum
                // duration, starting from 0.
                @Override
                public void onProgress(int progress) {
                    Logger.info("GifFloatWindowManager", "progress:" + progress);
                    recordingWindow.setProgress(progress);
                }

                // Capture is over but frames may still be encoding, so the progress strip is
                // replaced by the saving window, which tracks encoding until the GIF is created or
                // fails.
                @Override
                public void onRecordEnd() {
                    Logger.info("GifFloatWindowManager", "onRecordEnd");
                    recording = false;
                    RecordingState2.isRecording = false;
                    recordingWindow.dismiss();
                    progressView.show();
                    // The brush mode visible at this moment is sent with action 38 and open_menu
                    // false.
                    lastMenuType = getLastMenuType(context);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("open_menu", false);
                    bundle.putString("brush_type", lastMenuType);
                    FloatWindowController.dispatchAction(context, 38, bundle);
                    FloatWindowController.dispatchAction(8);
                    unregisterScreenOffReceiver();
                    GifRecordAnalytics.logDuration(System.currentTimeMillis() - recordStartTime);
                }

                // Each step is animated over the time since the previous step, or 1000 ms for the
                // first; with steps 250 ms apart, each one animates for 250 ms.
                @Override
                public void onGifCreating(int pg) {
                    Logger.info("GifFloatWindowManager", "onGifCreating" + pg);
                    long time = lastFrameTime > 0 ? System.currentTimeMillis() - lastFrameTime : 1000L;
                    progressView.updateProgress(pg, time);
                    lastFrameTime = System.currentTimeMillis();
                }

                // The path is stored before the jump to 100, so the completion listener can open
                // the result screen.
                @Override
                public void onGifCreated(String path, Bitmap lastFrame) {
                    Logger.info("GifFloatWindowManager", "onGifCreated");
                    progressView.setFilePath(path);
                    progressView.updateProgress(100, 100L);
                }

                // Dismissing clears the saving flag and leaves no file path, so no result screen
                // opens; STOP_BY_ERROR_TOO_SHORT is logged as too_short and any other code as
                // other.
                @Override
                public void onError(int code) {
                    progressView.dismiss();
                    ToastUtils.showLongToast(R.string.fenix_failed_save_gif);
                    FloatWindowController.dispatchAction(context, 8, null);
                    GifRecordAnalytics.logStopByError(code == GifRecorder.STOP_BY_ERROR_TOO_SHORT ? "too_short" : "other");
                }
            });
            recordStartTime = System.currentTimeMillis();
            // start throws FileNotFoundException when the output file cannot be opened; the
            // recorder is then back in INITIALIZED with isFailed true, so the next tap can try
            // again.
            try {
                gifRecorder.start();
            }catch (FileNotFoundException e){
                ToastUtils.showLongToast(R.string.fenix_picture_not_found);
                GifRecordAnalytics.logStopByError("path_unavailable");
                unregisterScreenOffReceiver();
            }
        }
        /**
         * Brush mode captured in onRecordEnd; it starts as drag.
         */
        String lastMenuType = "drag";
        private void stopRecording() {
            // Does nothing if there is no recorder or it is already stopping; the stop itself
            // happens asynchronously inside GifRecorder.
            if (gifRecorder != null && gifRecorder.isRunning()) {
                gifRecorder.stop();
            }
        }

        private String getLastMenuType(Context context) {
            // Modes are checked in the order drawing, drag, config; the first one showing wins,
            // and drag is the fallback.
            if(BrushManager.isModeShowing(context, "drawing")){
                return "drawing";
            }else if(BrushManager.isModeShowing(context, "drag")){
                return "drag";
            }else if(BrushManager.isModeShowing(context, "config")){
                return "config";
            }else{
                return "drag";
            }
        }

        @Override
        protected String getPageName() {
            return this.getClass().getName();
        }

        @Override
        protected int getDefaultHeight() {
            // The window is square, with width and height both taken from
            // fenix_function_float_window_size.
            return context.getResources().getDimensionPixelSize(R.dimen.fenix_function_float_window_size);
        }

        @Override
        protected int getDefaultWidth() {
            return context.getResources().getDimensionPixelSize(R.dimen.fenix_function_float_window_size);
        }

        @Override
        protected int getDefaultY() {
            return ScreenUtils.getInsetTop(context, 0);
        }

        private void registerScreenOffReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            context.registerReceiver(screenOffReceiver, intentFilter);
        }

        public void unregisterScreenOffReceiver() {
            // Any exception is ignored, such as the one Android throws for a receiver that is not
            // registered.
            try {
                context.unregisterReceiver(screenOffReceiver);
            }catch (Exception e){

            }
        }
        private BroadcastReceiver screenOffReceiver = new ScreenOffReceiver();
        class ScreenOffReceiver extends BroadcastReceiver{
            private String action = null;

            private ScreenOffReceiver() {}

            @Override
            public void onReceive(Context context, Intent intent) {
                action = intent.getAction();
                // Turning the screen off ends the recording, returns to the draggable view and
                // logs a screen_off stop.
                if(Intent.ACTION_SCREEN_OFF.equals(action)) {
                    stopRecording();
                    showDraggableView();
                    GifRecordAnalytics.logStopByError("screen_off");
                }
            }
        }
        class AutoFadeController {
            /**
             * Runs on the main looper; only message 1 is acted on, and nothing happens while a
             * recording is running.
             */
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (GifFloatWindowManager.isRecording()) {
                        return;
                    }
                    if (msg.what == 1) {
                        if (contentContainer != null) {
                            contentContainer.setAlpha(0.7f);
                        }
                        // Unless getEdge returns 0, the window is pushed partly past its edge by
                        // 30 % of its width; a 100 px window gets a margin of -30 before
                        // snapToEdge.
                        if (getEdge() != 0) {
                            float fadeMargin = -getWidth() * 0.3f;
                            setEdgeMargin((int) fadeMargin);
                            snapToEdge();
                        }
                    }
                }
            };

            private AutoFadeController() {}

            void scheduleFadeOut() {
                // Removing first keeps only one fade pending, so each call restarts the 5 s
                // countdown.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 5000L);
            }

            void cancelFadeOut() {
                handler.removeMessages(1);
                // Undoes both parts of the fade: the margin goes back to 0 and the opacity to
                // full.
                setEdgeMargin(0);
                if (contentContainer != null) {
                    contentContainer.setAlpha(1.0f);
                }
            }
        }

        class StartRecordTask implements Runnable {
            private StartRecordTask() {}

            @Override
            public void run() {
                GifRecordAnalytics.logStartClick();
                // The permission result can arrive later, so the callback checks isGifEnabled
                // again, and it returns to the draggable view if no projection was granted.
                ScreenRecordPermissionManager.request(FenixRecorderApplication.getAppContext(),
                        new ScreenRecordPermissionManager.ResultCallback() {
                            @Override
                            public void onResult(ScreenRecordPermissionManager.ProjectionHolder result) {
                                if (!isGifEnabled()) {
                                    // gif was disabled meanwhile, do not start recording
                                    return;
                                }
                                if (result.projection == null) {
                                    showDraggableView();
                                    return;
                                }
                                startRecording();
                            }
                        });
            }
        }

        class FloatContainer extends DragContainer {

            public FloatContainer(Context context) {
                super(context);
            }
        }

        class FloatWindowCallback extends DragController {

            @Override
            public void onAttach(WindowManager.LayoutParams params) {
                // While the recorder runs, an attached window shows the full view, and layout
                // changes, presses and releases skip the default handling below.
                if (gifRecorder != null && gifRecorder.isRunning()) {
                    showFullView();
                }
            }

            @Override
            public void onLayoutChange(WindowManager.LayoutParams params) {
                if (gifRecorder == null || !gifRecorder.isRunning()) {
                    super.onLayoutChange(params);
                }
            }

            @Override
            public void onDragStart(WindowManager.LayoutParams params) {
                if (gifRecorder != null && gifRecorder.isRunning()) {
                    // A drag during recording is not followed; updateDragPosition snaps the window
                    // back to its edge.
                    updateDragPosition();
                }
                if (gifRecorder == null || !gifRecorder.isRunning()) {
                    super.onDragStart(params);
                }
            }

            @Override
            public void onDocked() {
                if (floatView != null) {
                    // The docked position goes to GifPrefs and lasts until disableGif resets it to
                    // -1, -1.
                    saveFloatPosition(floatView.getX(), floatView.getY());
                    fadeController.scheduleFadeOut();
                }
            }

            @Override
            public void onPress() {
                if (gifRecorder == null || !gifRecorder.isRunning()) {
                    super.onPress();
                    fadeController.cancelFadeOut();
                }
            }

            @Override
            public void onRelease() {
                if (gifRecorder == null || !gifRecorder.isRunning()) {
                    super.onRelease();
                }
            }

            @Override
            public void onDragFinished() {
                // When DragController reports onDragFinished, GIF mode is disabled, which clears
                // the stored position and destroys the window.
                disableGif(context);
            }
        }
    }
    /**
     * Overlay strip with two bars showing recording progress, as wide as
     * fenix_gif_recording_pb_height and as tall as its parent.
     */
    static class RecordingProgressWindow extends FloatingWindow {
        private ProgressBar leftBar;
        private ProgressBar rightBar;

        public RecordingProgressWindow(Context context) {
            super(context);
            View view = LayoutInflater.from(context).inflate(R.layout.fenix_gif_recording_pb, contentContainer, false);
            leftBar = view.findViewById(R.id.fenix_gif_left_pb);
            rightBar = view.findViewById(R.id.fenix_gif_right_pb);
            setContent(view);
        }

        @Override
        protected String getPageName() {
            return this.getClass().getName();
        }

        @Override
        protected int getWindowFlags() {
            // FLAG_NOT_TOUCH_MODAL lets touches outside the strip reach the windows behind it.
            return super.getWindowFlags() | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        @Override
        protected int getDefaultWidth() {
            return context.getResources().getDimensionPixelOffset(R.dimen.fenix_gif_recording_pb_height);
        }

        @Override
        protected int getDefaultHeight() {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }

        public void setProgress(int progress) {
            // The bars move in opposite directions: at 30 the left bar shows 30 and the right bar
            // 70.
            leftBar.setProgress(progress);
            rightBar.setProgress(100 - progress);
        }
    }

    /**
     * Progress window shown while frames are encoded; saving stays true until the animation to 100
     * finishes or the window is dismissed.
     */
    static class SavedProgressWindow extends FloatingWindow {
        private boolean saving = false;
        private ProgressAnimator progressController;
        private String filePath;

        public SavedProgressWindow(final Context context) {
            super(context);
            View view = LayoutInflater.from(context).inflate(R.layout.fenix_gif_saved_pb, contentContainer, false);
            ProgressBar pb = view.findViewById(R.id.fenix_gif_pb);
            progressController = new ProgressAnimator(pb);
            // When the animator reaches 100, this clears saving, sends action 8 and dismisses. If
            // a file path was set, it also opens the result screen and passes the file to
            // MediaFileUtils.registerImage.
            progressController.setTarget(100, new ProgressAnimator.ProgressCompleteListener() {
                @Override
                public void onComplete() {
                    saving = false;
                    FloatWindowController.dispatchAction(context, 8, null);
                    dismiss();
                    if (!TextUtils.isEmpty(filePath)) {
                        RecordResultActivity.showGifResult(context, filePath);
                        MediaFileUtils.registerImage(FenixRecorderApplication.getAppContext(), filePath, false);
                    }
                }
            });
            setContent(view);
        }

        @Override
        protected String getPageName() {
            return this.getClass().getName();
        }

        @Override
        protected int getWindowFlags() {
            return super.getWindowFlags() | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        @Override
        protected int getDefaultWidth() {
            return context.getResources().getDimensionPixelOffset(R.dimen.fenix_gif_saved_pb_height);
        }

        @Override
        protected int getDefaultHeight() {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Cleared here as well, so after an error dismissal showFloatView can show the button
            // again.
            saving = false;
        }

        public void updateProgress(int targetProgress, long duration) {
            // Each call animates toward the new target over the given duration and marks the
            // window as saving.
            progressController.startProgress(targetProgress, duration);
            saving = true;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

    private static String newGifFileName() {
        // SimpleDateFormat built without a locale uses the default locale, and Calendar uses the
        // default time zone.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(
                Calendar.getInstance().getTime());
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        // Ignored when no window exists.
        if (floatView != null) {
            floatView.onConfigChanged(newConfig);
        }
    }
}
