/*
 * Starts a live broadcast in the background and reports the outcome to one listener on the main
 * thread. start spawns a thread that submits a StartLiveTask to BackgroundExecutor and waits up to
 * 20 seconds for it. Success, timeout and failure are each posted to the main handler as a single
 * listener callback. Failures are first sorted by YoutubeErrorMapper codes. After success, the
 * same worker thread may also upload a cover thumbnail. stop cancels the pending work and drops
 * the listener so that callbacks already posted do nothing.
 */
package com.briroro.recorder;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LiveStartTask {
    private LiveBroadcastSettings config;
    private YoutubeReporter.OnReportListener liveConfig;
    /**
     * Written on the worker thread and read by stop on the caller's thread, hence volatile. It is
     * null until runTask has submitted the work.
     */
    private volatile Future<?> liveFuture;
    private volatile boolean stopped;
    private LiveStartListener listener;
    private Handler mainHandler;
    private List<Integer> errorCodes = new LinkedList();

    public interface LiveStartListener {
        void onInvalidTitle(String message);

        void onInvalidDescription(String message);

        void onInvalidEndTime(String message);

        void onQuotaExceeded();

        void onUserEnableLive();

        void onServerError();

        void onNeedVerify();

        void onStartException();

        void onTimeout();

        void onUnknownError(Exception exception, String errorDescription);

        void onSuccess();

        void onRecoverIntent(Intent intent);
    }

    public LiveStartTask(LiveBroadcastSettings liveBroadcastSettings) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.config = liveBroadcastSettings;
    }

    public void start(LiveStartListener liveStartListener, YoutubeReporter.OnReportListener reporter) {
        this.listener = liveStartListener;
        this.liveConfig = reporter;
        this.stopped = false;
        // A plain thread is used because runTask blocks on Future.get. That wait must not happen
        // on the caller's thread.
        new Thread() {
            @Override
            public void run() {
                LiveStartTask.this.runTask();
            }
        }.start();
    }

    private void runTask() {
        // Cancellation and interruption, for example after stop, end the task without any listener
        // callback.
        try {
            this.liveFuture = BackgroundExecutor.submit(new StartLiveTask(this.config, this.liveConfig));
            // This covers a stop that arrived before liveFuture was assigned. In that case stop
            // could not cancel anything, so the flag is checked right after submitting.
            if (this.stopped) {
                this.liveFuture.cancel(true);
            }
            if (!this.liveFuture.isCancelled()) {
                this.liveFuture.get(20, TimeUnit.SECONDS);
                // onSuccess is posted first. setCoverIfNeeded then blocks this worker thread for
                // up to another 20 seconds, so the listener does not wait for the thumbnail.
                this.mainHandler.post(() -> {
                    this.onTaskSucceeded();
                });
                setCoverIfNeeded();
            }
        } catch (TimeoutException e) {
            // The future is cancelled so the background start does not keep running after the
            // timeout has been reported.
            this.liveFuture.cancel(true);
            this.mainHandler.post(() -> {
                this.onTaskTimeout();
            });
        } catch (ExecutionException e2) {
            this.mainHandler.post(() -> {
                this.onExecutionFailed(e2);
            });
        } catch (CancellationException | InterruptedException ignored) {
        }
    }

    private void onTaskSucceeded() {
        LiveStartListener liveStartListener = this.listener;
        if (liveStartListener != null) {
            liveStartListener.onSuccess();
        }
    }

    private void onTaskTimeout() {
        LiveStartListener liveStartListener = this.listener;
        if (liveStartListener != null) {
            liveStartListener.onTimeout();
        }
    }

    private void onExecutionFailed(ExecutionException executionException) {
        if (this.listener == null) {
            return;
        }
        Throwable cause = executionException.getCause();
        // A cause that is an Error rather than an Exception, or a null cause, is dropped without
        // notifying the listener.
        if (!(cause instanceof Exception)) {
            return;
        }
        Exception e = (Exception) cause;
        if (e instanceof StartLiveTask.StartLiveException) {
            this.listener.onStartException();
        } else {
            handleError(e);
        }
    }

    private void handleError(Exception e) {
        if (this.listener == null) {
            return;
        }
        YoutubeErrorMapper.ErrorResult errorResult = YoutubeErrorMapper.toErrorResult(e);
        // Each known code from 2001 to 2009 maps to exactly one listener method. Any other code
        // falls to default and reaches no listener.
        switch (errorResult.getCode()) {
            case 2001:
                Logger.log("LiveLife", " live start : quotaExceeded.");
                this.listener.onQuotaExceeded();
                return;
            case 2002:
                Logger.log("LiveLife", "onUserEnableLive");
                this.listener.onUserEnableLive();
                return;
            case 2003:
                Logger.log("LiveLife", "onServerError");
                this.listener.onServerError();
                return;
            case 2004:
                Logger.log("LiveLife", "onInvalidTitle");
                String msg = errorResult.getMessage();
                this.listener.onInvalidTitle(msg);
                return;
            case 2005:
                this.listener.onInvalidDescription(errorResult.getMessage());
                return;
            case 2006:
                Intent intent = errorResult.getIntent();
                this.listener.onRecoverIntent(intent);
                return;
            case 2007:
                this.listener.onNeedVerify();
                return;
            case 2008:
                this.listener.onUnknownError(e, YoutubeErrorMapper.describeError(e));
                return;
            case 2009:
                this.listener.onInvalidEndTime(errorResult.getMessage());
                return;
            default:
                break;
        }
    }


    /**
     * The cover step runs only while the live-stream chat flag is set and the broadcast id is
     * non-empty.
     */
    private void setCoverIfNeeded() {
        if(LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isLiveStreamChatEnabled()) {
            Logger.log("LiveLife", "set cover");
            String liveId = config.getLiveBroadcastId();
            if (!TextUtils.isEmpty(liveId)) {
                setCover(liveId);
            }
        }
    }

    private void setCover(String liveId) {
        boolean success = false;
        Future future = BackgroundExecutor.submit(new SetThumbnailTask(liveId));
        try {
           success = (Boolean) future.get(20, TimeUnit.SECONDS);
           Logger.log("LiveLife", "setCover success:"+success);
        } catch (Exception e) {
            Logger.log("LiveLife", "setCover Failure", e);
        }
        // The flag is cleared only after a true result. A false result, a timeout or an exception
        // leaves it set, so the next start tries again.
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveStreamChatEnabled(!success);
    }

    public void stop() {
        this.stopped = true;
        if (this.liveFuture != null && !this.liveFuture.isDone()) {
            this.liveFuture.cancel(true);
        }
        // Clearing the listener makes every posted callback a no-op, since each one checks for
        // null first.
        this.listener = null;
    }
}
