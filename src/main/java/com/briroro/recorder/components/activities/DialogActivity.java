/*
 * Shows a CustomDialog hosted in its own activity, so a dialog can be raised from any Context.
 * start places a DialogRequest in the static pendingDialogs map under a unique key and launches
 * the activity with that key as an extra. onCreate takes the request out, builds the dialog on
 * this activity and shows it when asked. Dismissing the dialog finishes the activity. Later
 * lifecycle steps pass the dialog to the caller's callback, cancel it on stop if requested, and
 * dismiss it on destroy.
 */
package com.briroro.recorder.components.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.KeyEvent;

import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.ThreadUtils;

public class DialogActivity extends QuitBroadcastActivity {

    /**
     * Static hand-off from start to onShow, keyed by the long sent as the data_key extra; entries
     * live only until the activity reads them.
     */
    public static LongSparseArray<DialogRequest> pendingDialogs = new LongSparseArray<>();
    private CustomDialog dialog;
    private DialogReadyCallback onShownCallback;
    private boolean cancelOnStop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onShow();
    }

    private void onShow() {
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, and start derives its keys from the current time, so this
            // lookup then finds nothing.
            final long key = intent.getLongExtra("data_key", -1);
            DialogRequest request = pendingDialogs.get(key);
            if (request != null) {
                onShownCallback = request.callback;
                cancelOnStop = request.cancelOnStop;
                CustomDialog.CustomDialogBuilder builder = request.builder;
                if (builder != null) {
                    dialog = builder.build(this);
                    dialog.setDialogWidth(0);
                    // The builder's own dismiss listener is kept and chained, so it still runs
                    // before the activity finishes.
                    final DialogInterface.OnDismissListener previousListener = dialog.getOnDismissListener();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (previousListener != null) {
                                previousListener.onDismiss(dialogInterface);
                            }
                            finish();
                        }
                    });
                    if (request.show) {
                        dialog.show();
                    }
                }
            }
            // Removed whether or not a request was found, so each request is consumed once; a
            // later onCreate with the same intent builds no dialog.
            pendingDialogs.remove(key);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (onShownCallback != null) {
            // Runs on every onStart, not just the first. It passes dialog, which is still null
            // when the request had no builder.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onShownCallback.run(dialog);
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (cancelOnStop && dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    public static void start(Context context, CustomDialog.CustomDialogBuilder builder, boolean show,
                             boolean cancelOnStop, DialogReadyCallback callback) {
        long key = System.currentTimeMillis();
        // If this millisecond is already a key, the next free millisecond is used.
        while (pendingDialogs.indexOfKey(key) >= 0) {
            ++key;
        }
        pendingDialogs.put(key, new DialogRequest(builder, show, cancelOnStop, callback));
        Intent intent = new Intent(context, DialogActivity.class);
        // Needed because context may be a non-activity context, such as an application or service
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data_key", key);
        try {
            // Sent through a PendingIntent with request code 2 and FLAG_UPDATE_CURRENT, which
            // replaces the extras of any existing PendingIntent for that code with this key. A
            // cancelled PendingIntent is ignored, and the request then stays in the map.
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    @Override
    public boolean needsSetupCheck() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a dialog exists, every key that reaches the activity is consumed, so Back does not
        // finish it directly.
        if (dialog == null) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public String getAffinity() {
        return "dialog_act";
    }

    static class DialogRequest {
        final CustomDialog.CustomDialogBuilder builder;
        final boolean show;
        final boolean cancelOnStop;
        final DialogReadyCallback callback;
        DialogRequest(CustomDialog.CustomDialogBuilder dialog, boolean show,
                      boolean cancelOnStop, DialogReadyCallback callback) {
            this.builder = dialog;
            this.show = show;
            this.cancelOnStop = cancelOnStop;
            this.callback = callback;
        }
    }

    public interface DialogReadyCallback {
        void run(CustomDialog dialog);
    }
}
