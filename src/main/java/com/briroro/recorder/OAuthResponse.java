/*
 * Gson model of OAuth client settings. The getters return an empty string when result is missing,
 * and isValid requires both a success status and a result.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class OAuthResponse extends BaseResponse {

    public static final class OAuthConfig extends BaseResult {

        @SerializedName("redirect_uri")
        public String redirectUri;

        @SerializedName("type")
        public String type;

        @SerializedName("clientId")
        public String clientId;
    }

    @SerializedName("result")
    public OAuthConfig result;

    /**
     * Returns an empty string only when result is null; a present result with no clientId still
     * returns null.
     */
    public String getClientId() {
        return result == null ? "" : result.clientId;
    }

    public String getRedirectUri() {
        return result == null ? "" : result.redirectUri;
    }

    public String getType() {
        return result == null ? "" : result.type;
    }

    public boolean isValid() {
        return isSuccess() && result != null;
    }
}
