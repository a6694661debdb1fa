/*
 * Synchronous wrappers around the YoutubeApi service from YouTubeApiClient, covering broadcast
 * status and transitions, ingestion info, chat posting, persistent-broadcast lookup and update,
 * viewer counts, channel lookup and subscriber paging. Each Retrofit call runs with execute() on
 * the calling thread, so callers must stay off Android's main thread, where network access is
 * refused. uploadThumbnail instead uses the Google HTTP client's media uploader, adding a bearer
 * token to each request. stopStreaming chains a status read with a transition to "complete".
 */
package com.briroro.recorder;

import android.text.TextUtils;

import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.model.ThumbnailSetResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;

import retrofit2.Response;

/**
 * Blocking calls to the YouTube Data API. Each throws YouTubeJsonResponseException, built from the
 * response's code() and errorBody(), when code() is not 200 or the body is null. Network errors surface as
 * IOException.
 */
public class YouTubeApi {


    /**
     * Requests only the "id,status" parts and returns the broadcast's life-cycle status.
     */
    public static String getBroadcastStatus(String id) throws YouTubeJsonResponseException, IOException {
        YoutubeApi youtubeApi = YouTubeApiClient.getApi();
        Response<LiveBroadcast.BroadcastStatus> response = youtubeApi.getBroadcast("id,status", null, id).execute();

        LiveBroadcast.BroadcastStatus broadcastStatus = response.body();
        if (response.code() != 200 || broadcastStatus == null) {
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        }

        return broadcastStatus.lifeCycleStatus;
    }

    /**
     * Calls transitionBroadcast, so this moves broadcastId to the given status and returns the
     * status the API reports afterwards.
     */
    public static String queryBroadcastStatus(String broadcastId, String status) throws YouTubeJsonResponseException, IOException {
        YoutubeApi youtubeApi = YouTubeApiClient.getApi();
        Response<LiveBroadcast.BroadcastStatus> response = youtubeApi.transitionBroadcast(broadcastId, status, "status", null).execute();

        LiveBroadcast.BroadcastStatus broadcastStatus = response.body();
        if (response.code() != 200 || broadcastStatus == null) {
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        }

        return broadcastStatus.lifeCycleStatus;
    }

    public static String[] getIngestionInfo(String broadcastId) throws YouTubeJsonResponseException, IOException {
        YoutubeApi youtubeApi = YouTubeApiClient.getApi();
        // The fields mask trims the response to the stream name and ingestion address.
        Response<LiveStreamListResponse> response = youtubeApi.getLiveStream(broadcastId, "cdn", "items(cdn(ingestionInfo(streamName,ingestionAddress)))").execute();
        LiveStreamListResponse liveStreamListResponse = response.body();
        // A 200 response with no items also throws, built from that code and error body.
        if (response.code() != 200 || liveStreamListResponse == null || liveStreamListResponse.items == null || liveStreamListResponse.items.isEmpty()) {
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        }
        LiveStream liveStream = liveStreamListResponse.items.get(0);
        if (response.code() != 200 || liveStream.cdn.ingestionInfo == null) {
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        }
        // The array order is fixed: index 0 is the stream name, index 1 is the ingestion address.
        return new String[]{liveStream.cdn.ingestionInfo.streamName, liveStream.cdn.ingestionInfo.ingestionAddress};
    }


    public static LiveChatMessage insertChatMessage(String chatId, String messageText) throws YouTubeJsonResponseException, IOException {
        YoutubeApi youtubeApi = YouTubeApiClient.getApi();
        LiveChatMessage message = new LiveChatMessage();
        message.snippet = new LiveChatMessage.ChatSnippet();
        message.snippet.liveChatId = chatId;
        // Builds a plain text-message snippet for the given chat, with only the message text
        // filled in.
        message.snippet.type = "textMessageEvent";
        message.snippet.textMessageDetails = new LiveChatMessage.ChatSnippet.TextMessageDetails();
        message.snippet.textMessageDetails.messageText = messageText;

        Response<LiveChatMessage> response = youtubeApi.insertLiveChatMessage("snippet", message).execute();
        LiveChatMessage chatMessage = response.body();
        if (response.code() != 200 || chatMessage == null) {
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        }
        return chatMessage;
    }


    public static LiveBroadcast getPersistentBroadcast() throws YouTubeJsonResponseException, IOException {
        YoutubeApi youtubeApi = YouTubeApiClient.getApi();
        Response<BroadcastListResponse> response = youtubeApi.listBroadcasts("id,snippet,contentDetails,status", null, "persistent", true).execute();
        BroadcastListResponse broadcastListResponse = response.body();
        LiveBroadcast lastBroadcast = null;
        // Unlike the other calls, a 200 with a null body does not throw; the method returns null
        // instead.
        if (response.code() != 200) {
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        }
        if (broadcastListResponse != null && broadcastListResponse.items != null) {
            // Keeps the last item in the list, so the result is null for an empty or missing list.
            for (LiveBroadcast broadcast : broadcastListResponse.items) {
                lastBroadcast = broadcast;
            }
        }
        return lastBroadcast;
    }


