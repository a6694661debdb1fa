/*
 * Turns live-stream state changes into a choice between recording-style and live-style
 * notifications for one listener.
 */
package com.briroro.recorder;

import android.arch.lifecycle.Observer;

public class NotificationSwitcher {

    private SwitchListener listener;

    public interface SwitchListener {
        void onRecordMode();

        void onLiveMode();
    }

    public NotificationSwitcher() {
        // Subscribing in the constructor means each instance must be stopped later so it no longer
        // receives state changes.
        StreamStateHolder.addStateListener(stateObserver);
    }

    public void stop() {
        StreamStateHolder.removeStateListener(stateObserver);
    }

    private Observer<LiveStreamManager.LiveState> stateObserver = new Observer<LiveStreamManager.LiveState>() {
        @Override
        public void onChanged(LiveStreamManager.LiveState state) {
            // A null state counts as stopped, so an unknown state falls back to recording style.
            // States other than STOPPED and FETCHING change nothing.
            if (state == null || state == LiveStreamManager.LiveState.STOPPED) {
                Logger.log("NotificationSwitcher", "直播结束，切换通知为录屏样式");
                if (listener != null)
                    listener.onRecordMode();
            } else if (state == LiveStreamManager.LiveState.FETCHING) {
                Logger.log("NotificationSwitcher", "直播开始，切换通知为直播样式");
                if (listener != null)
                    listener.onLiveMode();
            }
        }
    };

    public void setListener(SwitchListener listener) {
        // Events that arrive before a listener is set are dropped, not queued.
        this.listener = listener;
    }
}
