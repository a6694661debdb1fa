/*
 * Process-wide source of donation rank lists for registered listeners. start subscribes to live
 * goal events and requests the rank list; each live event is forwarded as a one-item list, and
 * each successful response is turned into LiveGoalInfo items of type 0 carrying amount and sender
 * name and sent to every listener. stop only removes the live event subscription.
 */
package com.briroro.recorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DonationRankRepository {

    // whether a rank request is running.
    private boolean loading = false;

    /**
     * A concurrent set lets listeners be added or removed while another thread iterates it to
     * notify.
     */
    private Set<RankListListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<RankListListener, Boolean>());

    private LiveGoalListener updater;

    private static volatile DonationRankRepository instance;

    public DonationRankRepository() {
        // Kept in a field so stop removes the same listener instance that start added.
        updater = info -> notifyRankUpdate(info);
    }

    private void notifyRankUpdate(LiveGoalInfo info) {
        for (RankListListener listener : listeners) {
            listener.onUpdateRankList(Collections.singletonList(info));
        }
    }

    public static DonationRankRepository getInstance() {
        synchronized(DonationRankRepository.class) {
            if (instance == null) {
                instance = new DonationRankRepository();
            }
        }
        return instance;
    }

    public void start() {
        LiveGoalInfoSource.getInstance().addListener(updater);
        // The default record bitrate is passed as the mode; a value of 1 means no request is sent.
        fetchRank(LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getDefaultRecordBitrate());
    }

    public void stop() {
        LiveGoalInfoSource.getInstance().removeListener(updater);
    }

    public void addListener(RankListListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RankListListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fetches the donation rank list; skipped for mode 1 or while a request is running.
     * @param mode mode
     */
    public void fetchRank(int mode) {
        if (mode == 1) {
            return;
        }

        // Only one request at a time: later calls return until onSuccess or onFailure clears
        // loading.
        if (loading) {
            return;
        }
        loading = true;
        new DonateRankRequest(new GeneralRequest.Callback<DonationListResponse>() {
            @Override
            public void onSuccess(DonationListResponse object) {
                List<DonationListResponse.Donation> donations = object.result;
                if (donations == null) {
                    // A null result goes through onFailure, which logs and clears loading.
                    onFailure("result is null:");
                    return;
                }
                Logger.log("DonationRank", Thread.currentThread() + " donation rank list:" + donations);
                List<LiveGoalInfo> dataList = new ArrayList<>();
                for (DonationListResponse.Donation donation : donations) {
                    LiveGoalInfo item = new LiveGoalInfo();
                    item.setType(0);
                    item.setAmount(Float.valueOf(donation.amount));
                    item.setName(donation.senderName);
                    dataList.add(item);
                }
                // Listeners get the whole converted list here, unlike live events, which arrive
                // one at a time.
                for (RankListListener listener : listeners) {
                    listener.onUpdateRankList(dataList);
                }
                loading = false;
            }

            @Override
            public void onFailure(String e) {
                Logger.log("DonationRank", Thread.currentThread() + " fail:" + e);
                loading = false;
            }
        }, mode).execute();

    }

    public interface RankListListener {
        void onUpdateRankList(List<LiveGoalInfo> list);
    }
}
