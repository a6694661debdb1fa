/*
 * Headless fragment added to an activity to forward that activity's lifecycle into the
 * Architecture Components lifecycle. Each fragment callback pushes the matching Lifecycle.Event
 * into the activity's LifecycleRegistry. The create, start and resume callbacks also notify an
 * optional ReportCallbacks first. attachTo adds at most one instance per activity, which is found
 * again by its fixed tag.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.LifecycleRegistryOwner;

public class LifecycleReportFragment extends Fragment {
    /**
     * The same tag is used both to detect an existing instance and to look it up.
     */
    private static final String REPORT_FRAGMENT_TAG = "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag";

    public static void attachTo(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        if (manager.findFragmentByTag(REPORT_FRAGMENT_TAG) == null) {
            manager.beginTransaction().add(new LifecycleReportFragment(),
                    REPORT_FRAGMENT_TAG).commit();
            // Runs the add at once so a later getReportFragment call finds it; commit() alone only
            // schedules the transaction, and the lookup could return null.
            manager.executePendingTransactions();
        }
    }

    static LifecycleReportFragment getReportFragment(Activity activity){
        // Returns null if attachTo was never called for this activity.
        return (LifecycleReportFragment) activity.getFragmentManager().findFragmentByTag(
                REPORT_FRAGMENT_TAG);
    }

    private void callCreated(ReportCallbacks callback) {
        if (callback != null) {
            callback.onCreated();
        }
    }

    private void callStarted(ReportCallbacks callback) {
        if (callback != null) {
            callback.onStarted();
        }
    }

    private void callResumed(ReportCallbacks callback) {
        if (callback != null) {
            callback.onResumed();
        }
    }

    /**
     * Optional listener; callbacks that fire before setCallbacks is called are not replayed.
     */
    private ReportCallbacks callbacks;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For create, start and resume, the listener is called before the lifecycle event is
        // dispatched.
        callCreated(callbacks);
        handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        callStarted(callbacks);
        handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        callResumed(callbacks);
        handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause, stop and destroy only dispatch events, because ReportCallbacks has no methods for
        // them.
        handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onStop() {
        super.onStop();
        handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // Cleared after ON_DESTROY so the destroyed fragment holds no listener.
        callbacks = null;
    }

    /**
     * A LifecycleRegistryOwner takes precedence. A LifecycleOwner is used only otherwise, and only
     * when its lifecycle is a LifecycleRegistry. Any other activity gets no events.
     */
    private void handleLifecycleEvent(Lifecycle.Event event) {
        // If the fragment is detached and this is null, both instanceof tests are false and
        // nothing is dispatched.
        Activity activity = getActivity();
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
            return;
        }
        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    void setCallbacks(ReportCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Hooks for the first three lifecycle stages only.
     */
    interface ReportCallbacks {
        void onCreated();
        void onStarted();
        void onResumed();
    }
}
