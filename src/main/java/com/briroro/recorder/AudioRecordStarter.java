/*
 * Starts microphone capture into one shared static recorder and reports the outcome through a
 * Callback. It asks for the record-audio permission when that is missing. Every entry reaches
 * checkAndStart on the main thread, which first releases any earlier recorder. With permission it
 * opens the recorder at once; on M and later it tries to open anyway and falls back to the system
 * permission request; below M it shows a rationale dialog in DialogActivity. Outcomes are posted
 * to the main thread as onStarted, onGranted or onFailed with a code, and each failure code is
 * also sent to analytics.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.briroro.recorder.components.activities.DialogActivity;

public class AudioRecordStarter {
    /**
     * The single recorder held by this class: each start attempt replaces it, stopRecording
     * releases it and getRecorder exposes it. Null means nothing is open or the last open failed.
     */
    private static AudioRecordWrapper recorder;

    /**
     * Passing null sources makes createRecorder fall back to the source chosen in
     * ResolutionOptions.
     */
    public static void start(Context context, Callback callback, String source) {
        startWithSources(null, context, callback, source);
    }

    /**
     * The source string is only passed on to the permission request on M and later; it does not
     * pick the audio input.
     */
    public static void startWithSources(int[] sources, Context context, Callback callback, String source) {
        dispatchStart(sources, context, callback, source);
    }

    private static void dispatchStart(int[] sources, Context context, Callback callback, String source) {
        ThreadUtils.runOnMain(() -> checkAndStart(context, sources, callback, source));
    }

    private static void checkAndStart(Context context, int[] sources, Callback callback, String source) {
        // Releasing first means a failed start leaves no recorder behind, and two starts never
        // hold two recorders open.
        stopRecording();
        if (PermissionEntry.checkAllGranted(context, "android.permission.RECORD_AUDIO")) {
            recorder = createRecorder(sources);
            if (recorder != null) {
                notifyStarted(callback);
            } else {
                // Code 0 means the permission is granted but the recorder could not be opened; it
                // is logged as failed_open.
                notifyFailed(callback, 0);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionOnM(sources, context, callback, source);
        } else {
            promptAndStart(sources, context, callback);
        }
    }

    private static void promptAndStart(int[] sources, Context context, Callback callback) {
        ThreadUtils.runOnMain(() -> showRationaleDialog(sources, context, callback));
    }

    private static void showRationaleDialog(int[] sources, Context context, Callback callback) {
        DialogActivity.start(context, buildRationaleDialog(context, callback), false, true, customDialog -> onRationaleConfirmed(sources, context, callback, customDialog));
    }

    private static void onRationaleConfirmed(int[] sources, Context context, Callback callback, CustomDialog customDialog) {
        // The confirm handler waits the delay from FloatPermissionManager before trying to open,
        // blocking whichever thread runs it; a delay of zero or less skips the wait.
        long delayMillis = FloatPermissionManager.getInstance().getDelayMillis();
        if (delayMillis > 0) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        recorder = createRecorder(sources);
        // On success the rationale DialogActivity is closed through the quit broadcast; on failure
        // the same dialog is shown again on the main thread so the user can retry.
        if (recorder != null) {
            QuitBroadcastActivity.broadcastQuitInclude(context, "dialog_act");
            notifyStarted(callback);
            return;
        }
        ThreadUtils.postToMain(customDialog::show);
    }

    private static void requestPermissionOnM(int[] sources, Context context, Callback callback, String source) {
        ThreadUtils.runOnMain(() -> requestSystemPermission(sources, callback, context, source));
    }

    private static void requestSystemPermission(int[] sources, Callback callback, Context context, String source) {
        boolean started = false;
        // Opening is tried before asking, so where capture already works the system prompt is
        // skipped.
        recorder = createRecorder(sources);
        if (recorder != null) {
            started = true;
        }
        if (started) {
            notifyStarted(callback);
        } else {
            PermissionHelper.requestPermissionsWithRemind(context, granted -> onPermissionResult(sources, callback, granted), source, false, new String[]{"android.permission.RECORD_AUDIO"});
        }
    }

    private static void onPermissionResult(int[] sources, Callback callback, boolean granted) {
        if (granted) {
            // A grant re-enters on the main thread and tries one more open, reporting code 0 if it
            // still fails.
            ThreadUtils.runOnMain(() -> tryStartRecorder(sources, callback));
        } else {
            // A denial reports code 3, which analytics logs as no_perm, the same cause as a dialog
            // cancel.
            notifyFailed(callback, 3);
        }
    }

    private static void tryStartRecorder(int[] sources, Callback callback) {
        recorder = createRecorder(sources);
        if (recorder != null) {
            notifyStarted(callback);
        } else {
            notifyFailed(callback, 0);
        }
    }

    public static void stopRecording() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private static CustomDialog.CustomDialogBuilder buildRationaleDialog(Context context, Callback callback) {
        return DialogBuilders.buildMicPermissionDialog(context, (dialogInterface, i) -> onDialogButtonClick(context, callback, dialogInterface, i), dialogInterface -> onDialogCancel(callback, dialogInterface));
    }

    /**
     * Negative cancels, which
     * reaches onDialogCancel and reports code 1. Positive dismisses and reports either granted or
     * code 2.
     */
    private static void onDialogButtonClick(Context context, Callback callback, DialogInterface dialogInterface, int i) {
        // Buttons other than positive and negative, such as neutral, are ignored here.
        if (i != DialogInterface.BUTTON_POSITIVE) {
            if (i == DialogInterface.BUTTON_NEGATIVE) {
                dialogInterface.cancel();
            }
        } else {
            dialogInterface.dismiss();
            // The positive path reports onGranted rather than onStarted; no recorder is opened on
            // this path.
            if (FloatPermissionManager.getInstance().hasPermission(context)) {
                notifyGranted(callback);
            } else {
                notifyFailed(callback, 2);
            }
        }
    }

    private static void onDialogCancel(Callback callback, DialogInterface dialogInterface) {
        notifyFailed(callback, 1);
    }

    public static AudioRecordWrapper getRecorder() {
        return recorder;
    }

    /**
     * Callbacks are posted rather than called directly, so they run after the current main-thread
     * work; a null callback is skipped.
     */
    private static void notifyStarted(Callback callback) {
        if (callback != null) {
            ThreadUtils.postToMain(callback::onStarted);
        }
    }

    private static void notifyGranted(Callback callback) {
        if (callback != null) {
            ThreadUtils.postToMain(callback::onGranted);
        }
    }

    /**
     * Analytics is reported even when the callback is null.
     */
    private static void notifyFailed(Callback callback, int i) {
        if (callback != null) {
            ThreadUtils.postToMain(() -> invokeFailed(callback, i));
        }
        reportStartFailure(i);
    }

    private static void invokeFailed(Callback callback, int i) {
        callback.onFailed(i);
    }

    /**
     * Maps codes to causes: 0 is failed_open, 1 and 3 are no_perm, 2 is jump_failed, and any other
     * value is other. For example, a cancel (1) logs cause no_perm plus a crash report naming code
     * 1.
     */
    private static void reportStartFailure(int i) {
        AnalyticsReporter.reportCrash(new RuntimeException("start audio failed " + i));
        String cause = "no_perm";
        if (i == 0) {
            cause = "failed_open";
        } else if (i != 1) {
            if (i == 2) {
                cause = "jump_failed";
            } else if (i != 3) {
                cause = "other";
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("event", "record_audio_fail");
        bundle.putString("cause", cause);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    private static AudioRecordWrapper createRecorder(int[] sources) {
        // A non-empty sources array uses the multi-source factory; an empty array is treated like
        // null.
        if (sources != null && sources.length > 0) {
            return AudioRecordFactory.createForSources(sources, new int[]{1, 2}, 2048, true);
        }
        return AudioRecordFactory.createForSource(ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getSource(), 1, 2048, true);
    }

    public interface Callback {
        void onFailed(int i);

        void onGranted();

        void onStarted();
    }
}
