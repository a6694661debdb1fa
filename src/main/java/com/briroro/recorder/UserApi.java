/*
 * Declares account and donation endpoints. Every path is an absolute URL, so the client's base URL
 * is ignored. Three update methods post to the same user update endpoint, each with a single
 * form-encoded field, so one call changes one setting. Login and token refresh pass query
 * parameters, while logout sends the token as a bduss header.
 */
package com.briroro.recorder;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

/**
 * 账号体系API
 */
public interface UserApi {

    @POST("https://account.example/user/logout")
    Call<BaseResponse> logout(@Header("bduss") String bduss);

    @GET("https://account.example/identity/google/login")
    Call<AuthResponse> loginWithGoogle(@Query("code") String openId, @Query("clientId") String clientId);

    @GET("https://account.example/identity/google/refreshToken")
    Call<AuthResponse> refreshGoogleToken(@Query("openId") String openId);

    @GET("https://account.example/identity/google/login/info")
    Call<OAuthResponse> getGoogleLoginInfo(@Query("type") String type);
    ///////////////////账号相关


    //////////////////打赏

    @GET("https://account.example/user/donateScope")
    Call<PaypalRewardResponse> getDonateScope();

    /**
     * DonateRankRequest passes its interval here unchanged.
     */
    @GET("https://account.example/payment/getDonateRank")
    Call<DonationListResponse> getDonateRank(@Query("leftInterval") int leftInterval);

    @FormUrlEncoded
    @POST("https://account.example/user/update")
    Call<PaypalAccountResponse> updateEmail(@Field("email") String email);

    @GET("https://account.example/user/unbindPaypal")
    Call<BaseResponse> unbindPaypal();

    @FormUrlEncoded
    @POST("https://account.example/user/update")
    Call<PaypalAccountResponse> updateDonatable(@Field("donatable") int donatable);

    @GET("https://account.example/user/checkDonateAvailable")
    Call<PaypalAvailabilityResponse> checkDonateAvailable();

    /**
     * The order id travels as the smid query value on a POST with no body.
     */
    @POST("https://account.example/payment/report")
    Call<BaseResponse> reportPayment(@Query("smid") String orderId);

    @FormUrlEncoded
    @POST("https://account.example/user/update")
    Call<PaypalAccountResponse> updateMinRewardAmount(@Field("minRewardAmountFloat") long minRewardAmount);
    ///////////////打赏
    @GET("https://account.example/user/getSubcribeCount")
    Call<SubscriberCountResponse> getSubscribeCount(@Query("channelId") String channelId);

    @GET("https://account.example/user/checkUserEmail")
    Call<AvailabilityResponse> checkEmail(@Query("email") String email);
}
