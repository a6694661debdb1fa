/*
 * Polls a YouTube live chat and sends messages into it, on top of ChatPollTask. fetchData requests
 * the page after pageToken, drops messages whose ids are in chatHistory and leaves the rest in
 * pendingChats. processData then removes incomplete messages, converts and posts them to the
 * ChatListCallback through ThreadUtils, and adds their number to reportedCount. sendMessage stores
 * the caller's callback under callbackLock, logs in first if needed and hands the text to the
 * inherited postMessage. onMessage inserts the text, feeds the echoed message through processData
 * and reports success or a failure code.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import com.briroro.recorder.module.live.platforms.youtube.exception.LiveChatException;
import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class YouTubeChatPoller extends ChatPollTask  {

    /**
     * Ids already seen, used by removeDuplicateChats; only messages passed to addChat are stored
     * here, and it is halved once it passes 1000 entries.
     */
    private List<LiveChatMessage> chatHistory ;
    private LiveBroadcastSettings chatSource;
    /**
     * Handoff from fetchData or addChat to processData, which consumes it and sets it back to
     * null.
     */
    private List<LiveChatMessage> pendingChats;
    /**
     * Null until the first page arrives and again after close.
     */
    private String pageToken;
    private YoutubeReporter.OnReportListener reporter;
    /**
     * Together with errorReported, keeps reportError from sending the same reason twice in a row.
     */
    private String lastErrorReason;
    private boolean errorReported = false;

    /**
     * Running number of dispatched messages; totalCount only holds the intermediate sum inside
     * processData.
     */
    private int reportedCount = 0;
    private int totalCount = 0;

    public YouTubeChatPoller(LiveBroadcastSettings chatSource) {
        chatHistory = new LinkedList<>();
        this.chatSource = chatSource;
        long checkInterval = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveCheckInterval();
        // Capped at 10 before scaling by 1000: a setting of 30 gives 10000, while 5 gives 5000.
        final long interval = Math.min(10, checkInterval) * 1000;
        Logger.log("ytblvchtmngr", "YouTube chat poll interval:" + checkInterval + " delay:" + interval);
        this.interval = interval;
    }

    public void setReporter(YoutubeReporter.OnReportListener reporter) {
        this.reporter = reporter;
    }

    @Override
    protected void fetchData() {

        Logger.log("ytblvchtmngr", "POLL CHAT......");
        // These early returns leave pendingChats as it was.
        if (!LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isAutoInitEnabled()) {
            Logger.log("ytblvchtmngr", "user refuse auth offline access.");
            return;
        }
        if (chatSource.getLiveChatId() == null) {
            Logger.log("ytblvchtmngr", "Failed to poll chat,chat id is null.");
            return;
        }
        LiveChatResponse.LiveChatPage nextPage = requestChatPage(chatSource.getLiveChatId(), pageToken);
        Logger.log("ytblvchtmngr", "this token = " + pageToken);
        // A null page or an unchanged token counts as no new data, and pendingChats is cleared so
        // processData dispatches nothing.
        if (nextPage != null && !TextUtils.equals(pageToken, nextPage.nextPageToken)) {
            Logger.log("ytblvchtmngr", "next token = " + nextPage.nextPageToken);
            pendingChats = nextPage.items;
            // Filters the page in place against chatHistory before the token is advanced.
            removeDuplicateChats(pendingChats);

            pageToken = nextPage.nextPageToken;

            onMessagesReceived(pendingChats);
        } else {
            pendingChats = null;
        }
    }

    private void onMessagesReceived(List<LiveChatMessage> chats) {
    }

    @Override
    protected void processData() {
        Logger.log("ytblvchtmngr", "notifyResult ....");
        // A null list is returned unchanged, and the check below then skips dispatch.
        removeInvalidChats(pendingChats);
        if (pendingChats != null && !pendingChats.isEmpty()) {
            dispatchMessages(pendingChats);
            // Adds this batch to the running total: 5 reported plus 3 new gives 8, and
            // notifyCount(8) is posted. The inequality holds whenever the batch is non-empty.
            totalCount = reportedCount;
            totalCount += pendingChats.size();
            if (reportedCount != totalCount) {
                reportedCount = totalCount;
                notifyCount(reportedCount);
            }
        }

        pendingChats = null;
    }

    private List<LiveChatMessage> removeInvalidChats(List<LiveChatMessage> chats) {
        List<LiveChatMessage> invalidChats = null;
        if (chats != null) {
            for (LiveChatMessage message : chats) {
                // 删除所有不符合规则的消息
                if (message == null || message.authorDetails == null || message.snippet == null ||
                        TextUtils.isEmpty(message.snippet.displayMessage) ||
                        TextUtils.isEmpty(message.authorDetails.displayName)) {
                    if (invalidChats == null) {
                        invalidChats = new ArrayList<>();
                    }
                    invalidChats.add(message);
                }
            }
        }

        if (invalidChats != null) {
            // Removed after the loop, because removing during the for-each would throw
            // ConcurrentModificationException.
            chats.removeAll(invalidChats);
        }

        return chats;
    }

    private void removeDuplicateChats(List<LiveChatMessage> chats) {
        List<LiveChatMessage> duplicates = null;
        if (chats != null) {
            for (LiveChatMessage message : chats) {
                for (LiveChatMessage hit : chatHistory) {
                    // Each message is matched by id against every stored entry, so one check costs
                    // the size of the history.
                    if (message != null && hit != null && TextUtils.equals(message.id, hit.id)) {
                        if (duplicates == null) {
                            duplicates = new ArrayList<>();
                        }
                        duplicates.add(message);
                    }
                }
            }
        }

        if (duplicates != null) {
            chats.removeAll(duplicates);
        }

        // 限制消息历史记录防止越来越大。
        if (chatHistory.size() > 1000) {
            int count = chatHistory.size();
            for (int i = 0; i < count / 2; i++) {
                chatHistory.remove(0);
            }
        }
    }

    private void dispatchMessages(List<LiveChatMessage> chats) {
        // Converted into a new list before posting, so the runnable doesn't read pendingChats,
        // which processData clears right after.
        final List<ChatMessage> messages = new ArrayList<>();
        if (chats != null) {
            for (LiveChatMessage chat : chats) {
                messages.add(toChatMessage(chat));
            }
        }

        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // data is the inherited callback set by setListener and may be null or replaced by
                // the time this runs.
                if (data != null) {
                    data.onListLoaded(messages);
                }
            }
        });
    }

    private ChatMessage toChatMessage(LiveChatMessage chat) {
        final ChatMessage message = new ChatMessage();
        // Every message gets order 1; a missing author or snippet leaves those fields unset.
        message.order = 1;
        if (chat != null) {
            if (chat.authorDetails != null) {
                message.authorName = chat.authorDetails.displayName;
                message.authorChannelId = chat.authorDetails.channelId;
            }

            if (chat.snippet != null) {
                message.content = chat.snippet.displayMessage;
            }
        }
        return message;
    }

    private void notifyCount(final int count) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    data.onUpdate(count, 1);
                }
            }
        }) ;
    }

    private LiveChatResponse.LiveChatPage requestChatPage(String chatId, String nextPageToken) {
        try {
            // A list call is reported before each request, whether or not the request succeeds.
            if (reporter != null) {
                reporter.onReport("list", "liveChat", "liveChatListLiving");
            }
            LiveChatResponse response = ApiClient.getService(YoutubeChatApi.class)
                    .getChatMessages(chatId, nextPageToken, true).execute().body();
            // A null body, an unsuccessful response or a missing result all give null. So does any
            // exception, which first goes to reportError.
            if (response != null) {
                if (response.isSuccess()) {
                    LiveChatResponse.LiveChatPage page = response.result;
                    if (page != null) {
                        return page;
                    }
                }
            }

        } catch (Exception e) {
            reportError(e);
        }

        return null;
    }

    public void sendMessage(final String message, final ChatMessageListener callback) {
        final YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(FenixRecorderApplication.getAppContext());
        // Only one callback is pending at a time; a later sendMessage replaces the earlier one.
        synchronized (callbackLock) {
            pendingCallback = callback;
        }
        if (loginManager.isReadyToUse()) {
            sendMessageInternal(message);
        } else {
            loginManager.loginYouTube(new ResultCallback() {
                @Override
                public void onSuccess() {
                    sendMessageInternal(message);
                }

                @Override
                public void onError(int code, String message) {
                    // A failed login ends the send with code 16 and no insert attempt.
                    Logger.log("ytblvchtmngr", "send failed, not login.");
                    notifyFailure(16, null, callback);
                }
            });
        }
    }

    @Override
    protected void onMessage(String message) {
        final ChatMessageListener callback;
        synchronized (callbackLock) {
            // Read once under the lock, so a concurrent sendMessage can't swap the callback
            // mid-send.
            callback =pendingCallback;
        }

        try {
            // Codes mark where the send stopped: 17 for a missing chat id, 18 for a null insert
            // result, 19 for an exception.
            if (chatSource == null || TextUtils.isEmpty(chatSource.getLiveChatId())) {
                notifyFailure(17, null, callback);
                return;
            }
            if (reporter != null) {
                reporter.onReport("insert", "liveChat", "liveChatInsertLiving");
            }
            LiveChatMessage chat = YouTubeApi.insertChatMessage(chatSource.getLiveChatId(), message);
            if (chat == null) {
                notifyFailure(18, null, callback);
            } else {
                // The echoed message gets a fresh author whose displayName comes from settings; it
                // survives removeInvalidChats only if that name and the snippet text are
                // non-empty.
                chat.authorDetails = new LiveChatMessage.ChatAuthor();
                chat.authorDetails.displayName = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveChatToken();
                // addChat replaces pendingChats with this single message and records it in
                // chatHistory. processData then posts and counts it at once, and a later poll
                // returning the same id drops it.
                addChat(chat);
                processData();

                Logger.log("ytblvchtmngr", "send success...");
                Logger.log("ytblvchtmngr", String.format("chat = %s,  %s , %s", chat.id, chat.authorDetails.displayName, chat.snippet.displayMessage));
                notifySuccess(toChatMessage(chat), callback);
            }
        } catch (Exception e) {
            Logger.log("ytblvchtmngr", "send exception...");
            notifyFailure(19, e, callback);
            // A crash report goes out only when the message differs from that of the previous send
            // error.
            if (!TextUtils.equals(lastSendError, e.getMessage())) {
                lastSendError = e.getMessage();
                AnalyticsReporter.reportCrash(e);
            }
        }
    }

    private void sendMessageInternal(final String message) {
        postMessage(message);
    }

    private void notifySuccess(final ChatMessage message, final ChatMessageListener callback) {
        ThreadUtils.post(() -> deliverSuccess(callback, message)) ;
        // The callback travels inside the posted task, so clearing the pending one here doesn't
        // stop its delivery.
        clearCallback();
    }

    private static void deliverSuccess(ChatMessageListener callback, ChatMessage message) {
        if (callback != null) {
            callback.onLoaded(message);
        }
    }

    public void notifyFailure(final int code, final Exception e, final ChatMessageListener callback) {
        ThreadUtils.post(() -> deliverFailure(callback, code, e)) ;
        clearCallback();
    }

    private static void deliverFailure(ChatMessageListener callback, int code, Exception e) {
        if (callback != null) {
            callback.onError(code, e);
            Logger.log("ytblvchtmngr", "send faild, code = " + code);
        }
    }

    private String lastSendError;

    private ChatMessageListener pendingCallback = null;
    private final Object callbackLock = new Object();

    public void setListener(ChatListCallback callback) {
        data = callback;
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void close() {
        super.close();
        reportedCount = 0;
        totalCount = 0;
        // Clearing the token makes the next fetch request without one, and the counts restart from
        // zero.
        pageToken = null;
    }

    private void addChat(LiveChatMessage chat) {
        if (chat == null) {
            return;
        }

        pendingChats = new ArrayList<>(1);
        pendingChats.add(chat);
        chatHistory.add(chat);
    }

    private void clearCallback() {
        synchronized (callbackLock) {
            pendingCallback = null;
        }
    }

    private void reportError(Exception e) {
        int errorCode = -1;
        String errorReason = null;
        String errorMessage = null;
        // Only YouTube JSON errors supply code, message and reason; any other exception reports as
        // -1 with a null reason.
        if (e instanceof YouTubeJsonResponseException) {
            final YoutubeErrorDetails errorDetails = new YoutubeErrorDetails((YouTubeJsonResponseException) e);
            errorCode = errorDetails.getCode();
            errorMessage = errorDetails.getMessage();
            errorReason = errorDetails.getReason();
        }

        // Skipped when the previous report had the same reason. Because of this, after one
        // non-YouTube error, later ones with their null reason are skipped until a different
        // reason is reported.
        if (errorReported && TextUtils.equals(lastErrorReason, errorReason)) {
            return;
        }
        errorReported = true;
        lastErrorReason = errorReason;

        // The action string is the code, plus "_" and the message when the message has non-blank
        // text; e.g. code 403 and message "x" give "403_x".
        String reportAction = String.valueOf(errorCode);
        if (errorMessage != null && errorMessage.trim().length() >0) {
            reportAction = reportAction + "_" + errorMessage;
        }
        LiveAnalytics.reportError("youtube", reportAction, new LiveChatException(errorReason, e));
    }

    @Override
    public String getFormattedCount() {
        // Formats reportedCount, which close resets to zero.
        return FormatUtils.formatOneDecimal(reportedCount);
    }
}
