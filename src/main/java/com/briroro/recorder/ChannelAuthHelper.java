/*
 * Supplies the signed-in user's YouTube channel (id, title, thumbnail) to a ChannelCallback.
 * loadChannel answers at once on the caller's thread when all three values are already stored in
 * settings. Otherwise a new thread runs ChannelFetchTask through executeAndNotify, which posts a
 * success, empty or error result to the main thread. When the failure carries a
 * UserRecoverableAuthIOException, the callback is parked in the static pendingCallback, a one-shot
 * "LIVE_AUTH" receiver is registered and the authorization screen is launched. A positive result
 * broadcast then reruns the fetch for the parked callback. The static receiver and callback fields
 * are shared by all callers, so a new auth round replaces the earlier pending callback.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.briroro.recorder.components.activities.YoutubeAuthorizationActivity;
import com.briroro.recorder.module.live.platforms.youtube.exception.LiveChannelException;
import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class ChannelAuthHelper {
    /**
     * Bound to the main looper so that every callback issued by executeAndNotify runs on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static BroadcastReceiver authReceiver;
    private static ChannelCallback pendingCallback;


    public static void loadChannel(ChannelCallback callback) {
        if (callback == null) {
            return;
        }

        // The cached channel id and title are read from LiveSettings' live-chat id and token
        // values, and the thumbnail from AppSettings. A null in any of the three forces a network
        // fetch.
        String channelId = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveChatId();
        String title = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveChatToken();
        String thumbnailUrl = AppSettings.getInstance(FenixRecorderApplication.getAppContext()).getYoutubeChannelThumbnail();

        if (channelId != null && title != null && thumbnailUrl != null) {
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setChannelId(channelId);
            channelInfo.setTitle(title);
            channelInfo.setThumbnailUrl(thumbnailUrl);

            // This path calls back synchronously on the caller's thread, unlike the fetch path,
            // which posts to the main thread.
            callback.onSuccess(channelInfo);
        } else {
            // A plain new thread is used because executeAndNotify blocks on the network request.
            new Thread(() -> loadChannelAsync(callback)).start();
        }
    }

    private static void loadChannelAsync(ChannelCallback callback) {
        executeAndNotify(callback);
    }


    private static void unregisterAuthReceiver() {
        LocalBroadcaster.getInstance(FenixRecorderApplication.getAppContext())
                .unregisterReceiver(authReceiver);
        // Clearing the field makes the next registerAuthReceiver build a fresh receiver instead of
        // reusing this one.
        authReceiver = null;
    }

    private static void registerAuthReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LIVE_AUTH");
        if (authReceiver == null) {
            authReceiver = createAuthReceiver();
        }
        LocalBroadcaster.getInstance(FenixRecorderApplication.getAppContext())
                .registerReceiver(authReceiver, filter);
    }

    private static BroadcastReceiver createAuthReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                String action = intent.getAction();
                if (TextUtils.equals(action, "LIVE_AUTH")) {
                    // Only broadcasts tagged "channel_request" drive the retry; this is the same
                    // tag passed to YoutubeAuthorizationActivity.launch. A missing auth_result
                    // extra defaults to false and counts as a failed authorization.
                    String from = intent.getStringExtra("from");
                    Logger.debug("mcir", "action_live_auth:" + from);
                    if (TextUtils.equals(from, "channel_request")) {
                        boolean result = intent.getBooleanExtra("auth_result", false);
                        Logger.debug("mcir", "request live auth,result:" + result);
                        if (result) {
                            // Retried on a new thread because the fetch blocks. It reads
                            // pendingCallback as it stands when the thread runs.
                            new Thread(() -> reloadChannel()).start();
                        } else {
                            // 授权失败
                            pendingCallback.onEmpty();
                        }
                    }
                }
                //只接收一次
                unregisterAuthReceiver();
            }

            private void reloadChannel() {
                executeAndNotify(pendingCallback);
            }
        };
    }

    /**
     * Runs the fetch on the current thread and turns the outcome into exactly one callback
     * notification posted to the main thread. The exception is a recoverable auth error: then
     * notification waits for the auth broadcast.
     */
    private static void executeAndNotify(ChannelCallback callback) {
        ChannelFetchTask channelFetchTask = new ChannelFetchTask();
        ChannelInfo info = null;
        try {
            // lets the compiler accept the ExecutionException handler below
            if (false) {
                throw (ExecutionException) null;
            }
            // The cast is needed because ChannelFetchTask extends the raw ApiCallTask. Its call
            // has already reported any failure to analytics before the catch blocks below see it.
            info = (ChannelInfo) channelFetchTask.call();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Only a recoverable auth cause starts the authorization flow; every other
            // ExecutionException becomes onError.
            if (cause instanceof UserRecoverableAuthIOException) {
                UserRecoverableAuthIOException recoverableAuthIOException = (UserRecoverableAuthIOException) cause;
                Logger.debug("mcir", "executeAsync user auth");
                //这里进行用户认证。

                pendingCallback = callback;
                // Unregistering first drops any receiver left from an earlier unfinished round.
                // Because that nulls authReceiver, registerAuthReceiver then builds a new one.
                unregisterAuthReceiver();
                registerAuthReceiver();
                // 来启动授权页面
                YoutubeAuthorizationActivity.launch(FenixRecorderApplication.getAppContext(),
                        recoverableAuthIOException.getIntent(), "channel_request");
                // Returns without notifying; the callback hears back only after the "LIVE_AUTH"
                // broadcast arrives.
                return;
            }
            mainHandler.post(() -> notifyError(callback, e));
            return;
        } catch (Exception e) {
            // Besides the error callback, this reports a second time under the key from
            // YoutubeErrorMapper, wrapped in LiveChannelException. ApiCallTask has already sent
            // its own code-based report.
            mainHandler.post(() -> notifyError(callback, e));
            String errorCode = YoutubeErrorMapper.describeErrorKey(e);
            LiveAnalytics.reportError("youtube", errorCode, new LiveChannelException(errorCode, e));
            return;
        }

        // A null result means fetchMyChannel found no item, snippet or id, which maps to onEmpty
        // rather than onError.
        if (info != null) {
            // Effectively-final copy, so the lambda can capture it.
            ChannelInfo finalInfo = info;
            mainHandler.post(() -> notifySuccess(callback, finalInfo));
        } else {
            mainHandler.post(() -> notifyEmpty(callback));
        }
    }

    private static void notifyError(ChannelCallback callback, Exception e) {
        callback.onError(e);
    }

    private static void notifySuccess(ChannelCallback callback, ChannelInfo info) {
        callback.onSuccess(info);
    }

    private static void notifyEmpty(ChannelCallback callback) {
        callback.onEmpty();
    }

    /**
     * Exactly one method fires per completed request. Along the fetch path it runs on the main
     * thread.
     */
    public interface ChannelCallback {
        void onSuccess(ChannelInfo info);

        void onError(Exception e);

        void onEmpty();
    }

    /**
     * Plain holder for channel data; thumbnailUrl may be null when the fetch found no medium
     * image.
     */
    public static class ChannelInfo {
        private String channelId;
        private String title;
        private String thumbnailUrl;

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }
    }

    /**
     * Returns null when the API gives no item, the item has no snippet, or the id is empty.
     * Otherwise it builds the info with the snippet title.
     */
    private static ChannelInfo fetchMyChannel() throws YouTubeJsonResponseException, IOException {
        YoutubeReporter.reportList("channels", "myChannel");
        SearchResponse.SearchItem item = YouTubeApi.getMyChannel();
        if (item == null) {
            return null;
        }
        SearchResponse.SearchItem.SearchSnippet snippet = item.snippet;
        if (snippet == null) {
            return null;
        }
        String channelId = item.id;

        if (TextUtils.isEmpty(channelId)) {
            return null;
        }
        ChannelInfo info = new ChannelInfo();
        info.setChannelId(channelId);
        info.setTitle(snippet.title);
        // Only the medium thumbnail is taken; when it is absent the URL stays null.
        String thumbnail = null;
        ThumbnailSet thumbnails = snippet.thumbnails;
        if (thumbnails != null) {
            ThumbnailSet.ThumbnailImage image = thumbnails.mediumImage;
            if (image != null) {
                thumbnail = image.url;
            }
        }
        info.setThumbnailUrl(thumbnail);
        Logger.debug("mcir", "channel id:" + channelId + " thumbnail:" + thumbnail);
        // Persisted through LoginSessionManager before returning, on the fetch thread.
        LoginSessionManager.getInstance().saveYouTubeToken(info);
        return info;
    }


    /**
     * The private constructor limits creation to ChannelAuthHelper. Because it extends the raw
     * ApiCallTask, doRequest returns Object.
     */
    static class ChannelFetchTask extends ApiCallTask {
        private ChannelFetchTask() {
        }

        @Override
        public Object doRequest() throws YouTubeJsonResponseException, IOException {
            return fetchChannel();
        }

        public ChannelInfo fetchChannel() throws YouTubeJsonResponseException, IOException {
            return fetchMyChannel();
        }
    }
}
