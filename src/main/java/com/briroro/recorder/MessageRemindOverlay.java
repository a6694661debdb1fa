/*
 * Shows incoming goal messages one at a time as a timed popup overlay. Each goal goes into a
 * static blocking queue. The first goal starts a QueueWorker. For each item the worker shows and
 * positions the view under a lock and requests a redraw. It then sleeps for the configured display
 * duration, hides the view and requests another redraw. draw renders only while the view is
 * visible, shifted by offsetX. update() unsubscribes, stops the worker and empties the queue.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.MessageRemindView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageRemindOverlay extends OverlayLayer {

    /**
     * Static, so the queue is shared by every instance; update() clears it so old messages do not
     * carry over to a new overlay.
     */
    private static final BlockingQueue<LiveGoalInfo> pendingGoals = new LinkedBlockingDeque<>();

    private final MessageRemindView messageView;
    private final int width;
    private final int height;
    /**
     * Stays null until the first goal arrives, which is why update() checks it.
     */
    private QueueWorker<LiveGoalInfo> worker;

    /**
     * Built once in the constructor: the width is capped at the overlay width and the height is
     * fixed to it.
     */
    private int widthSpec;
    private int heightSpec;
    private int offsetX;
    /**
     * Holds fractions of the overlay size, with -1 on a side meaning unset; rect.left scales by
     * width to give the left edge.
     */
    private RectF rect;

    /**
     * Ensures at most one worker per overlay, started lazily by the first goal.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final LiveGoalListener goalListener = new LiveGoalListener() {
        @Override
        public void onGoalUpdate(final LiveGoalInfo goal) {
            // Enqueued before the worker starts, so the first message is already waiting when the
            // worker begins.
            pendingGoals.add(goal);
            if (started.compareAndSet(false, true)) {
                worker = new QueueWorker<>(new QueueWorker.Worker2() {
                    @Override
                    public void work(Object item) throws InterruptedException {
                        LiveGoalInfo info = (LiveGoalInfo) item;
                        synchronized (messageView) {
                            messageView.setVisibility(View.VISIBLE);
                            messageView.showMessage(info);
                            messageView.measure(widthSpec, heightSpec);
                            int measureWidth = messageView.getMeasuredWidth();
                            int measureHeight = messageView.getMeasuredHeight();
                            // A message as wide as the overlay or wider is pinned to the left
                            // edge.
                            if (measureWidth >= width) {
                                offsetX = 0;
                            } else {
                                // With width 1080 and rect.left 0.25, the left edge is at 270.
                                offsetX = (int) (rect.left * (float) width);

                                // All sides -1 means no placement is set, so the message is
                                // centered; width 1080 and a 400-wide view give 340.
                                if (rect.left == -1 && rect.top == -1 && rect.right == -1 && rect.bottom == -1) {
                                    offsetX = (width - measureWidth) / 2;
                                } else if (rect.right != -1 && rect.top != -1) {
                                    offsetX = width - measureWidth;
                                }

                                // Pulls the view back inside; offset 900 with a 400-wide view on
                                // 1080 overflows by 220, giving 680.
                                if (offsetX + measureWidth > width) {
                                    int adjust = offsetX + measureWidth - width;
                                    offsetX -= adjust;
                                }
                            }
                            messageView.layout(offsetX, 0, offsetX + measureWidth, measureHeight);
                        }
                        if (listener != null) {
                            listener.onChanged(MessageRemindOverlay.this, true);
                        }
                        // Sleeping holds the worker, so the next queued message waits until this
                        // one has been shown for the configured seconds.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getDisplayDuration()));
                        synchronized (messageView) {
                            // Hidden under the lock so draw sees either the full message or
                            // nothing.
                            messageView.setVisibility(View.GONE);
                        }
                        if (listener != null) {
                            listener.onChanged(MessageRemindOverlay.this, false);
                        }
                    }
                });
                worker.start(pendingGoals);
            }
        }
    };

    public MessageRemindOverlay(Context context, int width, int height, boolean isLandscape) {
        this.width = width;
        this.height = height;
        messageView = new MessageRemindView(context);
        if (isLandscape) {
            messageView.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            messageView.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
        messageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // AT_MOST lets the popup shrink to its content up to the overlay width; EXACTLY fixes its
        // height to the overlay.
        widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        messageView.measure(widthSpec, heightSpec);
        int measureWidth = messageView.getMeasuredWidth();
        int measureHeight = messageView.getMeasuredHeight();
        if (isLandscape) {
            // The placement rect is chosen by orientation and read once; later settings changes
            // need a new overlay.
            rect = LiveToolsSettings.getInstance(context).getRewardInfoRectLandscape(true);
        } else {
            rect = LiveToolsSettings.getInstance(context).getRewardInfoRectPortrait(true);
        }
        // The initial position uses only rect.left, and the worker recomputes it for each message.
        int offsetX = (int) (rect.left * (float) width);
        messageView.layout(offsetX, 0, offsetX + measureWidth, measureHeight);
        // Hidden until the first message, so draw skips rendering.
        messageView.setVisibility(View.GONE);
        LiveGoalInfoSource.getInstance().addListener(goalListener);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (messageView) {
            if (messageView.getVisibility() != View.VISIBLE) {
                return;
            }
            canvas.save();
            // Shifts the canvas to the computed left edge before the view draws.
            canvas.translate(offsetX, 0);
            messageView.invalidate();
            messageView.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void update() {
        LiveGoalInfoSource.getInstance().removeListener(goalListener);
        if (worker != null) {
            worker.stop();
        }
        // Drops any messages still waiting, since the queue outlives this instance.
        pendingGoals.clear();
    }
}
