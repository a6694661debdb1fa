package com.briroro.recorder;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class AuthResponse extends BaseResponse {

    public static final class AuthData extends BaseResult {

        public static final class AuthUserInfo {

            @SerializedName(a = "minRewardAmount")
            public int minRewardAmount;

            @SerializedName(a = "donateUrl")
            public String donateUrl;

            @SerializedName(a = "tpType")
            public String tpType;

            @SerializedName(a = "userId")
            public String userId;

            @SerializedName(a = "channelId")
            public String channelId;

            @SerializedName(a = "email")
            public String email;

            @SerializedName(a = "channelTitle")
            public String channelTitle;

            @SerializedName(a = "donatable")
            public int donatable;

            /**
             * Only the value 1 counts; 0, 2 or a missing key all give false.
             */
            public boolean isDonatable() {
                return donatable == 1;
            }
        }

        public static final class AuthThumb {

            @SerializedName(a = "url")
            public String url;
        }

        @SerializedName(a = "ad_sys_country")
        public String adSysCountry;

        @SerializedName(a = "thumb_medium")
        public AuthThumb thumbMedium;

        @SerializedName(a = "open_id")
        public String openId;

        /**
         * A 401 response whose message is "bad bduss" is reported by isBadBduss.
         */
        @SerializedName(a = "bduss")
        public String bduss;

        @SerializedName(a = "access_token")
        public String accessToken;

        @SerializedName(a = "login_email")
        public String loginEmail;

        @SerializedName(a = "expires_in")
        public long expiresIn;

        /**
         * userInfo and thumbMedium are null when their keys are absent.
         */
        @SerializedName(a = "userInfo")
        public AuthUserInfo userInfo;

        @SerializedName(a = "includeRefreshToken")
        public boolean includeRefreshToken;
    }

    @SerializedName(a = "result")
    public AuthData result;

    /**
     * True only for a successful response whose result has both an access token and a bduss that
     * are non-null and non-empty.
     */
    public boolean hasCredentials() {
        return isSuccess() && result != null && !TextUtils.isEmpty(result.accessToken) && !TextUtils.isEmpty(result.bduss);
    }
}
