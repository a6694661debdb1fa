package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Holds the guide configuration. result stays null when the payload has no "result" key, so
 * callers must check it.
 */
public class GuideResponse extends BaseResponse {

    @SerializedName(a = "result")
    public GuideData result;

    public static class GuideBanners {
        @SerializedName(a = "GUIDE_PAGE")
        public String guidePage;
        @SerializedName(a = "GUIDE_POP")
        public String guidePopup;
        @SerializedName(a = "BEG_POP")
        public String begPopup;
    }

    public static class GuideItem {
        @SerializedName(a = "itemId")
        public String itemId;
        @SerializedName(a = "baseItemId")
        public String baseItemId;
        @SerializedName(a = "showType")
        public int showType;
        @SerializedName(a = "sort")
        public int sort;
    }

    /**
     * defaultSelections and items are each null when their key is missing from the payload.
     */
    public static class GuideData {
        @SerializedName(a = "defaultSelections")
        public GuideBanners defaultSelections;
        @SerializedName(a = "items")
        public List<GuideItem> items;
    }
}
