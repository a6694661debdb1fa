/*
 * Declares one GET listing video board stickers from an absolute URL.
 */
package com.briroro.recorder;

import retrofit2.http.GET;
import retrofit2.Call;

public interface VideoStickerApi {

    @GET("http://content.example/api/sticker/listVideoBoardStickers")
    Call<BroadcastCardListResponse> listVideoBoardStickers();
}
