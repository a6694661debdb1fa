/*
 * Gson model of guide data: three banner strings read from upper-case keys, and a list of items
 * that each carry two ids, a show type and a sort value.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GuideResponse extends BaseResponse {

    @SerializedName("result")
    public GuideData result;

    public static class GuideBanners {
        @SerializedName("GUIDE_PAGE")
        public String guidePage;
        @SerializedName("GUIDE_POP")
        public String guidePopup;
        @SerializedName("BEG_POP")
        public String begPopup;
    }

    public static class GuideItem {
        @SerializedName("itemId")
        public String itemId;
        @SerializedName("baseItemId")
        public String baseItemId;
        @SerializedName("showType")
        public int showType;
        /**
         * Kept as sent; nothing here orders the items by it.
         */
        @SerializedName("sort")
        public int sort;
    }

    public static class GuideData {
        @SerializedName("defaultSelections")
        public GuideBanners defaultSelections;
        @SerializedName("items")
        public List<GuideItem> items;
    }
}
