package com.briroro.recorder;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 账号体系API
 */
public interface UserApi {

    /**
     * The bduss is sent as a header, not taken from stored settings.
     */
    @POST("https://account.example/user/logout")
    RetrofitCall<BaseResponse> logout(@Header("bduss") String bduss);

    /**
     * openId is sent under the query key "code".
     */
    @GET("https://account.example/identity/google/login")
    RetrofitCall<AuthResponse> loginWithGoogle(@Query("code") String openId, @Query("clientId") String clientId);

    @GET("https://account.example/identity/google/refreshToken")
    RetrofitCall<AuthResponse> refreshGoogleToken(@Query("openId") String openId);

    @GET("https://account.example/identity/google/login/info")
    RetrofitCall<OAuthResponse> getGoogleLoginInfo(@Query("type") String type);
    ///////////////////账号相关


    //////////////////打赏

    @GET("https://account.example/user/donateScope")
    RetrofitCall<PaypalRewardResponse> getDonateScope();

    @GET("https://account.example/payment/getDonateRank")
    RetrofitCall<DonationListResponse> getDonateRank(@Query("leftInterval") int leftInterval);

    /**
     * Three methods post to the same update URL, each sending only its own form field.
     */
    @FormUrlEncoded
    @POST("https://account.example/user/update")
    RetrofitCall<PaypalAccountResponse> updateEmail(@Field("email") String email);

    @GET("https://account.example/user/unbindPaypal")
    RetrofitCall<BaseResponse> unbindPaypal();

    @FormUrlEncoded
    @POST("https://account.example/user/update")
    RetrofitCall<PaypalAccountResponse> updateDonatable(@Field("donatable") int donatable);

    @GET("https://account.example/user/checkDonateAvailable")
    RetrofitCall<PaypalAvailabilityResponse> checkDonateAvailable();

    /**
     * A POST with the order id as a query parameter and no body.
     */
    @POST("https://account.example/payment/report")
    RetrofitCall<BaseResponse> reportPayment(@Query("smid") String orderId);

    @FormUrlEncoded
    @POST("https://account.example/user/update")
    RetrofitCall<PaypalAccountResponse> updateMinRewardAmount(@Field("minRewardAmountFloat") long minRewardAmount);
    ///////////////打赏
    @GET("https://account.example/user/getSubcribeCount")
    RetrofitCall<SubscriberCountResponse> getSubscribeCount(@Query("channelId") String channelId);

    @GET("https://account.example/user/checkUserEmail")
    RetrofitCall<EmailCheckResponse> checkUserEmail(@Query("email") String email);
}
