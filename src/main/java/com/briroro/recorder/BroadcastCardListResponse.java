/*
 * Gson model of a list of broadcast cards under the status envelope; each card has a premium flag,
 * three image variants, a thumbnail URL and a numeric id.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BroadcastCardListResponse extends BaseResponse {

    public static class BroadcastCard {
        @SerializedName("premium")
        public boolean premium;
        @SerializedName("imageSquare")
        public String imageSquare;
        @SerializedName("imageRectLandscape")
        public String imageRectLandscape;
        @SerializedName("imageRectPortrait")
        public String imageRectPortrait;
        @SerializedName("thumbUrl")
        public String thumbUrl;
        @SerializedName("id")
        public long id;
    }

    /**
     * Stays null when the reply has no "result" key.
     */
    @SerializedName("result")
    public List<BroadcastCard> result;
}
