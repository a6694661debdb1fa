/*
 * Polls the YouTube subscriptions list on its own HandlerThread and turns newly seen subscribers
 * into goal events. start takes a two-channel reference into newestChannels, then starts the
 * PollingTask cycle. Each fetchData reads up to three pages into pageChannels, finds the earlier
 * newest channels among them, and moves the channels ahead of that point, or a fallback batch,
 * into newSubscribers. processData dispatches a LiveGoalInfo for each channel not already in
 * knownChannels and records it as known; release clears the lists and stops the thread.
 */
package com.briroro.recorder;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionListSource extends PollingTask<Object> {
    private static final String TAG = "SubscriptionListSource";

    /**
     * Created by start; processData does nothing while it is null.
     */
    private Handler pollHandler;
    /**
     * Channels collected across the pages of one fetchData call, in page order and with null
     * entries included; cleared at the start of each fetchData.
     */
    private List<SubscriptionChannel> pageChannels;
    /**
     * Channels the last poll found new, waiting for processData to dispatch and clear them.
     */
    private List<SubscriptionChannel> newSubscribers;
    /**
     * Up to two channels from the front of the last collected list, used as the marker for where
     * the previous poll ended.
     */
    private List<SubscriptionChannel> newestChannels;
    /**
     * Every channel already handed over; processData skips these. It stays null until
     * fetchReference runs.
     */
    private List<SubscriptionChannel> knownChannels;
    private volatile HandlerThread pollThread;

    private static volatile SubscriptionListSource instance;

    public static SubscriptionListSource getInstance() {
        if (instance == null) {
            synchronized (SubscriptionListSource.class) {
                if (instance == null) {
                    instance = new SubscriptionListSource();
                }
            }
        }

        return instance;
    }

    private SubscriptionListSource() {
        // The interval is getSyncInterval times 1000, so a setting of 30 gives 30000.
        setInterval(1000L * LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getSyncInterval());
    }

    private List<SubscriptionChannel> toChannelList(SubscriptionPage subscriptionPage) {
        List<SubscriptionChannel> channels = new ArrayList<SubscriptionChannel>();

        if (subscriptionPage != null) {

            List<SubscriptionItem> subscriptionItemList = subscriptionPage.items;
            // Null entries from toChannel are kept, so positions in the result match the page's
            // item positions.
            for (int index = 0; (subscriptionItemList != null
            && index < subscriptionItemList.size()); index++) {
                channels.add(toChannel(subscriptionItemList.get(index)));
            }
        }

        return channels;
    }

    private int findLastKnownPosition(List<SubscriptionChannel> channels) {

        int position = -1;
        if (channels == null || channels.size() <= 0) {
            Logger.log(TAG, "find return: " + position);
            return position;
        }

        refreshChannels(newestChannels);

        int thisFirstPos = -1;
        int thisSecondPos = -1;
        // Callers reach this only with newestChannels non-empty, since pollPage takes this path
        // only when its size is not 0.
        if (newestChannels.size() > 1) {
            thisFirstPos = channels.indexOf(newestChannels.get(0));
            thisSecondPos = channels.indexOf(newestChannels.get(1));
        } else {
            thisFirstPos = channels.indexOf(newestChannels.get(0));
        }

        Logger.log(TAG, "find firstPos:" +
                thisFirstPos + ", secondPos:" + thisSecondPos);

        // Example: newestChannels [A, B] and channels [X, Y, A, B] give positions 2 and 3, which
        // are adjacent, so 2; with B at 0 instead, the smaller position, 0, is taken; a single
        // match is used as is; no match gives -1.
        if (thisFirstPos != -1 && thisSecondPos != -1) {
            if (thisFirstPos + 1 == thisSecondPos) {
                position = thisFirstPos;
            } else {
                position = Math.min(thisFirstPos, thisSecondPos);
            }
        } else if (thisFirstPos != -1) {
            position = thisFirstPos;
        } else if (thisSecondPos != -1) {
            position = thisSecondPos;
        } else {
            // if not find.
            if (thisFirstPos == -1 && thisSecondPos == -1) {
                position = -1;
            }
        }

        return position;
    }

    private SubscriptionChannel toChannel(SubscriptionItem subscriptionItem) {
        SubscriptionChannel channel = null;
        // Returns null when the item or its snippet is missing, or when channelId or title is
        // empty.
        if (subscriptionItem == null
                || subscriptionItem.subscriberSnippet == null) {
            return channel;
        }

        SubscriberSnippet subscriberSnippet = subscriptionItem.subscriberSnippet;
        if (subscriberSnippet != null
                && !TextUtils.isEmpty(subscriberSnippet.channelId)
                && !TextUtils.isEmpty(subscriberSnippet.title)) {

            channel = new SubscriptionChannel();
            channel.channelId = subscriberSnippet.channelId;
            channel.channelTitle = subscriberSnippet.title;
        }

        return channel;
    }

    private void pollPage(String nextToken, int pollCount) {
        if (pageChannels == null) {
            return;
        }

        // pollCount is the number of pages already read, so pollNum is this page's 1-based number.
        int pollNum = pollCount + 1;
        long firstPollNum = 10;
        long secondPollNum = 50;
        SubscriptionPage subscriptionPage = null;
        try {
            Logger.log(TAG, "poll data on page:" + pollNum);

            // The first page asks for 10 results and each later page for 50.
            firstPollNum = pollNum == 1 ? firstPollNum : secondPollNum;
            YoutubeReporter.reportList("subscriptions", "subscriptionListLiving");
            subscriptionPage = toPage(YouTubeApi.getRecentSubscribers(nextToken,
                    firstPollNum));
            // Pages accumulate: every recursive call appends to the same pageChannels list.
            pageChannels.addAll(toChannelList(subscriptionPage));
        } catch (Exception ignored) {
        }

        // A failed request leaves subscriptionPage null, so this returns without touching
        // newSubscribers or newestChannels; an empty collected list returns the same way.
        if (subscriptionPage == null
                || pageChannels.size() == 0) {
            return;
        }

        if (newestChannels.size() == 0) {
            // no reference yet: remember the newest two and take up to ten as new.
            replaceNewest(pageChannels);

            flushPending();
        } else {

            int finalPosition = findLastKnownPosition(pageChannels);
            Logger.log(TAG, "find last newest subscriber position:" +
                    finalPosition);

            // Example: with finalPosition 3 and newSubscribers empty, items 2, 1 and 0 are added
            // and the reverse turns them into 0, 1, 2; a position of 0 adds nothing and only
            // replaces newestChannels.
            if (finalPosition >= 0) {
                if (pageChannels.size() > 0) {
                    for (int i = (finalPosition - 1); i > -1; i--) {
                        newSubscribers.add(pageChannels.get(i));
                    }
                    try {
                        Collections.reverse(newSubscribers);
                    } catch (Exception ignored) {
                    }

                    replaceNewest(pageChannels);
                }
            } else if (subscriptionPage.nextToken == null) {
                // no more scroll to request.

                replaceNewest(pageChannels);

                flushPending();
            } else {

                Logger.log(TAG, "poll nums:" + pollNum);
                // After a third page with no match, the whole collection is taken as a fallback
                // batch; before that, the next page is requested with pollNum as the new count.
                if (pollNum >= 3) {
                    replaceNewest(pageChannels);
                    flushPending();
                } else {
                    pollPage(subscriptionPage.nextToken, pollNum);
                }
            }
        }
    }

    private void replaceNewest(List<SubscriptionChannel> channels) {
        newestChannels.clear();

        // The bound i <= 1 looks only at positions 0 and 1, and null entries there are skipped, so
        // 0 to 2 channels remain.
        int two = 1;
        for (int i = 0; (i < channels.size() && i <= two); i++) {
            SubscriptionChannel channel = channels.get(i);
            if (channel != null) {
                newestChannels.add(channel);
            }
        }
    }

    private void flushPending() {
        // At most the first 10 collected channels are taken; the reverse then flips the order of
        // the whole newSubscribers list, including anything already waiting there.
        if (pageChannels.size() >= 10) {
            newSubscribers.addAll(pageChannels.subList(0, 10));
        } else {
            newSubscribers.addAll(pageChannels);
        }
        try {
            Collections.reverse(newSubscribers);
        } catch (Exception ignored) {
        }
    }

    private void refreshChannels(List<SubscriptionChannel> collectedChannels) {
    }

    @Override
    protected void fetchData() {
        boolean autoStateEnable = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isAutoInitEnabled();
        if (!autoStateEnable) {
            return;
        }

        boolean authorized = YoutubeLiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isDonationInfoEnabled()
                || AuthSettingsManager.getInstance(FenixRecorderApplication.getAppContext()).isDonationInfoEnabled();
        if (!authorized) {
            Logger.log(TAG, "user refuse auth offline access and other reason.");
        } else {
            // Lists are created here if missing; if fetchReference failed before setting
            // newestChannels, the empty list created here sends the first poll down the
            // no-reference path.
            if (pageChannels == null) {
                pageChannels = new ArrayList<SubscriptionChannel>();
            }

            if (newSubscribers == null) {
                newSubscribers = new ArrayList<SubscriptionChannel>();
            }

            if (newestChannels == null) {
                newestChannels = new ArrayList<SubscriptionChannel>();
            }


            pageChannels.clear();

            pollPage(null, 0);

        }
    }

    @Override
    protected void processData() {
        // Needs knownChannels from fetchReference and pollHandler from start.
        if (newSubscribers == null
                || knownChannels == null
                || pollHandler == null) {
            return;
        }

        List<LiveChannelInfo> newSubscriberInfoList = null;

        if (newSubscribers != null) {
            Logger.log(TAG, "result subscriber counts:" +
                    newSubscribers.size());

            newSubscriberInfoList = new ArrayList<LiveChannelInfo>();

            for (int i = 0; i < newSubscribers.size(); i++) {
                SubscriptionChannel channel = newSubscribers.get(i);

                // Membership uses SubscriptionChannel.equals, which compares id and title, so a
                // channel whose title changed counts as new.
                if (channel != null
                        && !knownChannels.contains(channel)) {
                    LiveGoalInfo liveGoalInfo = new LiveGoalInfo();
                    liveGoalInfo.setType(1);
                    liveGoalInfo.setName(channel.channelTitle);
                    LiveGoalInfoSource.getInstance().dispatchGoal(liveGoalInfo);


                    LiveChannelInfo channelInfo = new LiveChannelInfo();
                    channelInfo.channelId = channel.channelId;
                    channelInfo.userName = channel.channelTitle;
                    newSubscriberInfoList.add(channelInfo);
                }
            }

            // Every waiting channel becomes known, dispatched or not, and the pending list is
            // emptied so the next poll starts fresh.
            knownChannels.addAll(newSubscribers);

            newSubscribers.clear();
        }
    }


    class SubscriptionChannel {
        String channelId;
        String channelTitle;

        private SubscriptionChannel() {
        }

        /**
         * Two channels are equal when both id and title match, and TextUtils.equals treats two
         * nulls as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj != null
                    && obj instanceof SubscriptionChannel) {
                SubscriptionChannel channel = (SubscriptionChannel) obj;
                if (TextUtils.equals(channel.channelTitle, channelTitle)
                        && TextUtils.equals(channel.channelId, channelId)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("channelId=");
            builder.append(channelId);
            builder.append(",");
            builder.append("channelTitle=");
            builder.append(channelTitle);

            return builder.toString();
        }
    }

    public void start() {
        boolean authorized = AuthSettingsManager.getInstance(FenixRecorderApplication.getAppContext()).isDonationInfoEnabled()
                || YoutubeLiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isDonationInfoEnabled();

        // The null check on pollThread stops repeated start calls from creating a second thread
        // while one exists.
        if (authorized
                && pollThread == null) {

            pollThread = new HandlerThread(TAG);
            pollThread.start();
            pollHandler = new Handler(pollThread.getLooper());
            pollHandler.post(() -> fetchReference());
        }
    }

    private void fetchReference() {
        // we just fetch one time reference subscriber.
        try {
            Logger.log(TAG, "first poll refrence::::::::::::");
            YoutubeReporter.reportList("subscriptions", "subscriptionListLiving");
            // knownChannels starts empty each time the reference is taken, and newestChannels is
            // seeded from a request for two results.
            knownChannels = new ArrayList<SubscriptionChannel>();
            newestChannels = toChannelList(toPage(YouTubeApi.getRecentSubscribers(null, 2)));
            Logger.log(TAG, "subscription reference:");
            refreshChannels(newestChannels);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Polling starts whether or not the reference fetch succeeded, unless release ran meanwhile.
        if (Thread.currentThread() != pollThread) {
            return;
        }
        super.start(null);
    }

    public void release() {

        // Setting pollThread to null makes a fetchReference still running on the old thread return
        // before it starts the poll cycle.
        if (pollThread != null) {
            pollThread.quit();
            pollThread = null;
        }

        if (pollHandler != null) {
            // Drops pending fetchReference or other queued work; the handler object itself is
            // kept.
            pollHandler.removeCallbacksAndMessages(null);
        }

        if (pageChannels != null) {
            pageChannels.clear();
        }

        if (newSubscribers != null) {
            newSubscribers.clear();
        }

        if (newestChannels != null) {
            newestChannels.clear();
        }

        if (knownChannels != null) {
            knownChannels.clear();
        }

        // The lists are emptied but kept, so a later start can reuse them.
        super.stop();
    }

    /**
     * One response page: its next-page token, which pollPage treats as the last page when null,
     * and its raw items.
     */
    class SubscriptionPage {
        String nextToken;
        List<SubscriptionItem> items;

        SubscriptionPage(String nextToken, List<SubscriptionItem> items) {
            this.nextToken = nextToken;
            this.items = items;
        }
    }

    private SubscriptionPage toPage(SubscriptionListResponse response) {
        final SubscriptionPage subscriptionPage;
        // A null response gives a null page, which toChannelList turns into an empty list.
        if (response != null) {
            subscriptionPage = new SubscriptionPage(response.nextPageToken, response.items);
        } else {
            subscriptionPage = null;
        }
        return subscriptionPage;
    }

}
