package com.briroro.recorder;

import retrofit2.http.GET;

public interface VideoStickerApi {

    /**
     * An absolute URL, so the client's base URL does not apply.
     */
    @GET("http://content.example/api/sticker/listVideoBoardStickers")
    RetrofitCall<BroadcastCardListResponse> listVideoBoardStickers();
}
