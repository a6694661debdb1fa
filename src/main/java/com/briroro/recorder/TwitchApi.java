/*
 * Declares Twitch-related calls. Relative paths resolve against the base URL of the Retrofit
 * instance that builds this interface, while chat messages go to an absolute proxy URL. Channel
 * reads and updates take the Authorization header value from the caller.
 */
package com.briroro.recorder;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.Call;

/**
 * Twitch 相关API
 */
public interface TwitchApi {

    @GET("ingests")
    Call<IngestListResponse> listIngests();

    @GET("channel")
    Call<ChannelInfo> getChannel(@Header("Authorization") String authHeader);

    @GET("https://account.example/callProxy/twitch/chatMessage")
    Call<MessageListResponse> getChatMessages(@Query("channelId") String channelId, @Query("maxCount") int maxCount);

    /**
     * Sends the update object as a JSON body; the reply is left untyped as Object.
     */
    @Headers("Content-Type: application/json")
    @PUT("channels/{id}")
    Call<Object> updateChannel(@Path("id") String channelId,
                                       @Header("Authorization") String authHeader,
                                       @Body TwitchApi2.ChannelUpdate channelUpdate);

    @GET("streams/{id}")
    Call<StreamStatsResponse> getStream(@Path("id") String channelId);

    @GET("search/games")
    Call<GameListResponse> searchGames(@Query("query") String query);
}
