/*
 * Drives one screen recording from request to saved file. startRecord creates the RecorderCore,
 * then chains storage permission, space and battery checks, optional audio permission and
 * screen-capture permission through callbacks into onStartResult. On success it configures the
 * recorder from AppSettings, adds watermark overlays, optionally counts down, and starts recording
 * on a background thread. RecorderCore reports back through the RecorderCallback and
 * RecorderTimeListener methods, which move the integer state and fan events out to the state and
 * elapsed listener sets. While recording, screen and phone receivers, a free-space watchdog
 * thread, a battery receiver and a shake sensor can pause or stop it, each setting a stop reason
 * that onError passes to listeners.
 */
package com.briroro.recorder;

import android.util.Pair;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.DialogActivity;
import com.briroro.recorder.components.activities.TransparentActivity;
import com.briroro.recorder.module.debug.OnePlusDebug;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 录屏管理器
 * 负责控制录屏的生命周期
 */
public class RecordManager implements RecorderCore.RecorderCallback, RecorderCore.RecorderTimeListener {
    private static final String TAG = "FenixRecordService";
    
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object;
     * releaseResources sets it back to null so the next getInstance builds a fresh manager.
     */
    private volatile static RecordManager instance;
    private final Context appContext;
    /**
     * Created lazily by initRecorder and nulled in releaseResources; code on the start thread and
     * in handlers checks it for null while holding this object's monitor.
     */
    private RecorderCore recorder;
    /**
     * Copy-on-write set, so iterating in the callbacks is not disturbed by listeners added or
     * removed meanwhile; adding the same listener twice has no effect. Removing the last one
     * releases the whole manager.
     */
    private final Set<RecordStateListener> listeners = new CopyOnWriteArraySet<RecordStateListener>();
    /**
     * True when loadOverlays added the built-in watermark; passed to
     * MediaFileUtils.registerVideoAsync when a file is finished.
     */
    private boolean floatingButtonShown;
    
    // 状态常量
    private static final int STATE_READY = 1;
    /**
     * State values held in state: READY, then PREPARING during permission checks, COUNTING_DOWN
     * when a delay is set, STARTING, then RECORDING and PAUSED back and forth, and READY again
     * after a failed start or any stop.
     */
    private static final int STATE_PREPARING = 2;
    private static final int STATE_COUNTING_DOWN = 3;
    private static final int STATE_STARTING = 4;
    private static final int STATE_RECORDING = 5;
    private static final int STATE_PAUSED = 6;

    // 停止原因
    private static final int STOP_REASON_NORMAL = 0;
    /**
     * Stop reasons stored in stopReason before a stop and handed to listeners by onError; NORMAL
     * (0) is used for user stops and for release.
     */
    private static final int STOP_REASON_NO_SPACE = 2;
    private static final int STOP_REASON_SCREEN_OFF = 5;
    private static final int STOP_REASON_LOW_BATTERY = 7;
    private static final int STOP_REASON_SHAKE = 8;
    private static final int STOP_REASON_SHAKE_SHORT = 9;

    /**
     * Read and written only through the synchronized setState and getState, which also mirror
     * whether a recording is in progress into LiveState.active.
     */
    private int state = STATE_READY;
    
    /**
     * Show-touches value wanted for this recording, read from AppSettings in configureRecorder and
     * written to the system setting on the start thread.
     */
    private boolean showTouches;
    private Display display;
    /**
     * Last display rotation seen by onConfigurationChanged; it starts at 0, so a first change to
     * rotation 0 is not reported.
     */
    private int rotation;

    /**
     * Iterated by notifyElapsed inside a Runnable posted through MainThread.
     */
    private Set<ElapsedListener> elapsedListeners = new HashSet<ElapsedListener>();

    /**
     * Last progress value at which the whole-second count changed, so it stays 0 until the first
     * full second; reset by resetRecordState and read by the shake handler.
     */
    private long elapsedMillis = 0;

    /**
     * Read from AppSettings in configureRecorder; mode 0 always allows pause and resume, and mode
     * 1 makes the start thread launch TransparentActivity on the device families ActivityFinisher
     * detects.
     */
    private int recordMode;
    /**
     * Passed to PermissionHelper as the source of the storage request; set through setSaveName.
     */
    private String permissionTag;

    // 电池电量
    private int batteryPercent = BATTERY_INVALID;
    /**
     * batteryPercent keeps this value until a battery broadcast with valid extras arrives, and
     * hasEnoughBattery treats it as enough charge.
     */
    private static final int BATTERY_INVALID = -1;

    /**
     * Set in handleScreenOff from recorder.isRecording() when the screen turns off; handleScreenOn
     * resumes only when it is false.
     */
    private boolean paused = false;
    /**
     * Set when the phone rings during a recording with pause-on-call enabled, so the return to
     * idle reopens the recorder menu once per call.
     */
    private boolean incomingCall = false;
    private OverlayHandler overlayHandler;
    /**
     * True from startCountdown until the countdown's finish callback; exposed by isCountingDown.
     */
    private boolean countingDown;
    /**
     * Written by stopRecordWithReason before the recorder is stopped, so the later onError call
     * can report why.
     */
    private int stopReason = STOP_REASON_NORMAL;

    /**
     * Space-check thread for the current recording; created on the start thread and asked to stop
     * by resetRecordState and discardRecord.
     */
    private Watchdog watchdog;
    
    /**
     * Show-touches system value captured just before recording, written back when the recording
     * ends or is discarded.
     */
    private boolean originalShowTouches;

    private RecorderCore.RecorderFrameListener frameListener = new RecorderCore.RecorderFrameListener() {
        int width = -1;
        int height = -1;
    };

