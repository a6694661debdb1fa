package com.briroro.recorder;

import retrofit2.http.GET;

/**
 * 贴纸API
 */
public interface StickerApi {

    /**
     * An absolute URL, so the client's base URL does not apply.
     */
    @GET("http://content.example/api/sticker/listBoardStickers")
    RetrofitCall<StickerListResponse> listBoardStickers();
}
