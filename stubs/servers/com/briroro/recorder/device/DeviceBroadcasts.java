package com.briroro.recorder.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's broadcast delivery (Robolectric shadow of ContextImpl, set for all tests in
 * robolectric.properties): as on a phone, a broadcast naming a receiver class reaches the manifest's
 * receiver only, once. Robolectric hands it as well to each receiver of that class that code registers
 * at run time; such a receiver is registered here through a forwarder, which hears what its filter matches.
 */
@Implements(className = "android.app.ContextImpl")
public class DeviceBroadcasts extends ShadowContextImpl {
    private static final Map<BroadcastReceiver, BroadcastReceiver> forwarders = new WeakHashMap<>();

    @RealObject
    private Context real;

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return super.registerReceiver(forwarder(receiver), filter);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return super.registerReceiver(forwarder(receiver), filter, flags);
    }

    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver forwarder = forwarders.remove(receiver);
        super.unregisterReceiver(forwarder != null ? forwarder : receiver);
    }

    private BroadcastReceiver forwarder(BroadcastReceiver receiver) {
        try {
            real.getPackageManager().getReceiverInfo(new ComponentName(real, receiver.getClass()), 0);
        } catch (Exception notInManifest) {
            return receiver;
        }
        // Robolectric registers the manifest's receivers itself as the app starts.
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (frame.getMethodName().equals("registerBroadcastReceivers")) {
                return receiver;
            }
        }
        BroadcastReceiver forwarder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(context, intent);
            }
        };
        forwarders.put(receiver, forwarder);
        return forwarder;
    }
}
