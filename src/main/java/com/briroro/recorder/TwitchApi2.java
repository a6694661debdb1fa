/*
 * Static helpers for the Twitch REST calls: user info, an ingest server URL, channel title and
 * game updates, viewer counts and game search. Each helper builds a Retrofit Call from
 * TwitchClient, enqueues it asynchronously and returns it so the caller can cancel it. The two
 * helpers that validate input return null instead. Success results reach the typed callback only
 * when it is non-null. Every error goes through notifyError to TwitchErrorHandler, with the HTTP
 * status for a non-2xx response and -1 for an empty body, an unusable payload, a transport failure
 * or invalid input.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwitchApi2 {

    /**
     * Shared error side of every callback here: err is an HTTP status or -1, and exception is the
     * transport Throwable or null.
     */
    public interface ErrorCallback {
        void onError(int err, Exception exception);
    }

    public interface UrlCallback extends  ErrorCallback {
        void onUrl(String url);
    }

    public interface UpdateCallback extends  ErrorCallback {
        void onUpdated();
    }

    public interface GameListCallback extends ErrorCallback {
        void onGamesLoaded(List<GameItem> games);
    }

    public interface ViewerCountCallback extends ErrorCallback {
        void onViewerCount(int count);
    }

    public interface UserInfoCallback extends ErrorCallback {
        void onUserInfo(LiveStartResult info);
    }


    /**
     * Maps the ChannelInfo body into a LiveStartResult holding the account's id, names, email,
     * logo, URL and stream key.
     */
    public static Call<ChannelInfo> obtainUserInfo(String accessToken, final UserInfoCallback callback) {
        Call<ChannelInfo> call = TwitchClient.getService().getChannel(accessToken);
        call.enqueue(new Callback<ChannelInfo>() {
            @Override
            public void onResponse(Call<ChannelInfo> call, Response<ChannelInfo> response) {
                Logger.log("twiapi", "obtainUserInfo code = " + response.code());
                if (response.isSuccessful()) {
                    ChannelInfo channelInfo = response.body();
                    // A 2xx response with no body counts as an error with status -1, not as
                    // success.
                    if (channelInfo == null) {
                        notifyError(callback, null, -1);
                    } else {
                        LiveStartResult result = new LiveStartResult(channelInfo.id, channelInfo.displayName, channelInfo.name, channelInfo.email, channelInfo.logo, channelInfo.url, channelInfo.streamKey);

                        if (callback != null) {
                            callback.onUserInfo(result);
                        }
                        Logger.log("twiapi", "obtainUserInfo = " + result);
                    }
                } else {
                    // The HTTP status is forwarded as the error code, for example 401 for a
                    // rejected token.
                    notifyError(callback, null, response.code());
                }
            }

            @Override
            public void onFailure(Call<ChannelInfo> call, Throwable t) {
                Logger.log("twiapi", "obtainUserInfo error = " + t.toString());
                notifyError(callback, t, -1);
            }
        });

        return call;
    }

    /**
     * Resolves the RTMP base URL from the ingest list; an empty list, no available server or a
     * template without the stream-key placeholder all end in error -1.
     */
    public static Call<IngestListResponse> obtainRtmpServer(final UrlCallback callback) {
        Call<IngestListResponse> call = TwitchClient.getService().listIngests();
        call.enqueue(new Callback<IngestListResponse>() {
            @Override
            public void onResponse(Call<IngestListResponse> call, Response<IngestListResponse> response) {
                Logger.log("twiapi", "obtainRtmpServer code = " + response.code());
                if (response.isSuccessful()) {
                    IngestListResponse ingestListResponse = response.body();
                    if (ingestListResponse == null) {
                        notifyError(callback, null, -1);
                    } else {
                        String url = extractIngestUrl(ingestListResponse);
                        if (TextUtils.isEmpty(url)) {
                            Logger.log("twiapi", "obtainRtmpServer url is null");
                            notifyError(callback, null, -1);
                        } else {
                            if (callback != null) {
                                callback.onUrl(url);
                                // This log line runs only inside the callback check, so nothing is
                                // logged when callback is null.
                                Logger.log("twiapi", "obtainRtmpServer url is " + url);
                            }
                        }

                    }
                } else {
                    notifyError(callback, null, response.code());
                }
            }

            @Override
            public void onFailure(Call<IngestListResponse> call, Throwable t) {
                Logger.log("twiapi", "obtainRtmpServer error = " + t.toString());
                notifyError(callback, t, -1);
            }
        });

        return call;
    }

    /**
     * Takes the first server whose availability equals 1 and keeps the template text before
     * "/{stream_key}", for example "x/app/{stream_key}" becomes "x/app". It returns null when no
     * server qualifies.
     */
    private static String extractIngestUrl(IngestListResponse ingestList) {
        if (ingestList != null && ingestList.ingests != null && !ingestList.ingests.isEmpty()) {
            String ingestUrl = null;
            for (IngestListResponse.IngestServer server : ingestList.ingests) {
                // Only the exact value 1 qualifies; later servers are not examined once a match is
                // found.
                if (server.availability == 1) {
                    ingestUrl = server.urlTemplate;
                    break;
                }
            }
            if (TextUtils.isEmpty(ingestUrl)) {
                return null;
            }

            int pos = ingestUrl.indexOf("/{stream_key}");
            if (pos < 0) {
                return null;
            }
            return ingestUrl.substring(0, pos);
        }
        return null;
    }

    /**
     * Sends the title and game as the channel update body. An empty channelId fails at once with
     * -1 and returns null without making a network call, so callers must handle a null return.
     */
    public static Call<Object> updateLiveInformation(String accessToken, String channelId, String title, String game, final UpdateCallback callback) {
        if (TextUtils.isEmpty(channelId)) {
            Logger.log("twiapi", "updateLiveInformation, channel id is null..");
            notifyError(callback, null, -1);
            return null;
        }
        Call<Object> call =
                TwitchClient.getService().updateChannel(channelId, accessToken, new ChannelUpdate(title, game));
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Logger.log("twiapi", "updateLiveInformation code = " + response.code());
                if (response.isSuccessful()) {
                    if (callback != null) {
                        // Any 2xx status counts as updated; the response body is ignored.
                        callback.onUpdated();
                    }
                } else {
                    notifyError(callback, null, response.code());
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Logger.log("twiapi", "updateLiveInformation error = " + t.toString());
                notifyError(callback, t, -1);
            }
        });

        return call;
    }

    /**
     * Fetches stream stats by channel name and reports the viewer count. An empty name fails with
     * -1 and returns null.
     */
    public static Call<StreamStatsResponse> obtainViewerCounts(String channelName, final ViewerCountCallback callback) {
        if (TextUtils.isEmpty(channelName)) {
            Logger.log("twiapi", "obtainViewerCounts, channel id is null..");
            notifyError(callback, null, -1);
            return null;
        }
        Call<StreamStatsResponse> call = TwitchClient.getService().getStream(channelName);
        call.enqueue(new Callback<StreamStatsResponse>() {
            @Override
            public void onResponse(Call<StreamStatsResponse> call, Response<StreamStatsResponse> response) {
                Logger.log("twiapi", "obtainViewerCounts code = " + response.code());
                if (response.isSuccessful()) {
                    StreamStatsResponse statsResponse = response.body();
                    if (statsResponse == null) {
                        notifyError(callback, null, -1);
                    } else {
                        // A body without a stream object reports 0 viewers rather than an error.
                        int viewers = statsResponse.stream == null ? 0 : statsResponse.stream.viewers;
                        if (callback != null) {
                            callback.onViewerCount(viewers);
                        }
                        Logger.log("twiapi", "obtainViewerCounts = " + viewers);
                    }
                } else {
                    notifyError(callback, null, response.code());
                }
            }

            @Override
            public void onFailure(Call<StreamStatsResponse> call, Throwable t) {
                Logger.log("twiapi", "obtainViewerCounts error = " + t.toString());
                notifyError(callback, t, -1);
            }
        });

        return call;
    }

    public static Call<GameListResponse> searchGame(String key, final GameListCallback callback) {
        Logger.log("twiapi", "searchGame------");
        Call<GameListResponse> call = TwitchClient.getService().searchGames(key);
        // call.request() builds the request without sending it, so the URL can be logged before
        // enqueue.
        Logger.log("twiapi", "search url = " + call.request().url().toString());
        call.enqueue(new Callback<GameListResponse>() {
            @Override
            public void onResponse(Call<GameListResponse> call, Response<GameListResponse> response) {
                Logger.log("twiapi", "searchGame code = " + response.code());
                if (response.isSuccessful()) {
                    GameListResponse gameListResponse = response.body();
                    if (gameListResponse == null) {
                        notifyError(callback, null, -1);
                    } else {
                        // An empty list is still delivered through onGamesLoaded, so "no matches"
                        // is not treated as an error.
                        List<GameItem> gameItems = toGameList(gameListResponse);
                        if (gameItems == null) {
                            notifyError(callback, null, -1);
                        } else {
                            if (callback != null) {
                                callback.onGamesLoaded(gameItems);
                                Logger.log("twiapi", "searchGame success = " + Arrays.toString(gameItems.toArray()));
                            }
                        }
                    }
                } else {
                    notifyError(callback, null, response.code());
                }
            }

            @Override
            public void onFailure(Call<GameListResponse> call, Throwable t) {
                Logger.log("twiapi", "searchGame error = " + t.toString());
                notifyError(callback, t, -1);
            }
        });
        return call;
    }

    /**
     * Never returns null: a missing or empty games array gives an empty list. Entries lacking a
     * name, a box or a medium box URL are skipped, so three entries with one missing its box give
     * two GameItems.
     */
    private static List<GameItem> toGameList(GameListResponse response) {
        List<GameItem> gameItems = new ArrayList<>();
        if (response == null || response.games == null
                || response.games.isEmpty()) {
            return gameItems;
        }

        for (GameListResponse.GameEntry gameEntry : response.games) {
            if (TextUtils.isEmpty(gameEntry.name)
                    || gameEntry.box == null
                    || TextUtils.isEmpty(gameEntry.box.mediumUrl)) {
                continue;
            }
            gameItems.add(new GameItem(gameEntry.name, gameEntry.box.mediumUrl));
        }

        return gameItems;
    }

    /**
     * All error paths funnel here, so handling of status codes and null callbacks lives in
     * TwitchErrorHandler.
     */
    private static void notifyError(ErrorCallback callback, Throwable tr, int status) {
        TwitchErrorHandler.handleError(tr, status, callback);
    }

    /**
     * Serialized as the inner "channel" object: status carries the stream title.
     */
    public static class ChannelStatus {
        @SerializedName(value = "status")
        public String status;
        @SerializedName(value = "game")
        public String game;

        public ChannelStatus(String _status, String _game) {
            status = _status;
            game = _game;
        }
    }

    /**
     * Wraps the title and game in a ChannelStatus under the "channel" key.
     */
    public static class ChannelUpdate {
        @SerializedName(value = "channel")
        public ChannelStatus channel;

        public ChannelUpdate(String _status, String _game) {
            channel  = new ChannelStatus(_status, _game);
        }
    }
}