    public static LiveBroadcast updateBroadcast(LiveBroadcast broadcast) throws YouTubeJsonResponseException, IOException {
        YoutubeApi youtubeApi = YouTubeApiClient.getApi();
        Response<LiveBroadcast> response = youtubeApi.updateLiveBroadcast("id,snippet,contentDetails,status", null, broadcast).execute();
        LiveBroadcast liveBroadcast1 = response.body();
        if (response.code() != 200 || liveBroadcast1 == null) {
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        }
        Logger.log("YouTubeApi", "After update live : " + liveBroadcast1.toString());
        return liveBroadcast1;
    }

    public static BigInteger getConcurrentViewers(String broadcastId) throws YouTubeJsonResponseException, IOException {
        YoutubeApi youtubeApi = YouTubeApiClient.getApi();
        Response<VideoListResponse> response = youtubeApi.getVideo(broadcastId, "liveStreamingDetails", "items(liveStreamingDetails(concurrentViewers))").execute();

        VideoListResponse videoListResponse = response.body();

        if (response.code() != 200 || videoListResponse == null) {
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        }

        // Defaults to "0" when the response has no first item or that item has no
        // liveStreamingDetails.
        String concurrentViewers = "0";

        if (videoListResponse.items != null && !videoListResponse.items.isEmpty() && videoListResponse.items.get(0) != null && videoListResponse.items.get(0).liveStreamingDetails != null) {
            concurrentViewers = videoListResponse.items.get(0).liveStreamingDetails.concurrentViewers;
        }

        return new BigInteger(concurrentViewers);
    }

    public static void stopStreaming(String broadcastId) throws YouTubeJsonResponseException, IOException {
        // getBroadcastStatus runs first inside the log message, so its failure propagates and no
        // transition is attempted; a failed transition is swallowed.
        Logger.log("YouTubeApi", "stop streaming,broadcast id:" + broadcastId + " \n status:" + getBroadcastStatus(broadcastId));
        try {
            queryBroadcastStatus(broadcastId, "complete");
        } catch (Exception ignored) {
        }
    }

    public static SearchResponse.SearchItem getMyChannel() throws YouTubeJsonResponseException, IOException {
        YoutubeApi youtubeApi = YouTubeApiClient.getApi();
        HashMap<String, String> parameters = new HashMap<>();
        // Asks for the signed-in user's own channels.
        parameters.put("mine", "true");
        Response<SearchResponse> response = youtubeApi.listChannels("snippet", parameters).execute();
        SearchResponse searchResponse = response.body();
        if (response.code() != 200 || searchResponse == null) {
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        }
        // A signed-in account without a channel gets no items; the caller takes null as no channel.
        if (searchResponse.items == null || searchResponse.items.isEmpty()) {
            return null;
        }
        return searchResponse.items.get(0);
    }

    public static void uploadThumbnail(String videoId, String mimeType, String filePath) throws IOException {
        File file = new File(filePath);
        InputStreamContent inputStreamContent = new InputStreamContent(mimeType,
                new BufferedInputStream(new FileInputStream(file)));
        // Setting the length from the file size lets the uploader know the total size before
        // sending.
        inputStreamContent.setLength(file.length());
        MediaHttpUploader mediaHttpUploader = new MediaHttpUploader(inputStreamContent, AndroidHttp.newCompatibleTransport(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                // The token is read from LoginSessionManager each time a request is built.
                request.getHeaders().setAuthorization("Bearer " + LoginSessionManager.getInstance().getAccessToken());
            }
        });
        // The base URL can be overridden with the "fenix.youtube.upload" system property, which
        // must end with a slash since "thumbnails/set" is appended directly.
        HttpResponse setResponse = mediaHttpUploader.upload(new GenericUrl(System.getProperty("fenix.youtube.upload", "https://www.googleapis.com/upload/youtube/v3/") + "thumbnails/set?videoId=" + videoId));
        // parseAs decodes with the request's parser, so a Jackson JSON parser is attached before
        // the response is read.
        setResponse.getRequest().setParser(new JsonObjectParser.Builder(JacksonFactory.getDefaultInstance()).build());
        Logger.log("YouTubeApi", "setResponse:" + setResponse.parseAs(ThumbnailSetResponse.class).getItems());
    }

    public static SubscriptionListResponse getRecentSubscribers(String nextPageToken, long maxResult) throws YouTubeJsonResponseException, IOException {
        YoutubeApi youtubeApi = YouTubeApiClient.getApi();
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("myRecentSubscribers", "true");
        // The page token is sent only when non-empty, so null or "" requests the first page.
        if (!TextUtils.isEmpty(nextPageToken)) {
            parameters.put("pageToken", nextPageToken);
        }
        // maxResults is sent as a decimal string; for example, 50 becomes "50".
        parameters.put("maxResults", String.valueOf(maxResult));
        Response<SubscriptionListResponse> response = youtubeApi.listSubscriptions("subscriberSnippet", null, parameters).execute();
        SubscriptionListResponse subscriptionListResponse = response.body();
        if (response.code() != 200 || subscriptionListResponse == null) {
            throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(response.code(), response.errorBody()));
        }
        return subscriptionListResponse;
    }
}
