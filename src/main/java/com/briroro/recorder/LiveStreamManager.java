/*
 * Drives one live session through LiveState: startLive from STOPPED moves to PREPARED and starts
 * audio, then asks for screen capture; a grant moves to FETCHING and calls the subclass's
 * startFetching, whose onFetchSuccess moves to LIVING and starts a new LivePublisher. As that
 * publisher's listener, the manager turns its callbacks into state changes, analytics reports and
 * LiveListener notifications, mostly posted to the main thread. Pause and resume accumulate paused
 * time so that finishLive can compute the live duration without pauses. stopLive acts according to
 * the current state, and finishing a live shows the floating window, releases the platform and
 * broadcasts the stop.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 仅处理推流逻辑，其他的逻辑在子类中
 */
public abstract class LiveStreamManager implements LivePublisher.PublishListener {
    //程序进行到那一步
    protected LiveState liveState = LiveState.STOPPED;
    /**
     * Elapsed-realtime stamps: start of publishing, start of the current pause (0 when not
     * paused), and the total paused time so far.
     */
    private long startTime = 0L;
    private long pauseStartTime = 0L;
    private long pausedDuration = 0L;

    protected LivePublisher publisher;

    /**
     * Live time without pauses, computed by updateDuration when the live finishes.
     */
    protected long liveDuration = 0L;

    private boolean paused = false;
    protected boolean started = false;
    protected List<LiveListener> liveListeners = new ArrayList<>();
    /**
     * A set, so adding a listener twice keeps one entry; notification order is not fixed.
     */
    protected Set<HealthStatusListener> healthListeners = new HashSet<>();

    private PermissionListener stateListener;


    public enum LiveState {
        PREPARED,
        FETCHING,
        LIVING,
        PAUSED,
        STOPPED
    }

    public final void startLive(Activity activity) {
        Logger.info("lsm", "startLive:" + liveState);
        // Any call outside STOPPED is ignored, so a session cannot be started twice.
        if (liveState != LiveState.STOPPED) {
            return;
        }
        setLiveState(LiveState.PREPARED);
        // 请求录音权限
        requestPermissions(activity);
    }

    private void requestPermissions(Activity activity) {
        resetBeforeStart();
        Context appContext = activity.getApplicationContext();
        // Both the started and the failed callbacks continue to the screen capture request; only
        // the toast shown on failure differs.
        AudioRecordStarter.startWithSources(LivePermissions.AUDIO_PERMISSIONS, activity, new AudioRecordStarter.Callback() {
            @Override
            public void onStarted() {
                LiveStreamManager.this.fetchLiveInfo(appContext);
            }

            @Override
            public void onFailed(int i) {
                // Each of the two handled failure codes shows its own toast; other codes show
                // none.
                if (i == 2) {
                    String appName = appContext.getString(R.string.app_name);
                    ToastUtils.showLongToast(appContext.getString(
                            com.fenix.videoeditor.screenrecorder.R.string.fenix_cannot_goto_audio_perm_activity, appName));
                } else if (i == 1) {
                    ToastUtils.showLongToast(
                            com.fenix.videoeditor.screenrecorder.R.string.fenix_access_record_audio_permission_fail_toast);
                }
                LiveStreamManager.this.fetchLiveInfo(appContext);
            }

            @Override
            public void onGranted() {
                LiveStreamManager.this.onPermissionDenied();
            }
        }, "live_audio");
    }

    private void fetchLiveInfo(Context context) {
        ScreenRecordPermissionManager.request(context, new ScreenRecordPermissionManager.ResultCallback() {
            @Override
            public void onResult(final ScreenRecordPermissionManager.ProjectionHolder holder) {
                // A null projection means screen capture was refused, so audio recording is
                // stopped and the session is ended.
                boolean granted = holder.projection != null;
                if (!granted) {
                    AudioRecordStarter.stopRecording();
                    onPermissionDenied();
                } else {
                    onPermissionGranted();
                }
            }
        });
    }


    public interface PermissionListener {
        void onGranted();

        void onDenied();
    }


    public void setPermissionListener(PermissionListener stateListener) {
        this.stateListener = stateListener;
    }

    private void resetBeforeStart() {
        hideOverlay();
    }

    public void onPermissionDenied() {
        Logger.info("lsm", "onLackPermission");
        // May be called from any thread; the listener call and stopLive run on the main thread.
        ThreadUtils.runOnMainThread(this::notifyPermissionDenied);
    }

