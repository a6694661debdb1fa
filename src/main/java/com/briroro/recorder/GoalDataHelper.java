/*
 * Keeps two goal progress records: a local donation goal and a remote subscriber goal. All changes
 * to them run on one dedicated HandlerThread. start() and stop() flip an atomic flag and post
 * setup or teardown. Setup builds both records and subscribes to GoalPoller and
 * LiveGoalInfoSource. Goal events and polled counts are posted to the same handler, applied, and
 * pushed to every GoalListener as onUpdate(local, remote). After teardown both arguments are null.
 */
package com.briroro.recorder;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GoalDataHelper
        implements LiveGoalListener, GoalPoller.RemoteAmountListener {
    /**
     * Built eagerly at class load, which also starts the update thread.
     */
    private static GoalDataHelper instance = new GoalDataHelper();

    /**
     * local and remote are assigned and cleared only inside runnables on the handler thread, and
     * both are null before the first start.
     */
    private GoalData local;
    private GoalData remote;

    /**
     * A concurrent-map-backed set lets listeners be added or removed while notifyListeners
     * iterates; adding the same listener twice has no effect.
     */
    private Set<GoalListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private AtomicBoolean running = new AtomicBoolean(false);
    private final HandlerThread thread = new HandlerThread("goal_data_helper_update_thread");
    private final Handler handler;

    private GoalDataHelper() {
        // The thread must be started before getLooper can hand back its looper.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static GoalDataHelper getInstance() {
        return instance;
    }

    public void start() {
        // Only a call that moves running from false to true posts setup, so repeated start() calls
        // are no-ops.
        if (running.compareAndSet(false, true)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Constructing RemoteGoal immediately fires the initial subscriber-count
                    // request.
                    remote = new RemoteGoal();
                    GoalPoller.getInstance().addListener(GoalDataHelper.this);

                    local = new LocalGoal();
                    LiveGoalInfoSource.getInstance().addListener(GoalDataHelper.this);

                    // The first notification carries a remote record whose totalText is still null
                    // until a count arrives.
                    notifyListeners();
                }
            });
        }
    }

    public void stop() {
        // running turns false at once, so apply runnables already queued bail out even before this
        // teardown runs.
        if (running.compareAndSet(true, false)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    local = null;
                    remote = null;
                    LiveGoalInfoSource.getInstance().removeListener(GoalDataHelper.this);
                    GoalPoller.getInstance().removeListener(GoalDataHelper.this);

                    notifyListeners();
                }
            });
        }
    }

    @Override
    public void onGoalUpdate(final LiveGoalInfo goal) {
        // Re-posting keeps goal updates serialized with amount updates and with start/stop on the
        // single handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyGoal(goal);
            }
        });
    }

    @Override
    public void onAmountUpdate(final int amount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyAmount(amount);
            }
        });
    }

    @Override
    public void onError() {
        // Poll failures leave the current goal data unchanged.
    }

    private void applyGoal(LiveGoalInfo goal) {
        if (!running.get()) {
            return;
        }

        // Type 3 is ignored, type 1 bumps the subscriber count, type 0 adds to the donation total,
        // and any other type is only logged.
        if (goal.getType() == 3) {
            return;
        } else if (goal.getType() == 1) {
            // A baseAmount of -1 means no subscriber count has been received yet, so there is
            // nothing to add one to.
            if (remote == null || remote.baseAmount == -1) {
                return;
            }
            // Counts one new subscriber by queueing the shown count plus one; for example,
            // amountText "120" queues applyAmount(121). notifyListeners below still runs first
            // with the unchanged record.
            onAmountUpdate(Integer.valueOf(remote.amountText) + 1);
        } else if (goal.getType() == 0) {
            if (local == null) {
                return;
            }
            float total = local.baseAmount + LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getDonationGoalAmount();
            // amountText always starts with "$", so substring(1) yields the running sum; "$12.5"
            // plus a 5.0 donation gives 17.5.
            float amount = Float.valueOf(local.amountText.substring(1)) + goal.getAmount();
            local.amountText = "$" + FormatUtils.formatFloat(amount);
            local.totalText = "$" + FormatUtils.formatFloat(total);
            // Progress is the percentage from base to total, clamped to 0..100; with base 0, total
            // 50 and amount 17.5 it is 35.
            local.progress = (int) Math.max(0.0F, Math.min(100.0F, (amount - local.baseAmount) * 100.0F / (total - local.baseAmount)));
        } else {
            Logger.log("bad info " + goal.toString());
        }
        notifyListeners();
    }

    private void applyAmount(int amount) {
        if (!running.get()) {
            return;
        }

        // When the initial fetch has not set a baseline, the first polled count becomes one, so
        // progress measures subscribers gained since start.
        if (remote.baseAmount == -1) {
            remote.baseAmount = amount;
        }

        // Target is baseline plus the configured subscriber goal; for example, baseline 1000 and
        // goal 50 give 1050.
        int total = (int) (remote.baseAmount + LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getSubGoalAmount());
        remote.amountText = amount + "";
        remote.totalText = String.valueOf(total);
        // Continuing the example, amount 1020 gives (20 * 100) / 50 = 40 percent, clamped to
        // 0..100.
        remote.progress = (int) Math.max(0.0F, Math.min(100.0F, (amount - remote.baseAmount) * 100.0F / (total - remote.baseAmount)));

        notifyListeners();
    }

    public boolean isRunning() {
        return running.get();
    }

    public void addListener(GoalListener l) {
        listeners.add(l);
    }

    public void removeListener(GoalListener l) {
        listeners.remove(l);
    }

    /**
     * Listeners get the live records, not snapshots, and later updates mutate the same objects.
     */
    private void notifyListeners() {
        for (GoalListener l : listeners) {
            l.onUpdate(local, remote);
        }
    }

    /**
     * Starts with baseAmount -1 and a null totalText, marking that no subscriber count is known
     * yet.
     */
    class RemoteGoal extends GoalData {
        RemoteGoal() {
            baseAmount = -1;
            type = 1;
            amountText = "0";
            totalText = null;
            progress = 0;
            loadRemote();
        }

        private void loadRemote() {
            ApiClient.getService(UserApi.class)
                    .getSubscribeCount(LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getChannelId())
                    .enqueue(new Callback<SubscriberCountResponse>() {
                        @Override
                        public void onResponse(Call<SubscriberCountResponse> call, Response<SubscriberCountResponse> response) {
                            final SubscriberCountResponse body = response.body();
                            // Runs on Retrofit's callback thread, so the result is posted to the
                            // handler before it touches any fields.
                            if (body != null && body.hasSubscriberCount() && running.get()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A non-null totalText means a poll already set the
                                        // figures, so a late initial response is dropped rather
                                        // than resetting progress.
                                        if (totalText != null || !running.get()) {
                                            return;
                                        }
                                        baseAmount = body.result.subscribeCount;
                                        amountText = "" + (int) baseAmount;
                                        totalText = String.valueOf((int) baseAmount + LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getSubGoalAmount());
                                        progress = 0;
                                        notifyListeners();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Call<SubscriberCountResponse> call, Throwable error) {

                        }
                    });
        }
    }

    /**
     * Starts at "$0" with a zero base, and the total is the configured donation goal.
     */
    class LocalGoal extends GoalData {
        LocalGoal() {
            baseAmount = 0;
            type = 0;
            amountText = "$0";
            totalText = "$" + FormatUtils.formatFloat(LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getDonationGoalAmount());
            progress = 0;
        }
    }

    /**
     * baseAmount is package-private, so outside listeners see only type, the display texts and the
     * 0..100 progress.
     */
    public static class GoalData {
        public int type;
        public String amountText;
        public String totalText;
        public int progress;
        float baseAmount;
    }

    public interface GoalListener {
        /**
         * Called on the helper's handler thread, and either argument is null while the helper is
         * stopped.
         */
        void onUpdate(GoalData local, GoalData remote);
    }
}
