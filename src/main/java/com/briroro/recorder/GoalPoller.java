/*
 * Polls the subscriber count for the configured channel on a background Timer and fans the result
 * out to registered listeners. The timer starts when the singleton is built, fires at once and
 * then every 8 seconds, and skips ticks while no one listens. A response with a count goes to
 * onAmountUpdate. A missing body, a missing count or a network failure goes to onError.
 */
package com.briroro.recorder;

import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GoalPoller {
    private static GoalPoller instance = new GoalPoller();
    /**
     * Created in the constructor, so its thread and schedule begin as soon as the class loads.
     */
    private final Timer timer;
    private Set<RemoteAmountListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private GoalPoller() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Without listeners, a tick issues no request at all.
                if (listeners.size() == 0) {
                    return;
                }

                // The channel id is re-read on every tick, so a changed channel takes effect on
                // the next poll.
                final String channelId = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getChannelId();
                ApiClient.getService(UserApi.class)
                        .getSubscribeCount(channelId)
                        .enqueue(new Callback<SubscriberCountResponse>() {
                            @Override
                            public void onResponse(Call<SubscriberCountResponse> call, Response<SubscriberCountResponse> response) {
                                SubscriberCountResponse body = response.body();
                                // A response without a body or count is reported the same way as a
                                // network failure.
                                if (body != null && body.hasSubscriberCount()) {
                                    notifyAmount(body.result.subscribeCount);
                                } else {
                                    notifyError();
                                }
                            }

                            @Override
                            public void onFailure(Call<SubscriberCountResponse> call, Throwable error) {
                                notifyError();
                            }
                        });
            }
        }, 0, 8000);
    }

    public static GoalPoller getInstance() {
        return instance;
    }

    private void notifyAmount(int amount) {
        // Listeners run on whatever thread Retrofit delivers the callback on; GoalDataHelper
        // re-posts to its own handler.
        for (RemoteAmountListener l : listeners) {
            l.onAmountUpdate(amount);
        }
    }

    private void notifyError() {
        for (RemoteAmountListener l : listeners) {
            l.onError();
        }
    }

    public void addListener(RemoteAmountListener l) {
        listeners.add(l);
    }

    public void removeListener(RemoteAmountListener l) {
        listeners.remove(l);
    }

    public interface RemoteAmountListener {
        void onAmountUpdate(int amount);

        void onError();
    }
}
