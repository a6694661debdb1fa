package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StickerListResponse extends BaseResponse {
    @SerializedName(a = "result")
    public List<Sticker> result;

    public static class Sticker {
        /**
         * Padding values are whole-number percents.
         */
        @SerializedName(a = "endPaddingPercent")
        public int endPaddingPercent;
        @SerializedName(a = "bottomPaddingPercent")
        public int bottomPaddingPercent;
        @SerializedName(a = "startPaddingPercent")
        public int startPaddingPercent;
        @SerializedName(a = "topPaddingPercent")
        public int topPaddingPercent;
        @SerializedName(a = "shape")
        public int shape;
        @SerializedName(a = "premium")
        public boolean premium;
        /**
         * Starts as an empty string, so a sticker that never gets this key set holds "" rather
         * than null. id has no such default.
         */
        @SerializedName(a = "thumbUrl")
        public String thumbUrl = "";
        @SerializedName(a = "originUrl")
        public String originUrl = "";
        @SerializedName(a = "id")
        public String id;
    }
}
