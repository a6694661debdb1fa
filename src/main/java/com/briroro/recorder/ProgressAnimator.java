/*
 * Steps a ProgressBar toward a maximum one unit at a time on a Handler, spreading the steps over a
 * requested duration. startProgress sets the maximum and the delay and posts the first tick. Each
 * tick raises progress by one, pushes it through the updater and reposts itself until the maximum
 * is reached. If setTarget supplied a listener, ticking stops and the listener runs once progress
 * equals the target.
 */
package com.briroro.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

/**
 * 给ProgressBar提供目标进度动画器
 *
 */

public class ProgressAnimator {

    private int maxProgress;
    private int progress;
    private int targetProgress = 100;
    private long intervalMillis = 10;

    private ProgressUpdater updater;
    private ProgressCompleteListener completeListener;

    /**
     * Created without a Looper argument, so it posts to the thread that constructed this object.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Without a listener the target is ignored, and ticking simply ends at
                    // maxProgress.
                    if (completeListener != null && progress == targetProgress) {
                        removeMessages(1);
                        completeListener.onComplete();
                        break;
                    }
                    if (progress < maxProgress) {
                        progress++;
                        updater.onProgress(progress);
                        sendEmptyMessageDelayed(1, intervalMillis);
                    }
                    break;

            }
        }
    };

    public ProgressAnimator() {
    }

    public ProgressAnimator(ProgressBar progressBar) {
        bindProgressBar(progressBar);
    }

    public void bindProgressBar(final ProgressBar progressBar) {
        updater = new ProgressUpdater() {
            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
            }
        };
    }

    public void startProgress(int maxProgress, long timeMillis) {
        this.maxProgress = maxProgress;

        // The interval uses integer division: 1000 ms over 50 remaining steps gives 20 ms per
        // step. If progress already meets the maximum, 10 ms is used instead.
        int remainProgress = this.maxProgress - progress;
        if (remainProgress > 0) {
            intervalMillis = timeMillis / remainProgress;
        } else {
            intervalMillis = 10;
        }
        handler.sendEmptyMessageDelayed(1, intervalMillis);
    }

    public void setTarget(int target, ProgressCompleteListener completeListener) {
        targetProgress = target;
        this.completeListener = completeListener;
    }

    public interface ProgressUpdater {
        void onProgress(int progress);
    }

    public interface ProgressCompleteListener {
        void onComplete();
    }
}