    private void notifyPermissionDenied() {
        if (stateListener != null) {
            stateListener.onDenied();
        }
        stopLive();
    }

    public void onPermissionGranted() {
        // The overlay and listener are updated before the state check, so a stopLive that ran
        // meanwhile still ends the session here.
        showOverlay();
        if (stateListener != null) {
            stateListener.onGranted();
        }
        if (liveState != LiveState.PREPARED) {
            stopLive();
            return;
        }
        setLiveState(LiveState.FETCHING);
        startFetching();
    }

    protected abstract void startFetching();

    private void hideOverlay() {
        FloatWindowController.hide(110);
    }

    private void showOverlay() {
        FloatWindowController.show(FenixRecorderApplication.getAppContext(), 110, null);
    }

    protected void onFetchSuccess(String streamUrl) {
        Logger.info("lsm", "startFetchLiveInfo onSuccess");
        prepareToStreaming(streamUrl);
    }

    protected void onFetchFailed() {
        Logger.info("lsm", "startFetchLiveInfo onFail");
        stopLive();
    }

    protected void prepareToStreaming(String streamUrl) {
        Logger.info("lsm", "prepareToStreaming:" + liveState);
        // If stopLive ran during the fetch, the state is no longer FETCHING and the fetched URL is
        // discarded.
        if (liveState != LiveState.FETCHING) {
            stopLive();
            return;
        }
        LiveAnalytics.reportStateBeforePublishingFail(getLiveTag());
        ThreadUtils.runOnMainThread(() -> startPublishFromUrl(streamUrl));
    }

    /**
     * @param streamUrl Rtmp推流路径
     */
    protected void startPublishFromUrl(String streamUrl) {
        startPublishing(PublishTarget.parse(streamUrl));
        sendStartBroadcast();
    }

    /**
     * @param target 解析获得的Rtmp推流路径
     */
    protected void startPublishing(PublishTarget target) {
        Logger.info("lsm", "publishingStream");
        // The state becomes LIVING and the time stamps are reset before the publisher exists; mute
        // and config are set before startPublish because the publisher reads config while
        // streaming.
        setLiveState(LiveState.LIVING);
        startTime = SystemClock.elapsedRealtime();
        pausedDuration = 0L;
        pauseStartTime = 0L;
        publisher = new LivePublisher();
        EncodeConfig encodeConfig = createConfig();
        boolean audioAllowed = isRecordingAudio();
        publisher.setMute(!audioAllowed);
        publisher.setConfig(encodeConfig);
        publisher.setListener(this);
        publisher.startPublish(target);
    }

    /**
     * Final, so subclasses call it but cannot change how listeners and the floating window are
     * told that the stream began.
     */
    protected final void onStreamStarted() {
        started = true;
        for (LiveListener liveListener : liveListeners) {
            liveListener.onStreamStarted();
        }
        Context context = FenixRecorderApplication.getAppContext();
        FloatWindowController.setMode(2);
        FloatWindowController.show(context, 16, null);
    }


    @Override
    public void onHealthStatus(HealthStatus status, String bps) {
        for (HealthStatusListener healthStatusListener : healthListeners) {
            healthStatusListener.onLiveHealthStatus(status, bps);
        }
    }

    protected abstract boolean isRecordingAudio();

    /**
     * 直播结束后需要释放所有资源
     */
    protected void finishLive() {
        // Duration comes first, while a pause that is still open can be closed against the current
        // time.
        updateDuration();
        releaseLiveComponents();
        clearLiveSession();
        sendStopBroadcast();
    }

    /**
     * Example: started at 1000, now 61000, with 10000 ms paused in total, gives 50000. A pause
     * still open is counted up to now.
     */
    private void updateDuration() {
        long t = SystemClock.elapsedRealtime();
        if (pauseStartTime > 0) {
            long pausedDuration = Math.max(t - pauseStartTime, 0L);
            this.pausedDuration += pausedDuration;
            pauseStartTime = 0L;
        }
        long d = t - startTime - this.pausedDuration;
        liveDuration = Math.max(d, 0);
    }

    @Override
    public void onPublishStopped(LivePublisher publisher, int errorType, long duration) {
        Logger.info("lsm", "onPublishStop");
        // Every stop report, whatever its error type, moves to STOPPED and finishes the live on
        // the main thread.
        ThreadUtils.runOnMainThread(this::finishStop);
    }

