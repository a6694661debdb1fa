/*
 * Declares YouTube Data API calls on relative paths, so the base URL and any authorization come
 * from the Retrofit instance that builds this interface. Most methods take part and fields query
 * values, which select the resource sections and fields the service returns.
 */
package com.briroro.recorder;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.Call;

public interface YoutubeApi {

    /**
     * Posts the chat message object as the request body, with part naming the sections it carries.
     */
    @POST("liveChat/messages")
    Call<LiveChatMessage> insertLiveChatMessage(@Query("part") String part, @Body LiveChatMessage message);

    @GET("liveBroadcasts")
    Call<LiveBroadcast.BroadcastStatus> getBroadcast(@Query("part") String part, @Query("fields") String fields, @Query("id") String id);

    @PUT("liveBroadcasts")
    Call<LiveBroadcast> updateLiveBroadcast(@Query("part") String part, @Query("fields") String fields, @Body LiveBroadcast body);

    /**
     * Changes a broadcast's status with a bodyless POST; every argument travels as a query value.
     */
    @POST("liveBroadcasts/transition")
    Call<LiveBroadcast.BroadcastStatus> transitionBroadcast(@Query("id") String broadcastId,
                                                                    @Query("broadcastStatus") String broadcastStatus,
                                                                    @Query("part") String part, @Query("fields") String fields);

    @GET("liveBroadcasts")
    Call<BroadcastListResponse> listBroadcasts(@Query("part") String part,
                                                       @Query("fields") String fields, @Query("broadcastType") String broadcastType, @Query("mine") boolean mine);

    /**
     * Each map entry becomes one more query parameter after part and fields.
     */
    @GET("subscriptions")
    Call<SubscriptionListResponse> listSubscriptions(@Query("part") String part, @Query("fields") String fields, @QueryMap HashMap<String, String> params);

    @GET("channels")
    Call<SearchResponse> listChannels(@Query("part") String part, @QueryMap HashMap<String, String> params);

    @GET("liveStreams")
    Call<LiveStreamListResponse> getLiveStream(@Query("id") String id, @Query("part") String part, @Query("fields") String fields);

    @GET("videos")
    Call<VideoListResponse> getVideo(@Query("id") String id, @Query("part") String part, @Query("fields") String fields);
}
