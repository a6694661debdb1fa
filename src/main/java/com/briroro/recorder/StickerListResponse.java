/*
 * Gson model of a sticker list inside the status envelope. Each sticker has an id, a premium flag,
 * a shape code, four padding percentages, and thumbnail and origin URLs.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StickerListResponse extends BaseResponse {
    @SerializedName("result")
    public List<Sticker> result;

    public static class Sticker {
        @SerializedName("endPaddingPercent")
        public int endPaddingPercent;
        @SerializedName("bottomPaddingPercent")
        public int bottomPaddingPercent;
        @SerializedName("startPaddingPercent")
        public int startPaddingPercent;
        @SerializedName("topPaddingPercent")
        public int topPaddingPercent;
        @SerializedName("shape")
        public int shape;
        @SerializedName("premium")
        public boolean premium;
        /**
         * Starts as "", so a missing key leaves an empty string, but an explicit JSON null still
         * sets the field to null.
         */
        @SerializedName("thumbUrl")
        public String thumbUrl = "";
        @SerializedName("originUrl")
        public String originUrl = "";
        @SerializedName("id")
        public String id;
    }
}
