/*
 * Receives donation events from the live goal source and either queues them for on-screen display
 * or, when display is off, only plays a sound. The first queued donation creates a single message
 * window and one worker thread; the worker takes donations in arrival order, shows each for the
 * configured number of seconds, then dismisses the window before taking the next. Type 3 donations
 * are reported and added to a running total that formatTotal reads under totalLock, and reset
 * zeroes that total, clears pending items and dismisses the window.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DonationMessageManager {

    /**
     * Volatile because it is written by startDisplay and read on the worker thread and during
     * configuration changes.
     */
    private static volatile MessageRemindFloatingWindow window;
    private static volatile int orientation= Configuration.ORIENTATION_PORTRAIT;
    private static float totalAmount;
    private static final Object totalLock = new Object();
    private static final BlockingQueue<LiveGoalInfo> queue = new LinkedBlockingDeque<>();

    /**
     * Set by the first startDisplay; the shown code never sets it back to false, so later calls
     * reuse the existing window and worker.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    public static void register() {
        LiveGoalInfoSource.getInstance().addListener(callback);
    }

    public static void unregister() {
        LiveGoalInfoSource.getInstance().removeListener(callback);
        reset();
    }

    /**
     * One shared listener instance, so removeListener in unregister detaches the same object that
     * register added.
     */
    private static LiveGoalListener callback = donation -> onDonation(donation);

    private static void onDonation(LiveGoalInfo donation) {
        boolean enabled = YoutubeLiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isDonationInfoEnabled();
        Logger.log("live float", "donation type:" + donation.getType() + " " + enabled);
        if (enabled) {
            enqueue(donation);
        } else {
            playSound(donation.getType());
        }
    }

    /**
     * Queues a donation for display.
     * @param donation donation info.
     */
    public static void enqueue(LiveGoalInfo donation) {
        queue.add(donation);
        startDisplay();
    }

    public static String formatTotal() {
        float total;
        synchronized (totalLock) {
            total = totalAmount;
        }
        // A zero total returns null rather than a formatted amount.
        if (total == 0f) {
            return null;
        }
        return "$" + FormatUtils.formatCompactNumber(total, 2, "%.2f");
    }

    private static void reset() {
        synchronized (totalLock) {
            totalAmount = 0f;
        }
        queue.clear();
        if (window != null) {
            window.dismiss();
        }
    }

    private static void startDisplay() {
        if (running.compareAndSet(false, true)) {
            window = new MessageRemindFloatingWindow(FenixRecorderApplication.getAppContext());
            RectF bounds = computeBounds();
            window.setBounds(bounds);
            window.changeOrientation(orientation);
            // The worker calls displayDonation on its own thread one item at a time, so queued
            // donations never overlap on screen.
            new QueueWorker<LiveGoalInfo>(info -> displayDonation(info)).start(queue);
        }
    }

    private static void displayDonation(LiveGoalInfo donation) throws InterruptedException {
        RectF bounds = computeBounds();
        window.setBounds(bounds);
        // Only type 3 is reported to analytics and counted toward the total; every type still gets
        // its sound and its message.
        if (donation.getType() == 3) {
            LiveAnalytics.reportGiftWindowShow(LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getChannelId(), donation.getAmount().floatValue());
            accumulate(donation);
        }

        playSound(donation.getType());

        window.showMessage(donation);
        // Blocks the worker for the configured duration, e.g. 5 seconds is 5000 ms, which paces
        // the queue.
        Thread.sleep(TimeUnit.SECONDS.toMillis(LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getDisplayDuration()));
        window.dismiss();
    }

    private static void accumulate(LiveGoalInfo donation) {
        if (donation.getType() != 3) {
           return;
        }
        synchronized (totalLock) {
            totalAmount += donation.getAmount();
        }
    }

    private static RectF computeBounds() {
        RectF rectf = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getRewardInfoRectPortrait(false);
        RectF rectf2 = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getRewardInfoRectLandscape(false);
        // Packs portrait left/top into left/top and landscape left/top into right/bottom, the
        // layout setBounds expects; e.g. portrait (0.1, 0.2) and landscape (0.3, 0.4) give
        // RectF(0.1, 0.2, 0.3, 0.4).
        return new RectF(rectf.left, rectf.top,rectf2.left, rectf2.top);
    }

    private static void playSound(int type) {
        if (!LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).isNewMsgAudioEnabled()) {
            return;
        }

        Context context = FenixRecorderApplication.getAppContext();

        // Types 1, 0 and 3 map to the end, start and alternate sounds; any other type plays
        // nothing.
        if (type == 1) {
            SoundEffectPlayer.playForType(
                    context,
                    SoundEffectPlayer.TYPE_END);
        } else if (type == 0) {
            SoundEffectPlayer.playForType(
                    context,
                    SoundEffectPlayer.TYPE_START);
        } else if (type == 3) {
            SoundEffectPlayer.playForType(
                    context,
                    SoundEffectPlayer.TYPE_ALT);
        }
    }

    public static void onConfigurationChanged(Configuration config) {
        // Kept even with no window, so a window created later starts in the current orientation.
        orientation = config.orientation;
        if (window != null) {
            window.changeOrientation(orientation);
        }
    }

}
