/*
 * Base activity that finishes itself when an app-local quit broadcast arrives, filtered by a task
 * affinity string that each subclass supplies. The receiver is registered in onCreate and
 * unregistered in onDestroy, so only live instances react. There are three actions: finish every
 * instance, finish only those whose affinity matches, or finish those whose affinity differs. The
 * static helpers send the include and finish-all actions.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

public abstract class QuitBroadcastActivity extends BaseTrackedActivity {
    private static final String QUIT_EXCLUDE_ACTIVITY = "com.fenix.videoeditor.screenrecorder.action.QUIT_EXCLUDE_ACTIVITY";
    private static final String QUIT_INCLUDE_ACTIVITY = "com.fenix.videoeditor.screenrecorder.action.QUIT_INCLUDE_ACTIVITY";
    private static final String QUIT_ALL_INCLUDE_ACTIVITY = "com.fenix.videoeditor.screenrecorder.action.QUIT_ALL_INCLUDE_ACTIVITY";

    protected abstract String getAffinity();

    private BroadcastReceiver quitReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, and TextUtils.equals treats two nulls as equal. So with
            // QUIT_INCLUDE, an activity whose getAffinity() returns null is finished by a
            // broadcast that carries no affinity.
            String stringExtra = intent.getStringExtra("key_affinity");
            String action = intent.getAction();
            // For example, affinity "editor" sent with QUIT_EXCLUDE finishes every listening
            // activity except those whose affinity is "editor".
            if (QUIT_EXCLUDE_ACTIVITY.equals(action)) {
                if (!TextUtils.equals(stringExtra, getAffinity())) {
                    finish();
                }
            } else if (QUIT_INCLUDE_ACTIVITY.equals(action)) {
                if (TextUtils.equals(stringExtra, getAffinity())) {
                    finish();
                }
            } else if (TextUtils.equals(action, QUIT_ALL_INCLUDE_ACTIVITY)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(QUIT_EXCLUDE_ACTIVITY);
        filter.addAction(QUIT_INCLUDE_ACTIVITY);
        filter.addAction(QUIT_ALL_INCLUDE_ACTIVITY);

        LocalBroadcaster.getInstance(this).registerReceiver(quitReceiver2, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate on the same LocalBroadcaster instance lookup.
        LocalBroadcaster.getInstance(this).unregisterReceiver(quitReceiver2);
    }

    /**
     * @param context Context对象
     * @param affinity 要关闭的activity的affinity
     * */
    public static void broadcastQuitInclude(Context context, String affinity) {
        Intent intent = new Intent(QUIT_INCLUDE_ACTIVITY);
        intent.putExtra("key_affinity", affinity);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastQuitAll(Context context) {
        Intent intent = new Intent(QUIT_ALL_INCLUDE_ACTIVITY);
        // Uses the application context for the LocalBroadcaster lookup, while broadcastQuitInclude
        // passes the given context as is.
        LocalBroadcaster.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