    private void finishStop() {
        setLiveState(LiveState.STOPPED);
        finishLive();
    }

    @Override
    public void onEncodeError(LivePublisher publisher, boolean connectFailed, String errorMsg, Exception e) {
        Logger.info("lsm", "onPublishEncodeError:" + connectFailed);
        String liveTag = getLiveTag();
        // Analytics are sent only when both the message and the tag are non-empty; LivePublisher
        // passes a null message for encode errors.
        if (!TextUtils.isEmpty(errorMsg) && !TextUtils.isEmpty(liveTag)) {
            LiveAnalytics.reportLiveStatusError(liveTag, errorMsg);
        }
        ThreadUtils.runOnMainThread(() -> handleEncodeError(e));
    }

    protected String getLiveTag() {
        return "unknown";
    }

    private void handleEncodeError(Exception e) {
        for (LiveListener liveListener : liveListeners) {
            liveListener.onEncodeFailed(e);
        }
        // The listener is detached before stop so the stopping publisher's callbacks no longer
        // reach this manager; a null publisher means the session was already torn down, so only
        // the listeners are told.
        LivePublisher publisher = this.publisher;
        if (publisher == null) {
            return;
        }
        publisher.setListener(null);
        publisher.stop();
        this.publisher = null;
        setLiveState(LiveState.STOPPED);
        ToastUtils.showLongToast(com.fenix.videoeditor.screenrecorder.R.string.fenix_live_stream_encode_error);
        finishLive();
    }

    @Override
    public void onPublishCancelled() {
        reportPublishCancel();
    }

    @Override
    public void onConnectError(LivePublisher publisher, boolean connectFailed, String errorMsg, Exception e) {
        String liveTag = getLiveTag();
        if (!TextUtils.isEmpty(errorMsg) && !TextUtils.isEmpty(liveTag)) {
            LiveAnalytics.reportLiveStatusError(liveTag, errorMsg);
        }
        ThreadUtils.runOnMainThread(() -> handleConnectError(errorMsg));
    }

    /**
     * Same teardown as for encode errors, plus the onStopCleanup hook and no toast.
     */
    private void handleConnectError(String errorMsg) {
        for (LiveListener liveListener : liveListeners) {
            liveListener.onConnectFailed(errorMsg);
        }
        LivePublisher publisher = this.publisher;
        if (publisher == null) {
            return;
        }
        publisher.setListener(null);
        publisher.stop();
        this.publisher = null;
        setLiveState(LiveState.STOPPED);
        onStopCleanup();
        finishLive();
    }

    protected void onStopCleanup() {

    }

