/*
 * Gson-mapped model of an authentication reply. The payload under "result" carries tokens, an
 * expiry, a thumbnail and a nested user-info record. hasCredentials combines the inherited status
 * check with checks that both tokens are non-empty, so callers can tell whether a login produced
 * usable credentials.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class AuthResponse extends BaseResponse {

    /**
     * Payload under "result"; any field missing from the JSON keeps its Java default of null, 0 or
     * false.
     */
    public static final class AuthData extends BaseResult {

        public static final class AuthUserInfo {

            @SerializedName("minRewardAmount")
            public int minRewardAmount;

            @SerializedName("donateUrl")
            public String donateUrl;

            @SerializedName("tpType")
            public String tpType;

            @SerializedName("userId")
            public String userId;

            @SerializedName("channelId")
            public String channelId;

            @SerializedName("email")
            public String email;

            @SerializedName("channelTitle")
            public String channelTitle;

            @SerializedName("donatable")
            public int donatable;

            /**
             * Only the exact value 1 counts as donatable; 0, 2 or a missing field, which defaults
             * to 0, all give false.
             */
            public boolean isDonatable() {
                return donatable == 1;
            }
        }

        public static final class AuthThumb {

            @SerializedName("url")
            public String url;
        }

        @SerializedName("ad_sys_country")
        public String adSysCountry;

        @SerializedName("thumb_medium")
        public AuthThumb thumbMedium;

        @SerializedName("open_id")
        public String openId;

        @SerializedName("bduss")
        public String bduss;

        @SerializedName("access_token")
        public String accessToken;

        @SerializedName("login_email")
        public String loginEmail;

        /**
         * Read as a long; this code does not fix its unit.
         */
        @SerializedName("expires_in")
        public long expiresIn;

        @SerializedName("userInfo")
        public AuthUserInfo userInfo;

        @SerializedName("includeRefreshToken")
        public boolean includeRefreshToken;
    }

    @SerializedName("result")
    public AuthData result;

    /**
     * True only when the status is 200, result is present, and both accessToken and bduss are
     * non-null and non-empty; a 200 reply with an empty bduss still returns false.
     */
    public boolean hasCredentials() {
        return isSuccess() && result != null && !TextUtils.isEmpty(result.accessToken) && !TextUtils.isEmpty(result.bduss);
    }
}