    /**
     * Last non-preview output format reported by the recorder; saveMetadata reads bitrate, frame
     * rate and codec name from it.
     */
    private MediaFormat mediaFormat;

    /**
     * Path chosen by checkRecordingPreconditions; configureRecorder gives it to the recorder, and
     * the watchdog checks free space in its directory.
     */
    private String outputPath;

    private RecorderCore.RecorderFormatListener formatListener = new RecorderCore.RecorderFormatListener() {
        @Override
        public void onFormat(MediaFormat format, boolean isPreview) {
            // Preview formats are ignored, so only the format of the file being written reaches
            // saveMetadata.
            if (!isPreview) {
                mediaFormat = format;
            }
        }
    };

    /**
     * Keeps the application context rather than the caller's, and registers the battery receiver
     * at once so a level can be known before the first start check.
     */
    private RecordManager(Context context) {
        appContext = context.getApplicationContext();
        registerBatteryReceiver();
    }

    public void addListener(RecordStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Synchronizing on the set keeps the size check and the release together; when the last
     * listener leaves, releaseResources tears down the recorder, receivers and the singleton.
     */
    public void removeListener(RecordStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            if (listeners.size() <= 0) {
                releaseResources();
            }
        }
    }

    /**
     * Writes a VideoFileInfo for the finished file with the record mode, the file's modification
     * time and, when the encoder reported a format, bitrate, frame rate and codec name. Save
     * failures are printed and otherwise ignored, so listeners are still told about the recording.
     */
    private void saveMetadata(String path) {
        File file = new File(path);

        VideoFileInfo metadata = new VideoFileInfo();
        metadata.setRecommend(recordMode);
        metadata.setCreateTime(file.lastModified());

        if (mediaFormat != null) {
            metadata.setVideoBitrate(MediaFormatUtils.getInt(mediaFormat, MediaFormat.KEY_BIT_RATE));
            metadata.setVideoFrameRate(MediaFormatUtils.getInt(mediaFormat, MediaFormat.KEY_FRAME_RATE));
            metadata.setVideoEncoderName(MediaFormatUtils.getString(mediaFormat, "codec-name"));
        }

        try {
            VideoFileInfo.save(file, metadata, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so state and LiveState.active change together; COUNTING_DOWN through PAUSED
     * count as active, READY and PREPARING do not.
     */
    private synchronized void setState(int s) {
        this.state = s;
        if (s == STATE_COUNTING_DOWN || s == STATE_STARTING || s == STATE_RECORDING || s == STATE_PAUSED) {
            LiveState.active = true;
        } else {
            LiveState.active = false;
        }
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized boolean isState(int stateToCheck) {
        return getState() == stateToCheck;
    }

    /**
     * 录屏开始事件
     */
    @Override
    public void onStarted() {
        // State is set first so listeners already see RECORDING; the shake sensor is registered
        // last and only acts while isRecording() is true.
        setState(STATE_RECORDING);
        synchronized (listeners) {
            for (RecordStateListener listener : listeners) {
                listener.onStart();
            }
        }
        if (overlayHandler != null && AppSettings.getInstance(appContext).isOverlayEnabled()) {
            overlayHandler.setRecordingAsync(true);
        }
        AppSettings.getInstance(appContext).setRecording(true);
        
        registerShakeSensor();
    }

    /**
     * 录屏结束事件（可能带有错误）
     */
    @Override
    public void onError(String path, long duration, Exception error) {
        // Cleanup runs before anything else so listeners see a READY manager with the original
        // show-touches value restored. A non-empty path means a file exists: it is registered,
        // gets metadata and is reported for playback checking even when error is set.
        resetRecordState();
        if (error != null) {
            RecordEvents.reportError(error);
        }
        if (!TextUtils.isEmpty(path)) {
            MediaFileUtils.registerVideoAsync(appContext, path, floatingButtonShown);
            saveMetadata(path);
            OnePlusDebug.reportPlayErrorAsync(path, "recordStop");
        }
        synchronized (listeners) {
            for (RecordStateListener listener : listeners) {
                listener.onStop(stopReason, path, duration, error);
            }
        }
    }

    /**
     * 暂停事件
     */
    @Override
    public void onPaused() {
        setState(STATE_PAUSED);
        synchronized (listeners) {
            for (RecordStateListener listener : listeners) {
                listener.onPause();
            }
        }
    }

    /**
     * 录屏恢复事件
     */
    @Override
    public void onResumed() {
        // Going back to RECORDING lets onProgress forward elapsed time again.
        setState(STATE_RECORDING);
        synchronized (listeners) {
            for (RecordStateListener listener : listeners) {
                listener.onResume();
            }
        }
    }

    /**
     * 录屏停止事件
     */
    @Override
    public void onStopped() {
        // Cleans up like onError but tells listeners onFinish, with no path, duration or reason.
        resetRecordState();
        synchronized (listeners) {
            for (RecordStateListener listener : listeners) {
                listener.onFinish();
            }
        }
    }

    /**
     * 录屏准备事件
     */
    public void onPreparing() {
        // Called by startRecord while permissions and storage are checked; PREPARING still counts
        // as inactive for LiveState.
        setState(STATE_PREPARING);
        synchronized (listeners) {
            for (RecordStateListener listener : listeners) {
                listener.onPreparing();
            }
        }
    }

    /**
     * 录屏开始结果事件
     * 
     * @param result
     *            结果码
     */
    public void onStartResult(int result) {
        // Any result other than RESULT_OK returns to READY and logs a cause before listeners hear
        // it; RESULT_SUCCESS_BUT_AUDIO_UNAVAILABLE (1) also takes this branch. Only RESULT_OK goes
        // on to configure and start, after listeners have been told.
        if (result != RESULT_OK) {
            setState(STATE_READY);
            if (result == RESULT_NO_PERMISSION) {
                RecordEvents.reportStartFail("NO_SCREEN_PERMISSION");
            } else if (result == RESULT_SUCCESS_BUT_AUDIO_UNAVAILABLE) {
                RecordEvents.reportStartFail("SUCCESS_BUT_AUDIO_UNAVAILABLE");
            } else {
                RecordEvents.reportStartFail("UNKNOWN");
            }
        }
        synchronized (listeners) {
            for (RecordStateListener listener : listeners) {
                listener.onResult(result);
            }
        }
        if (result == RESULT_OK) {
            // Configuration must come before startWithDelay so the recorder has its output path,
            // size and overlays when the start thread calls startRecord.
            configureAndLoadOverlays();
            startWithDelay();
        }
    }

    /**
     * 重置录屏状态
     */
    private void resetRecordState() {
        // Shared cleanup for onError, onStopped, releaseResources and a start thread that finds no
        // recorder; it restores show-touches, stops the watchdog and shake sensor and returns to
        // READY.
        elapsedMillis = 0;
        unregisterScreenReceivers();
        if (overlayHandler != null) {
            overlayHandler.setRecordingAsync(false);
        }
        AppSettings.getInstance(appContext).setRecording(false);
        // Restores the value saved on the start thread; if recording never reached that thread,
        // originalShowTouches keeps its previous value, false at first.
        SettingsStore.putInt(appContext, "show_touches", originalShowTouches ? 1 : 0);
        if (watchdog != null) {
            watchdog.requestStop();
        }
        unregisterShakeSensor();
        setState(STATE_READY);
    }

    /**
     * 添加录屏时间监听器
     */
    public void addElapsedListener(ElapsedListener listener) {
        elapsedListeners.add(listener);
    }

    /**
     * 移除录屏时间监听器
     */
    public void removeElapsedListener(ElapsedListener listener) {
        elapsedListeners.remove(listener);
    }

    /**
     * 获取已录制时间
     */
    public long getElapsedTime() {
        return elapsedMillis;
    }

    /**
     * 录屏进度更新事件
     */
    @Override
    public void onProgress(final long elapsed) {
        // Forwards time only while RECORDING and only when the whole-second count changes: 1999 to
        // 2000 ms notifies, 2000 to 2500 ms does not. The posted Runnable uses its own elapsed
        // argument, so updating the field afterwards does not change what it reports.
        if (isState(STATE_RECORDING) && (elapsedMillis / 1000 != elapsed / 1000)) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    notifyElapsed(elapsed);
                }
            });
            elapsedMillis = elapsed;
        }
    }