    private void reportPublishCancel() {
        String liveTag = getLiveTag();
        if (!TextUtils.isEmpty(liveTag)) {
            LiveAnalytics.reportLiveInterrupt(liveTag);
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onReconnected() {
        reportReconnect();
    }

    private void reportReconnect() {
        String liveTag = getLiveTag();
        if (!TextUtils.isEmpty(liveTag)) {
            LiveAnalytics.reportLiveReconnect(liveTag);
        }
    }

    @Override
    public void onLiveDuration(long duration) {
        // The duration argument is not used; only the reconnect success is reported.
        reportDuration();
    }

    private void reportDuration() {
        String liveTag = getLiveTag();
        if (!TextUtils.isEmpty(liveTag)) {
            LiveAnalytics.reportLiveReconnectSuccess(liveTag);
        }
    }

    public void addLiveListener(LiveListener liveListener) {
        if (!liveListeners.contains(liveListener)) {
            liveListeners.add(liveListener);
        }
    }

    public void removeLiveListener(LiveListener liveListener) {
        if (liveListeners == null) {
            return;
        }
        liveListeners.remove(liveListener);
    }

    public void addHealthListener(HealthStatusListener healthListener) {
        healthListeners.add(healthListener);
    }

    public void removeHealthListener(HealthStatusListener healthListener) {
        healthListeners.remove(healthListener);
    }

    public void pauseLive() {
        // Only a LIVING session can pause; the pause start is stamped for the duration accounting.
        if (liveState != LiveState.LIVING) {
            return;
        }
        setLiveState(LiveState.PAUSED);
        pauseStartTime = SystemClock.elapsedRealtime();
        onPaused();

        LivePublisher publisher = this.publisher;
        if (publisher != null) {
            publisher.pause();
        }
    }

    protected void onPaused() {
        paused = true;
    }

    public void resumeLive() {
        if (liveState != LiveState.PAUSED) {
            return;
        }
        // Adds the length of this pause to the total. Example: paused at 20000 and resumed at
        // 25000 adds 5000 ms.
        if (pauseStartTime > 0) {
            long pausedDuration = Math.max(SystemClock.elapsedRealtime() - pauseStartTime, 0L);
            this.pausedDuration += pausedDuration;
            pauseStartTime = 0L;
        }
        setLiveState(LiveState.LIVING);

        LivePublisher publisher = this.publisher;
        if (publisher != null) {
            publisher.resume();
        }
    }

    public final void stopLive() {
        // PREPARED and FETCHING go straight to STOPPED and show the overlay again; LIVING and
        // PAUSED only stop the publisher here.
        if (liveState == LiveState.PREPARED) {
            setLiveState(LiveState.STOPPED);
            showOverlay();
        } else if (liveState == LiveState.FETCHING) {
            cancelFetch();
            setLiveState(LiveState.STOPPED);
            showOverlay();
        } else if (liveState == LiveState.LIVING || liveState == LiveState.PAUSED) {
            stopPublisher();
        }
    }

    protected void cancelFetch() {

    }

    public boolean isLiving() {
        return liveState == LiveState.LIVING || liveState == LiveState.PAUSED;
    }

    protected void setLiveState(LiveState liveState) {
        Logger.info("lsm", "setLiveState:" + liveState);
        LiveState oldState = this.liveState;
        this.liveState = liveState;
        // 刷新小窗口的录制状态
        if (liveState == LiveState.STOPPED) {
            // RecordingState2.isLiving is refreshed on every call, even when the state is unchanged.
            // StreamStateHolder only hears about real changes.
            RecordingState2.isLiving = false;
        } else {
            RecordingState2.isLiving = true;
        }
        // Listeners of StreamStateHolder are told only when the state actually changes.
        if (oldState == liveState) {
            return;
        }
        // 设置直播状态
        StreamStateHolder.setStreamState(liveState);
    }

    protected void stopPublisher() {
        LivePublisher publisher = this.publisher;
        // With a publisher, only stop() runs and the state is not changed here; without one, the
        // state goes straight to STOPPED.
        if (publisher != null) {
            publisher.stop();
            this.publisher = null;
        } else {
            setLiveState(LiveState.STOPPED);
        }
    }

    protected EncodeConfig createConfig() {
        return EncodeConfig.createDefault();
    }

    /**
     * Restores the floating window after a finished live and lets the platform's setting fragment
     * release and refresh.
     */
    protected void releaseLiveComponents() {
        Context context = FenixRecorderApplication.getAppContext();
        FloatWindowController.show(context, 2, new Bundle());
        FloatWindowController.hide(16);
        BaseSettingFragment settingFragment = PlatformManager.getChatComponent();
        if (settingFragment != null) {
            settingFragment.release(context);
            settingFragment.refresh(context);
        }
    }

    /**
     * Ends a session that never published: the floating window and the platform are reset without
     * the end-of-live reports.
     */
    protected void cancelLive() {
        FloatWindowController.show(FenixRecorderApplication.getAppContext(), 2, new Bundle());
        FloatWindowController.hide(16);
        clearLiveSession();
        sendStopBroadcast();
    }

    protected void clearLiveSession() {
        PlatformManager.releasePlatform(FenixRecorderApplication.getAppContext());
    }

    public void setMute(boolean mute) {
        LivePublisher publisher = this.publisher;
        if (publisher != null) {
            publisher.setMute(mute);
        }
    }

    public interface LiveListener {

        void onEncodeFailed(Exception e);

        void onConnectFailed(String errorMsg);

        void onStreamStarted();
    }

    public interface HealthStatusListener {

        void onLiveHealthStatus(HealthStatus status, String bps);
    }

    /**
     * Start and stop broadcasts share one action and differ only in the isStart extra.
     */
    protected void sendStartBroadcast() {
        Intent intent = new Intent("com.fenix.videoeditor.screenrecorderliving_state");
        intent.putExtra("isStart", true);
        LocalBroadcaster.getInstance(FenixRecorderApplication.getAppContext()).send(intent);
    }

    protected void sendStopBroadcast() {
        Intent intent = new Intent("com.fenix.videoeditor.screenrecorderliving_state");
        intent.putExtra("isStart", false);
        LocalBroadcaster.getInstance(FenixRecorderApplication.getAppContext()).send(intent);
    }
}
