/*
 * Receives shortcut broadcasts and only writes a log line, with no other effect.
 */
package com.briroro.recorder.components.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briroro.recorder.Logger;

public class ShortcutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("scr", "ShortcutReceiver onReceive");
    }
}
