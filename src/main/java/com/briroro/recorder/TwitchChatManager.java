/*
 * Polls Twitch chat for the account's channel on the ChatPollTask schedule and turns new messages
 * into ChatMessage lists for the listener. Each fetchData call requests the latest 50 messages,
 * sorts them and hands them to handleMessages. That method keeps lastTimestamp and chatTotal
 * across polls: the first poll after start only sets the baseline, and later polls deliver
 * messages newer than it and raise the running total. Results and total changes are posted to the
 * main thread. start resets the baseline, and close resets the timestamp and both counters.
 */
package com.briroro.recorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwitchChatManager extends ChatPollTask {

    private TwitchAccount account;
    /**
     * Both counters stay -1 until the first poll; getChatTotal and getFormattedCount report -1
     * until then.
     */
    protected int chatTotal = -1;
    protected int currentTotal = -1;
    private long lastTimestamp;

    public TwitchChatManager(TwitchAccount _account) {
        account = _account;
        // The preference is in seconds and the parent's interval is in milliseconds, so 5 becomes
        // 5000.
        long interval = TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).getCheckInterval();
        Logger.log("twilichatmanager", "Twitch chat poll interval:" + interval + "s.");
        this.interval = interval * 1000;
    }

    /**
     * One-off fetch of the latest 50 messages, handled by MessageListResponse.callback rather than
     * by handleMessages, so it does not change the counters.
     */
    public void initChat() {
        Logger.log("twilichatmanager", "init: getName" + account.getName());
        Call<MessageListResponse> call = ApiClient.getService(TwitchApi.class).getChatMessages(account.getName(), 50);
        call.enqueue(MessageListResponse.callback);
    }

    @Override
    public void start(ChatListCallback callback) {
        super.start(callback);

        // Resetting here makes the first poll after every start a baseline poll that delivers no
        // messages.
        lastTimestamp = -1;

        Logger.log("twilichatmanager", "startPoll: getName" + account.getName());
        Logger.log("twilichatmanager", "startPoll: getDisplayName" + account.getDisplayName());
        Logger.log("twilichatmanager", "startPoll: getId" + account.getId());
    }

    @Override
    protected void fetchData() {

        Logger.log("twilichatmanager", "POLL data......");
        Call<MessageListResponse> call = ApiClient.getService(TwitchApi.class).getChatMessages(account.getName(), 50);
        call.enqueue(new Callback<MessageListResponse>() {
            @Override
            public void onResponse(Call<MessageListResponse> call, Response<MessageListResponse> response)  {
                // A missing response, body or message list is routed to onFailure, which only
                // logs, so that poll changes nothing.
                if (response == null) {
                    onFailure(call, new NullPointerException());
                } else {
                    MessageListResponse res = response.body();
                    if (res == null || res.messages == null) {
                        onFailure(call, new NullPointerException());
                    } else {
                        List<MessageListResponse.TimedMessage> list = res.messages;
                        if (list.size() == 0) {
                            Logger.log("twilichatmanager", "onResponse: no message");
                        } else {
                            // handleMessages treats the last element as the newest, so this sort
                            // must order messages by ascending timestamp.
                            Collections.sort(list);
                            handleMessages(list);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<MessageListResponse> call, Throwable t) {
                Logger.log("twilichatmanager", "obtain chat message error." + t.getMessage());
            }
        });

    }

    @Override
    protected void processData() {
        Logger.log("twilichatmanager", "notifyResult");
    }

    private void postMessages(final List<ChatMessage> messages) {
        // Messages are always posted, even when the list is empty, such as after a baseline poll.
        ThreadUtils.runOnMainThread(() -> deliverMessages(messages));
    }

    private void deliverMessages(final List<ChatMessage> messages) {
        if (data != null) {
            data.onListLoaded(messages);
        }
    }

    private void postTotal(final int total) {
        ThreadUtils.runOnMainThread(() -> deliverTotal(total));
    }

    private void deliverTotal(int total) {
        if (data != null) {
            // The listener gets the total through both onUpdate, with order value 3 like the
            // messages, and onStatus.
            data.onUpdate(total, 3);
            data.onStatus(total);
        }
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void close() {
        super.close();

        // Unlike stop, close forgets the counters, so the next session counts from 0 again.
        chatTotal = -1;
        currentTotal = -1;
        lastTimestamp = -1;
    }

    /**
     * Example: with lastTimestamp 100 and sorted stamps 90, 110 and 120, two messages are
     * delivered, lastTimestamp becomes 120 and chatTotal goes from 0 to 2. Each poll compares
     * against the stored lastTimestamp, not the running tempTimestamp.
     */
    private void handleMessages(List<MessageListResponse.TimedMessage> sortedMessages) {
        // The first poll only records the newest timestamp; later polls deliver messages newer than it.
        List<ChatMessage> results = new ArrayList<>();
        long tempTimestamp = lastTimestamp;

        // A -1 counter means nothing has been counted yet, so counting starts from 0.
        int tempChatTotal = chatTotal == -1 ? 0 : chatTotal;
        if (tempTimestamp == -1 && sortedMessages.size() > 0){
            tempTimestamp = sortedMessages.get(sortedMessages.size() - 1).timestamp;
            Logger.log("twilichatmanager", "update time = " + tempTimestamp);
        } else  {
            for (int i = 0; i < sortedMessages.size(); ++i) {
                MessageListResponse.TimedMessage message = sortedMessages.get(i);
                long stamp = message.timestamp;
                if (lastTimestamp < stamp) {
                    ChatMessage msg = new ChatMessage();
                    // Order 3 matches the order value passed with totals in deliverTotal.
                    msg.order = 3;
                    msg.authorName = message.name;
                    msg.content = message.message;
                    results.add(msg);
                    tempTimestamp = message.timestamp;

                }
            }
        }

        tempChatTotal += results.size();
        lastTimestamp = tempTimestamp;
        currentTotal = tempChatTotal;
        Logger.log("twilichatmanager", "current stemp = " + lastTimestamp + " " + currentTotal + " " + chatTotal);
        postMessages(results);

        // The total is posted only when it changes; the first poll moves it from -1 to 0 and so
        // posts 0.
        if (chatTotal != currentTotal) {
            chatTotal = currentTotal;

            Logger.log("twilichatmanager", "mChatTotal = " + chatTotal);
            postTotal(chatTotal);
        }
    }

    public int getChatTotal() {
        return chatTotal;
    }

    @Override
    public String getFormattedCount() {
        // Formats the raw total; before any poll this is the -1 sentinel.
        return FormatUtils.formatOneDecimal(chatTotal);
    }

}
