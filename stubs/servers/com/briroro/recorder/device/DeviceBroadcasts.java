package com.briroro.recorder.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's broadcast delivery (Robolectric shadow of ContextImpl, set for all tests in
 * robolectric.properties): as on a phone, a broadcast naming a receiver class reaches the manifest's
 * receiver only, once. Robolectric hands it as well to each receiver of that class that code registers
 * at run time; such a receiver is registered here through a forwarder, which hears what its filter matches.
 * The manifest's receivers are registered with their filters as the manifest gives them (Robolectric's own
 * registration keeps the actions alone), so a MEDIA_MOUNTED carrying its file:// address reaches them.
 */
@Implements(className = "android.app.ContextImpl")
public class DeviceBroadcasts extends ShadowContextImpl {
    private static final Map<BroadcastReceiver, BroadcastReceiver> forwarders = new WeakHashMap<>();

    @RealObject
    private Context real;

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        List<IntentFilter> filters = manifestFilters(receiver, filter);
        for (IntentFilter further : filters.subList(1, filters.size())) {
            super.registerReceiver(implicitForwarder(receiver), further);
        }
        return super.registerReceiver(forwarder(receiver), filters.get(0));
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        List<IntentFilter> filters = manifestFilters(receiver, filter);
        for (IntentFilter further : filters.subList(1, filters.size())) {
            super.registerReceiver(implicitForwarder(receiver), further, flags);
        }
        return super.registerReceiver(forwarder(receiver), filters.get(0), flags);
    }

    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver forwarder = forwarders.remove(receiver);
        super.unregisterReceiver(forwarder != null ? forwarder : receiver);
    }

    /**
     * The filters of a registration: Robolectric registers a manifest receiver as the app starts with its
     * actions alone, and here it gets the manifest's own filters instead, data (such as the file scheme) included.
     */
    private List<IntentFilter> manifestFilters(BroadcastReceiver receiver, IntentFilter filter) {
        if (startRegistration()) {
            try {
                List<IntentFilter> filters = ((ShadowPackageManager) Shadow.extract(real.getPackageManager()))
                        .getIntentFiltersForReceiver(new ComponentName(real, receiver.getClass()));
                if (!filters.isEmpty()) {
                    return filters;
                }
            } catch (Exception notInManifest) {
                // registered as given
            }
        }
        return Collections.singletonList(filter);
    }

    /**
     * Hands on what a manifest receiver's further filter matches; a broadcast naming the receiver's class
     * reaches the receiver itself, once.
     */
    private static BroadcastReceiver implicitForwarder(BroadcastReceiver receiver) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getComponent() == null) {
                    receiver.onReceive(context, intent);
                }
            }
        };
    }

    /** Whether Robolectric is registering the manifest's receivers itself, as the app starts. */
    private static boolean startRegistration() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (frame.getMethodName().equals("registerBroadcastReceivers")) {
                return true;
            }
        }
        return false;
    }

    private BroadcastReceiver forwarder(BroadcastReceiver receiver) {
        try {
            real.getPackageManager().getReceiverInfo(new ComponentName(real, receiver.getClass()), 0);
        } catch (Exception notInManifest) {
            return receiver;
        }
        if (startRegistration()) {
            return receiver;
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
