package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/** Tells a screen when the user presses Home (the "homekey" close-system-dialogs broadcast). */
public final class HomeKeyMonitor {
    private static final Map<String, BroadcastReceiver> RECEIVERS = new HashMap<>();

    private HomeKeyMonitor() {
    }

    public interface HomeKeyListener {
        /** Returns true when the press was handled. */
        boolean onHomePressed();
    }

    /** Registers the listener under tag, replacing an earlier one with the same tag. */
    public static synchronized void register(Context context, String tag, final HomeKeyListener listener) {
        unregister(context, tag);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                        && "homekey".equals(intent.getStringExtra("reason"))) {
                    listener.onHomePressed();
                }
            }
        };
        context.getApplicationContext().registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        RECEIVERS.put(tag, receiver);
    }

    public static synchronized void unregister(Context context, String tag) {
        BroadcastReceiver receiver = RECEIVERS.remove(tag);
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
        }
    }
}
