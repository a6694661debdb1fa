/*
 * Declares payment endpoints on absolute URLs: the Google Play product list, and flash-sale items
 * filtered by a platform query value.
 */
package com.briroro.recorder;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 支付相关API
 */
public interface PayApi {
    @GET("https://content.example/api/pay/getGooglePlayProductItems")
    Call<GuideResponse> getGooglePlayProductItems();

    @GET("https://content.example/api/pay/getFlashSaleItems")
    Call<ScheduleResponse> getFlashSaleItems(
            @Query("platform") String platform);
}