    /**
     * 通知录屏时间监听器
     */
    private void notifyElapsed(long elapsed) {
        for (ElapsedListener listener : elapsedListeners) {
            listener.onElapsed(elapsed);
        }
    }

    /**
     * 获取录屏管理器单例实例
     */
    public static RecordManager getInstance(Context context) {
        // Double-checked locking on the class; the context passed on the first call, or the first
        // call after a release, is the one kept.
        if (instance == null) {
            synchronized (RecordManager.class) {
                if (instance == null) {
                    instance = new RecordManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 设置请求存储权限时使用的来源标记
     */
    public void setSaveName(String storageTag) {
        this.permissionTag = storageTag;
    }

    /**
     * Outcomes of checkRecordingPreconditions; only SUPPORT lets a start continue, and each other
     * value chooses the message shown in onStoragePermissionResult. checkRecordingPreconditions
     * itself never returns NO_SDCARD.
     */
    enum StartCheckResult {
        /** 没有SD卡 */
        NO_SDCARD,
        /** 空间不足 */
        NO_SPACE,
        /** 电量低 */
        LOW_ELECTRICITY,
        /** 存储错误 */
        STORAGE_ERROR,
        /** 支持录屏 */
        SUPPORT
    }

    /**
     * Picks a new video path and needs 100 MB free in its directory. When space is short and
     * isStorageAvailable holds, it resets the save location to type 0, broadcasts that, and tries
     * one fresh path. Battery is checked last, and outputPath changes only on SUPPORT, so a failed
     * check leaves the previous path in place.
     */
    private StartCheckResult checkRecordingPreconditions() {
        String videoPath = MediaFileUtils.newVideoPath();

        if (TextUtils.isEmpty(videoPath)) {
            return StartCheckResult.STORAGE_ERROR;
        }

        if (!hasEnoughSpace(videoPath)) {
            if (!isStorageAvailable()) {
                return StartCheckResult.NO_SPACE;
            }
            notifySaveLocationChanged();
            RecordEvents.reportSaveLocationChanged("record");
            videoPath = MediaFileUtils.newVideoPath();

            if (TextUtils.isEmpty(videoPath)) {
                return StartCheckResult.STORAGE_ERROR;
            }

            if (!hasEnoughSpace(videoPath)) {
                return StartCheckResult.NO_SPACE;
            }
        }

        if (!hasEnoughBattery()) {
            return StartCheckResult.LOW_ELECTRICITY;
        }

        outputPath = videoPath;
        return StartCheckResult.SUPPORT;
    }

    /**
     * Storage type 1 is the only case where the fallback path is tried; for any other type lack of
     * space fails at once.
     */
    private boolean isStorageAvailable() {
        return StoragePaths.getStorageType() == 1;
    }

    /**
     * Sets the save-location setting to type 0 and announces the change through BroadcastHelper so
     * other components can pick up the new location.
     */
    private void notifySaveLocationChanged() {
        AppSettings.getInstance(appContext).setSaveLocationType(0);
        BroadcastHelper.getInstance(appContext).sendBroadcast(new Intent("com.briroro.recorder.action.SAVE_LOCATION_CHANGED"));
    }

    private void showNoSpaceDialog() {
        new NoSpaceDialog(appContext).show();
    }

    private void showLowPowerDialog() {
        new EmojiMessageDialog(appContext, R.string.fenix_low_power_record_prompt).show();
    }

    /**
     * Starts the on-screen countdown, then sets COUNTING_DOWN and tells listeners; the countdown's
     * finish callback continues through onCountdownFinished.
     */
    private void startCountdown(int delaySeconds) {
        countingDown = true;

        CountdownView countdownDialog = new CountdownView(appContext);
        countdownDialog.setListener(new CountdownView.CountdownListener() {
            @Override
            public void onCountdownFinished() {
                RecordManager.this.onCountdownFinished();
            }
        });
        countdownDialog.start(delaySeconds);
        setState(STATE_COUNTING_DOWN);
        synchronized (listeners) {
            for (RecordStateListener listener : listeners) {
                listener.onCountdownStart();
            }
        }
    }

    private void onCountdownFinished() {
        countingDown = false;

        // After a countdown the start thread waits 100 ms; a start without a countdown waits 350
        // ms (see startWithDelay).
        startRecordAfterDelay(100);
    }

    private void notifyRecordingBegin() {
        synchronized (listeners) {
            for (RecordStateListener listener : listeners) {
                listener.onRecordingBegin();
            }
        }
    }

    /**
     * Sets STARTING, tells listeners and registers the screen and phone receivers on the caller's
     * thread, then does the slow part on a new thread: wait delayMillis, switch the show-touches
     * setting, start a watchdog and start RecorderCore with a refreshed projection. If the manager
     * was released meanwhile, recorder is null and the state is reset instead.
     */
    private void startRecordAfterDelay(final int delayMillis) {
        Logger.info(TAG, "startRecordImpl......");

        setState(STATE_STARTING);
        notifyRecordingBegin();
        registerScreenReceivers();

        new Thread("Record Service") {

            @Override
            public void run() {
                try {
                    // An interrupt only ends the wait early; the start goes on.
                    sleep(delayMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Captured before being overwritten so resetRecordState and discardRecord can
                // write it back.
                originalShowTouches = SettingsStore.getInt(appContext, "show_touches", 0) != 0;
                SettingsStore.putInt(appContext, "show_touches", showTouches ? 1 : 0);
                if (recordMode == 1) {
                    if (ActivityFinisher.isMeizu() || ActivityFinisher.isHuawei() || ActivityFinisher.isOppo()) {
                        TransparentActivity.start(appContext, null, 800);
                    }
                }

                // The watchdog starts before the recorder; its first space check on outputPath
                // comes after a 5 second sleep.
                Watchdog wd = new Watchdog();
                wd.start();
                watchdog = wd;
                // Holding the manager lock keeps releaseResources from nulling recorder between
                // the null check and startRecord.
                synchronized (RecordManager.this) {
                    if (recorder != null) {
                        recorder.startRecord(ScreenRecordPermissionManager.refreshProjection(appContext).projection, AudioRecordStarter.getRecorder());
                        // If the screen is already off when recording starts, no SCREEN_OFF
                        // broadcast will come, so the screen-off rule is applied at once.
                        if (!ActivityFinisher.isScreenOn(appContext)) {
                            onScreenOff();
                        }
                    } else {
                        resetRecordState();
                    }
                }
            }
        }.start();
    }

    /**
     * Overlays are frame listeners on the recorder; this and clearOverlays do nothing before
     * initRecorder or after a release.
     */
    public synchronized void addOverlay(TimelineEffect overlay) {
        if (recorder != null) {
            recorder.addFrameListener(overlay);
        }
    }

    public synchronized void clearOverlays() {
        if (recorder != null) {
            recorder.clearFrameListeners();
        }
    }

    /**
     * Rebuilds all frame overlays: each saved watermark item becomes an OverlayItem whose bitmap
     * provider either decodes an image file or draws a text item, placed by its portrait or
     * landscape centre; then the built-in watermark is added if enabled.
     */
    private void loadOverlays() {
        clearOverlays();

        WatermarkPreferences overlayDatabaseHandler = WatermarkPreferences.getInstance(appContext);
        List<BaseItemInfo> overlays = overlayDatabaseHandler.getRightWatermarkItems();
        int size = overlays.size();
        if (size > 0) {
            for (final BaseItemInfo overlay : overlays) {
                OverlayItem item;
                // Every item that is not a DeleteConfirmEvent must be a TextItemInfo for the cast
                // below.
                if (overlay instanceof DeleteConfirmEvent) {
                    item = new OverlayItem<>();
                    item.bitmapProvider = new OverlayBitmapProvider() {
                        @Override
                        public Bitmap render(OverlayFrame frame) {
                            // Decodes the image from its stored path each time render is called.
                            return BitmapFactory.decodeFile(((DeleteConfirmEvent) overlay).path);
                        }
                    };
                } else {
                    item = new OverlayItem<>();
                    final TextItemInfo viewOverlay = (TextItemInfo) overlay;
                    item.bitmapProvider = new OverlayBitmapProvider() {
                        @Override
                        public Bitmap render(final OverlayFrame frame) {
                            // A new TextRenderer for the text item draws into an ARGB_8888 bitmap
                            // of exactly its measured size.
                            TextRenderer overlayView = new TextRenderer(appContext, viewOverlay);
                            int width = overlayView.getWidth();
                            int height = overlayView.getHeight();

                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                            overlayView.draw(new Canvas(bitmap));
                            return bitmap;
                        }
                    };
                }
                item.visible = true;
                // Portrait uses the stored size ratios unchanged.
                if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    item.x = overlay.portraitCenterX;
                    item.y = overlay.portraitCenterY;
                    item.width = overlay.widthRatio;
                    item.height = overlay.heightRatio;
                } else {
                    item.x = overlay.landscapeCenterX;
                    item.y = overlay.landscapeCenterY;
                    int heightSize = ActivityFinisher.getScreenHeight(appContext);
                    int widthSize = ActivityFinisher.getScreenWidth(appContext);
                    // In landscape the ratios are rescaled between the short and long screen
                    // sides. Example on a 1080x2340 screen: widthRatio 0.2 gives 0.2*1080/2340 ≈
                    // 0.092, and heightRatio 0.1 gives 0.1*2340/1080 ≈ 0.217.
                    int w = Math.min(heightSize, widthSize);
                    int h = Math.max(heightSize, widthSize);
                    item.width = overlay.widthRatio * w / (float) h;
                    item.height = overlay.heightRatio * h / (float) w;
                }
                addOverlay(item);
            }
        }

        if (AppSettings.getInstance(appContext).isWatermarkEnabled()) {
            Size videoSize;
            // The built-in watermark needs the recorder's video size; if the recorder was released
            // meanwhile, the method returns with floatingButtonShown false.
            synchronized (RecordManager.this) {
                if (recorder == null) {
                    floatingButtonShown = false;
                    return;
                }
                videoSize = recorder.getVideoSize();
            }
            int videoHeight = videoSize.getHeight();
            // Passes the width-to-height ratio, e.g. 720x1280 gives 0.5625.
            addOverlay(new WatermarkBitmap(videoSize.getWidth() * 1f / videoHeight));
            floatingButtonShown = true;
        } else {
            floatingButtonShown = false;
        }
    }

    /**
     * Mode 0 always supports pause and resume; other modes need Android 7.0 (API 24) or later.
     */
    public boolean supportsPauseResume() {
        return recordMode == 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Entry point for a start: ensures a recorder exists, ignores the call while it is running or
     * when the state is past PREPARING, moves to PREPARING and begins the permission chain, which
     * goes on asynchronously after this lock is released.
     */
    public synchronized void startRecord() {
        Logger.info(TAG, "startRecord, thread = " + Thread.currentThread());
        initRecorder();
        if (recorder.isRunning()) {
            return;
        }

        if (isState(STATE_READY) || isState(STATE_PREPARING)) {
            onPreparing();
        } else {
            Logger.info(TAG, "startRecord state error, need state = 1, error state = " + this.state);
            return;
        }

        startRecordWithPermission();
    }

    /**
     * Storage permission comes first; the audio and screen-capture steps run only if the storage
     * callback finds all preconditions met.
     */
    private void startRecordWithPermission() {
        requestStoragePermissionAndRun(new Runnable() {
            @Override
            public void run() {
                requestAudioPermissionAndRecord();
            }
        });
    }

    private void requestStoragePermissionAndRun(final Runnable runnable) {
        Logger.info(TAG, "requestStoragePermissionAndRun");
        PermissionHelper.requestPermissions(appContext, new PermissionHelper.PermissionCallback() {
            @Override
            public void onComplete(boolean granted) {
                onStoragePermissionResult(runnable, granted);
            }
        }, permissionTag, PermissionType.PermissionGroups.storage);
    }

    /**
     * When granted, the checks run and the start continues only on SUPPORT; any other result shows
     * a toast or dialog, returns to READY and logs the enum name, e.g. "NO_SPACE". When denied, it
     * returns to READY and logs "NO_STORAGE_PERMISSION".
     */
    private void onStoragePermissionResult(Runnable runnable, boolean isGranted) {
        if (isGranted) {
            StartCheckResult code = checkRecordingPreconditions();
            if (code == StartCheckResult.SUPPORT) {
                if (runnable != null) {
                    runnable.run();
                }
            } else {
                switch (code) {
                case NO_SDCARD:
                case STORAGE_ERROR:
                    ToastUtils.showLongToast(appContext, R.string.fenix_floatbutton_record_file_null);
                    break;
                case NO_SPACE:
                    showNoSpaceDialog();
                    break;
                case LOW_ELECTRICITY:
                    showLowPowerDialog();
                    break;
                default:
                    break;
                }
                setState(STATE_READY);
                RecordEvents.reportStartFail(code.toString());
            }
        } else {
            setState(STATE_READY);
            RecordEvents.reportStartFail("NO_STORAGE_PERMISSION");
        }
    }

    /**
     * Creates the recorder once and wires this manager as its state and progress listener; after
     * releaseResources clears it, the next start builds a new one.
     */
    private void initRecorder() {
        if (recorder == null) {
            recorder = new RecorderCore(appContext);
            recorder.setStateListener((RecorderCore.RecorderCallback) this);
            recorder.setProgressListener((RecorderCore.RecorderTimeListener) this);
        }
    }

    private void configureAndLoadOverlays() {
        configureRecorder();
        loadOverlays();
    }

    public synchronized void stopRecord() {
        Logger.info(TAG, "stopRecord");
        stopRecordWithReason(STOP_REASON_NORMAL);
    }

    /**
     * The reason is stored even when nothing is running; only a running recorder is stopped.
     */
    private synchronized void stopRecordWithReason(int reason) {
        Logger.info(TAG, "stopRecord reason:" + reason);
        stopReason = reason;
        if (recorder != null && recorder.isRunning()) {
            Logger.info(TAG, "stopRecord in");
            recorder.stop();
            Logger.info(TAG, "stopRecord out");
        }
    }

    public synchronized void pauseRecord() {
        if (recorder != null && !recorder.isRecording()) {
            recorder.pause();
        }
    }

    public synchronized void resumeRecord() {
        if (recorder != null && recorder.isRecording()) {
            recorder.resume();
        }
    }

    /**
     * Restores show-touches, stops the watchdog and shake sensor, and discards a running
     * recording; it returns true in every case and leaves the state field to the recorder's
     * callbacks.
     */
    public synchronized boolean discardRecord() {
        SettingsStore.putInt(appContext, "show_touches", originalShowTouches ? 1 : 0);
        if (watchdog != null) {
            watchdog.requestStop();
        }
        unregisterShakeSensor();
        if (recorder != null && recorder.isRunning()) {
            recorder.discard();
        }
        return true;
    }

    public synchronized boolean isRecording() {
        return recorder != null && recorder.isRunning();
    }

    /**
     * 正在录制时返回录制文件的路径，否则返回 null。
     */
    public synchronized String getOutputPath() {
        if (!isRecording()) {
            return null;
        }
        return outputPath;
    }

    /**
     * Copies every recording option from AppSettings into the recorder before each start, and
     * refreshes showTouches and recordMode, which the start thread and supportsPauseResume read
     * later. It runs after checkRecordingPreconditions, so outputPath is already the new file.
     */
    private synchronized void configureRecorder() {
        if (recorder == null) {
            return;
        }
        Pair<Integer, Integer> resolution = AppSettings.getInstance(appContext).getResolution();
        boolean isAudioOn;
        isAudioOn = AppSettings.getInstance(appContext).isAudioEnabled();
        int bitrate = AppSettings.getInstance(appContext).getBitrate(); // 比特率
        int fps = AppSettings.getInstance(appContext).getFrameRate();

        recorder.setOutputPath(outputPath);
        recorder.setBitrate(bitrate);
        recorder.setVideoSize(resolution.first, resolution.second);
        recorder.setFrameRate(fps);
        recorder.setMuted(isAudioOn);
        recorder.setMaxFileSize((int) AppSettings.getInstance(appContext).getMaxFileSize());
        recorder.setMaxFileSizeLimit(AppSettings.getInstance(appContext).getMaxFileSizeLimit());

        recorder.setStable(false);
        showTouches = AppSettings.getInstance(appContext).isShowTouches();
        recordMode = AppSettings.getInstance(appContext).getRecordMode();
        recorder.setRecordLevel(recordMode);
        // Clears the single frame listener and installs formatListener so the new file's format is
        // captured; overlays are added separately by loadOverlays.
        recorder.setFrameListener(null);
        recorder.setFormatListener(formatListener);

        int videoOrientation = AppSettings.getInstance(appContext).getPauseLevel();
        recorder.setPauseLevel(videoOrientation);
        // Set from the current configuration orientation here, and updated later by
        // onRotationChanged when the display rotates.
        int encoderLevel =
                appContext.getResources().getConfiguration().orientation;
        recorder.setEncoderLevel(encoderLevel);
        
        Logger.info(TAG, "configMediaRecorder w:" + resolution.first + " h:" + resolution.second + " br:" + bitrate + " vo:" + videoOrientation + " fr:" + fps
                + " audioON:" + isAudioOn);
    }

    /**
     * With audio enabled, AudioRecordStarter runs first: onStarted, or any failure type other than
     * 0, continues to screen capture (types 1 and 2 after a toast); type 0 shows a dialog whose
     * positive button continues; onGranted ends the start as audio unavailable. Without audio it
     * goes straight to screen capture.
     */
    private void requestAudioPermissionAndRecord() {
        RecordStarter.start(2);
        boolean requestAudioPermission = AppSettings.getInstance(appContext).isAudioEnabled();
        if (requestAudioPermission) {
            AudioRecordStarter.start(appContext, new AudioRecordStarter.Callback() {
                @Override
                public void onStarted() {
                    requestScreenCapture();
                }

                private void openSettings(View v) {
                    requestScreenCapture();
                }

                @Override
                public void onFailed(int failType) {
                    if (failType == 0) {
                        showPermissionDialog(appContext, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openSettings(v);
                            }
                        });
                    } else {
                        if (failType == 2) {
                            String appName = appContext.getString(com.tencent.bugly.crashreport.R.string.app_name);
                            ToastUtils.showLongToast(appContext.getString(R.string.fenix_cannot_goto_audio_perm_activity, appName));
                        } else if (failType == 1) {
                            ToastUtils.showLongToast(R.string.fenix_access_record_audio_permission_fail_toast);
                        }
                        requestScreenCapture();
                    }
                }

                @Override
                public void onGranted() {
                    onStartResult(RESULT_SUCCESS_BUT_AUDIO_UNAVAILABLE);
                }
            }, "record_audio");

        } else {
            requestScreenCapture();
        }
    }

    /**
     * Shows the audio-unavailable dialog through DialogActivity; cancelling it ends the start with
     * RESULT_SUCCESS_BUT_AUDIO_UNAVAILABLE.
     */
    private void showPermissionDialog(Context context, final View.OnClickListener listener) {
        DialogActivity.start(context, DialogBuilders.buildAudioUnavailableDialog(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleDialogButton(listener, dialog, which);
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDialogCancelled(dialog);
            }
        }), true, true, null);
    }

    /**
     * Positive runs the listener before dismissing; negative cancels the dialog, so its cancel
     * listener decides the outcome.
     */
    private static void handleDialogButton(View.OnClickListener listener, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onClick(null);
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
        }
    }

    private void onDialogCancelled(DialogInterface dialog1) {
        onStartResult(RESULT_SUCCESS_BUT_AUDIO_UNAVAILABLE);
    }

    private void requestScreenCapture() {
        ScreenRecordPermissionManager.request(appContext, new ScreenRecordPermissionManager.ResultCallback() {
            @Override
            public void onResult(ScreenRecordPermissionManager.ProjectionHolder msg) {
                onCaptureResult(msg);
            }
        });
    }

    /**
     * A null projection means screen capture was refused; the audio recording started earlier is
     * stopped and the start ends with RESULT_NO_PERMISSION.
     */
    private void onCaptureResult(ScreenRecordPermissionManager.ProjectionHolder msg) {
        boolean success = (msg.projection != null);
        if (!success) {
            AudioRecordStarter.stopRecording();
        }
        onStartResult(success ? RESULT_OK : RESULT_NO_PERMISSION);
    }

    /**
     * 是否正在倒计时
     * 
     * @return 如果正在倒计时，返回true，否则返回false
     */
    public boolean isCountingDown() {
        return countingDown;
    }

    /**
     * A positive delay from settings shows a countdown of that many seconds, e.g. 3; zero or less
     * starts after 350 ms.
     */
    private void startWithDelay() {
        int delaySeconds = AppSettings.getInstance(appContext).getStartDelay();
        if (delaySeconds > 0) {
            startCountdown(delaySeconds);
        } else {
            startRecordAfterDelay(350);
        }
    }

    /**
     * Runs when the last state listener is removed. Under the manager lock it detaches this
     * manager as state listener, stops, releases and drops the recorder; then it unregisters
     * receivers, stops the projection, closes dialog activities, resets state and clears the
     * singleton.
     */
    private void releaseResources() {
        Logger.info(TAG, "release ...");
        synchronized (RecordManager.this) {
            if (recorder != null) {
                recorder.setStateListener(null);
                stopRecordWithReason(STOP_REASON_NORMAL);
                recorder.release();
                recorder = null;
            }
        }
        unregisterBatteryReceiver();
        unregisterScreenReceivers();
        ScreenRecordPermissionManager.stopProjection();
        QuitBroadcastActivity.broadcastQuitInclude(appContext, "dialog_act");
        resetRecordState();
        // The next getInstance call builds a new manager, with a new battery registration.
        instance = null;
        AppSettings.getInstance(appContext).setRecording(false);
    }

    /**
     * 配置变化时检查屏幕旋转方向，方向改变则通知监听器并更新录制器。
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // The default display is fetched once and kept; without a WindowManager the rotation is -1
        // and onRotationChanged ignores it.
        if (display == null) {
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                display = windowManager.getDefaultDisplay();
            }
        }
        int rotation = display != null ? display.getRotation() : -1;
        onRotationChanged(rotation, newConfig.orientation);
    }

    /**
     * Acts only on a real rotation change: listeners get the new rotation and the recorder's
     * encoder level is set from the configuration orientation. Example: rotation 0 to 1 notifies;
     * 1 to 1, or -1, does nothing.
     */
    private void onRotationChanged(int rotation, int orientation) {
        if (rotation != this.rotation && rotation != -1) {
            synchronized (listeners) {
                for (RecordStateListener listener : listeners) {
                    listener.onRotate(rotation);
                }
            }
            this.rotation = rotation;
            synchronized (RecordManager.this) {
                if (recorder != null) {
                    recorder.setEncoderLevel(orientation);
                }
            }
        }
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
     * right away.
     */
    private void registerBatteryReceiver() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        appContext.getApplicationContext().registerReceiver(batteryChangeReceiver, batteryFilter);
    }

    /**
     * An unknown level (-1) counts as enough; otherwise more than 1 percent is needed, so 1% or 0%
     * is low.
     */
    private boolean hasEnoughBattery() {
        return batteryPercent == BATTERY_INVALID || batteryPercent > 1;
    }

    /**
     * Converts level over scale to a percent, e.g. level 45 of scale 50 gives 90; invalid extras
     * (-1) keep the previous percent. While the level is low, every battery broadcast asks for a
     * stop with STOP_REASON_LOW_BATTERY, which stops nothing when no recording is running.
     */
    private void onBatteryChanged(int level, int max) {
        // Make sure some values are sane
        if (level >= 0 && max > 0) {
            batteryPercent = (level * 100) / max;
        }

        if (!hasEnoughBattery()) {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    onBatteryLow();
                }
            });
        }
    }

    private void onBatteryLow() {
        stopRecordWithReason(STOP_REASON_LOW_BATTERY);
    }

    private void unregisterBatteryReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // swallowed so cleanup continues.
        try {
            appContext.getApplicationContext().unregisterReceiver(batteryChangeReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Builds the screen and phone receiver once and reuses it for every recording.
     */
    private void initPhoneStateReceiver() {
        if (phoneStateReceiver == null) {
            phoneStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    String action = intent.getAction();
                    if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                        onScreenOff();
                    } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                        onScreenOn();
                    } else if (TextUtils.equals(action, TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                        onPhoneStateChanged(context, state);
                    }
                }
            };
        }
    }

    /**
     * Registered on each start and unregistered by resetRecordState; phone state broadcasts arrive
     * only if the app holds READ_PHONE_STATE.
     */
    private void registerScreenReceivers() {
        initPhoneStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        appContext.getApplicationContext().registerReceiver(phoneStateReceiver, filter);
    }

    private BroadcastReceiver batteryChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int max = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                onBatteryChanged(level, max);
            }
        }
    };

    private BroadcastReceiver phoneStateReceiver;

    private void unregisterScreenReceivers() {
        if (phoneStateReceiver != null) {
            try {
                appContext.getApplicationContext().unregisterReceiver(phoneStateReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Moves handling onto the main thread through MainThread.run; it is called both from the
     * receiver and from the start thread.
     */
    private void onScreenOff() {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                handleScreenOff();
            }
        });
    }

    /**
     * paused keeps recorder.isRecording() at screen-off. When it is false, the recording is paused
     * if auto-pause is on and supported, or stopped with STOP_REASON_SCREEN_OFF if auto-pause is
     * off; with auto-pause on but unsupported it keeps going.
     */
    private void handleScreenOff() {
        synchronized (RecordManager.this) {
            if (recorder != null) {
                paused = recorder.isRecording();
                if (!paused) {
                    if (AppSettings.getInstance(appContext).isAutoPauseEnabled()) {
                        if (supportsPauseResume()) {
                            pauseRecord();
                        }
                    } else {
                        stopRecordWithReason(STOP_REASON_SCREEN_OFF);
                    }
                }
            }
        }
    }

    private void onScreenOn() {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                handleScreenOn();
            }
        });
    }

    private void handleScreenOn() {
        // Resumes only when paused was false at screen-off, the case in which handleScreenOff may
        // have paused.
        if (!paused) {
            resumeRecord();
        }
    }

    /**
     * Ignored unless pause-on-call is enabled and pause is supported. Ringing sets incomingCall
     * and pauses on the main thread; going idle after a ring starts RecordStarter with an
     * open_menu extra rather than resuming directly. Off-hook changes nothing.
     */
    private void onPhoneStateChanged(Context context, String state) {
        Context appContext = context.getApplicationContext();
        boolean autoPauseOnPhoneCall = AppSettings.getInstance(appContext).isPauseOnCallEnabled();
        if (!autoPauseOnPhoneCall || !supportsPauseResume()) {
            return;
        }
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            incomingCall = true;
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    pauseRecord();
                }
            });
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            if (incomingCall) {
                incomingCall = false;
                Bundle bundle = new Bundle();
                bundle.putBoolean("open_menu", true);
                RecordStarter.start(appContext, 2, bundle);
            }
        }
    }

    /**
     * Needs at least 100 MB (104,857,600 bytes) free in the file's parent directory; a path
     * without a parent fails.
     */
    private boolean hasEnoughSpace(String path) {
        File videoFile = new File(path);
        String dir = videoFile.getParent();
        if (dir == null) {
            return false;
        }
        return StorageSpace.getFreeSpace(new File(dir)) >= 100 * 1024 * 1024;
    }

    /**
     * Result codes passed to onStartResult and to listeners' onResult: 0 continues the start, 1
     * means audio unavailable, 2 means no screen permission.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_NO_PERMISSION = 2;
    private static final int RESULT_SUCCESS_BUT_AUDIO_UNAVAILABLE = 1;

    public interface RecordStateListener {
        void onStart();

        void onResult(int result);

        /**
         * stopReason is one of the STOP_REASON values; path may be empty when no file was written.
         */
        void onStop(int stopReason, String path, long duration, Exception error);

        void onResume();

        void onPause();

        void onFinish();

        void onRotate(int rotation);

        void onPreparing();

        void onCountdownStart();

        void onRecordingBegin();
    }

    public interface ElapsedListener {
        void onElapsed(long elapsedMillis);
    }

    /**
     * Wakes every 5 seconds; when free space in outputPath's directory falls under 100 MB it ends
     * its own loop and stops the recording with STOP_REASON_NO_SPACE. stopped is volatile, so
     * requestStop from another thread ends the loop after the current sleep.
     */
    class Watchdog extends Thread {
        private volatile boolean stopped;

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (!stopped) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                if (!hasEnoughSpace(outputPath)) {
                    stopped = true;
                    stopRecordWithReason(STOP_REASON_NO_SPACE);
                }
            }
        }

        public void requestStop() {
            stopped = true;
        }
    }
    
    class OverlayHandler extends FloatingWindow {
        @Override
        protected String getPageName() {
            return getClass().getName();
        }

        void setRecordingAsync(final boolean recording) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    applyRecording(recording);
                }
            });
        }

        private void applyRecording(boolean recording) {
            if (recording) {
                showNoSpaceDialog();
            } else {
                notifyRecordingBegin();
            }
        }

        protected OverlayHandler() {
            super(null);
        }
    }

    /**
     * Registered when recording starts if shake-to-stop is on, under the tag that
     * unregisterShakeSensor later uses.
     */
    private void registerShakeSensor() {
        if (AppSettings.getInstance(appContext).isShakeEnabled()) {
            ShakeDetector.startListening(new ShakeDetector.ShakeListener() {
                @Override
                public boolean isActive() {
                    return RecordManager.this.isRecording();
                }

                @Override
                public void onShake() {
                    // Because elapsedMillis only updates on whole seconds, a shake before one full
                    // second stops with SHAKE_SHORT, turns shake-to-stop off, broadcasts that and
                    // shows a dialog; later shakes stop with SHAKE and are tracked as a shake
                    // stop.
                    boolean drop = elapsedMillis < 1000;
                    stopRecordWithReason(drop ? STOP_REASON_SHAKE_SHORT : STOP_REASON_SHAKE);
                    ScreenUtils.performLongPressFeedback(FenixRecorderApplication.getAppContext());
                    if (drop) {
                        AppSettings.getInstance(appContext).setShakeEnabled(false);
                        BroadcastHelper.getInstance(FenixRecorderApplication.getAppContext()).sendBroadcast(new Intent("com.briroro.recorder.action.SHAKE_STOP_REC"));
                        new ShakeCloseDialog(appContext).show();
                    } else {
                        EventTracker.reportStopRecord("shake_record");
                    }
                }

                @Override
                public String getTag() {
                    return "sensor_key_recording";
                }
            });
        }
    }

    private void unregisterShakeSensor() {
        ShakeDetector.stopListening("sensor_key_recording");
    }
}
