/*
 * Obtains and caches the screen-capture MediaProjection, asking the user through
 * PermissionPromptActivity when none is available. request rebuilds the projection from the cached
 * result and answers at once if one exists. Otherwise it queues the callback, registers a local
 * broadcast receiver and launches the prompt. The outcome returns as a SCREEN_RECORD_PERMISSION
 * broadcast; handleResult caches a successful result, rebuilds the projection, then calls and
 * clears every queued callback. All callers share one ProjectionHolder, whose projection is null
 * when capture is not available.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.briroro.recorder.components.activities.PermissionPromptActivity;

import java.util.ArrayList;
import java.util.List;

public class ScreenRecordPermissionManager {
    private static boolean requesting = false;
    /**
     * Only the permission action is handled; the language-changed action it is also registered for
     * falls through to the debug log.
     */
    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briroro.recorder.SCREEN_RECORD_PERMISSION".equals(action)) {
                ScreenRecordPermissionManager.handleResult(context, intent);
                // waitingResult is cleared only after the queued callbacks have run.
                ScreenRecordPermissionManager.waitingResult = false;
                return;
            }
            Logger.debug("FenixRecordPermissionManager", "no such action :" + action);
        }
    };
    /**
     * One shared instance is returned by refreshProjection and passed to every callback, so a
     * caller holding it sees later replacements of the projection.
     */
    private static final ProjectionHolder projectionHolder = new ProjectionHolder();
    private static final List<ResultCallback> pendingCallbacks = new ArrayList<>();
    private static boolean waitingResult = false;
    /**
     * Cached result of the last successful prompt. It stays RESULT_CANCELED until then, so no
     * projection can be built before a grant.
     */
    private static int resultCode = Activity.RESULT_CANCELED;
    private static Intent resultData = null;

    public static class ProjectionHolder {
        public MediaProjection projection;
    }

    public interface ResultCallback {
        void onResult(ProjectionHolder projectionHolder);
    }

    public static void request(Context context, ResultCallback resultCallback) {
        if (context != null) {
            ProjectionHolder holder = refreshProjection(context);
            // A null callback always launches the prompt, even while a projection exists. A
            // non-null one is answered directly only when refreshProjection produced a projection.
            if (resultCallback == null || !isProjecting()) {
                synchronized (pendingCallbacks) {
                    if (resultCallback != null) {
                        pendingCallbacks.add(resultCallback);
                    }
                }
                waitingResult = true;
                registerReceiver(context);
                Intent intent = new Intent(context, PermissionPromptActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when the context is not an
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // If sending the PendingIntent is cancelled, the stack trace is printed and
                    // the callback stays queued.
                    PendingIntent.getActivity(context, 23, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                return;
            }
            resultCallback.onResult(holder);
            return;
        }
        throw new IllegalArgumentException("the Context is null");
    }

    public static void stopProjection() {
        if (projectionHolder.projection != null) {
            // Stopping clears only the projection; the cached result code and data remain, so a
            // later refreshProjection asks the manager for a new projection from them.
            projectionHolder.projection.stop();
            projectionHolder.projection = null;
        }
    }

    public static boolean isProjecting() {
        return projectionHolder.projection != null;
    }

    public static ProjectionHolder refreshProjection(Context context) {
        try {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            MediaProjection mediaProjection = null;
            int i = resultCode;
            // Any other cached code sets the projection to null.
            if (i == Activity.RESULT_OK) {
                mediaProjection = mediaProjectionManager.getMediaProjection(i, resultData);
            }
            // Each call with a cached grant asks the manager again; a previous projection that
            // differs from the new one is stopped so only one stays live.
            if (projectionHolder.projection != null && projectionHolder.projection != mediaProjection) {
                projectionHolder.projection.stop();
            }
            projectionHolder.projection = mediaProjection;
        } catch (Exception e) {
        }
        // After an exception above, the holder is returned with whatever projection it already
        // had.
        return projectionHolder;
    }

    private static synchronized void registerReceiver(Context context) {
        // requesting is only ever set, never cleared, so the receiver is registered at most once
        // per process.
        if (!requesting) {
            requesting = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.briroro.recorder.LANGUAGE_CHANGED");
            intentFilter.addAction("com.briroro.recorder.SCREEN_RECORD_PERMISSION");
            LocalBroadcaster.getInstance(context).register(receiver, intentFilter);
        }
    }

    private static void handleResult(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int i = extras.getInt("result_code");
            Intent data = (Intent) extras.getParcelable("data");
            // -1 is Activity.RESULT_OK. A denied or empty result is only logged, and any earlier
            // cached grant stays in place.
            if (i != -1 || data == null) {
                Logger.warn("FenixRecordPermissionManager", "resultCode is not ok or resultData is null");
            } else {
                synchronized (projectionHolder) {
                    resultCode = i;
                    resultData = data;
                }
                refreshProjection(context);
            }
        } else {
            Logger.warn("FenixRecordPermissionManager", "bundle is null");
        }
        // Queued callbacks run in every case, so after a denial they receive the holder with
        // whatever projection it had, which may be null.
        synchronized (pendingCallbacks) {
            for (ResultCallback callback : pendingCallbacks) {
                callback.onResult(projectionHolder);
            }
            pendingCallbacks.clear();
        }
    }
}
