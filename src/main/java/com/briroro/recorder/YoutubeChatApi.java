/*
 * Fetches live chat messages through an absolute proxy URL, passing the chat id, a page token and
 * an isAnchor flag as query values.
 */
package com.briroro.recorder;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Call;

public interface YoutubeChatApi {

    @GET("https://account.example/callProxy/youtube/chatMessage")
    Call<LiveChatResponse> getChatMessages(@Query("liveChatId") String liveChatId, @Query("pageToken") String pageToken,
                                                   @Query("isAnchor") boolean isAnchor);
}
