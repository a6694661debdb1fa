/*
 * Declares one GET that lists board stickers from an absolute URL.
 */
package com.briroro.recorder;

import retrofit2.http.GET;
import retrofit2.Call;

/**
 * 贴纸API
 */
public interface StickerApi {

    @GET("http://content.example/api/sticker/listBoardStickers")
    Call<StickerListResponse> listBoardStickers();
}
