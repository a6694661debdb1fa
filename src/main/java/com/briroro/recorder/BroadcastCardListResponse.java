package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BroadcastCardListResponse extends BaseResponse {

    /**
     * id is numeric here, unlike the string ids elsewhere. Image fields are null when absent.
     */
    public static class BroadcastCard {
        @SerializedName(a = "premium")
        public boolean premium;
        @SerializedName(a = "imageSquare")
        public String imageSquare;
        @SerializedName(a = "imageRectLandscape")
        public String imageRectLandscape;
        @SerializedName(a = "imageRectPortrait")
        public String imageRectPortrait;
        @SerializedName(a = "thumbUrl")
        public String thumbUrl;
        @SerializedName(a = "id")
        public long id;
    }

    @SerializedName(a = "result")
    public List<BroadcastCard> result;
}
