package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResponse {

    public static final class SearchItem {

        /**
         * thumbnails and title are null when absent, and the snippet itself may be null.
         */
        public static final class SearchSnippet {

            @SerializedName(a = "thumbnails")
            public ThumbnailSet thumbnails;

            @SerializedName(a = "title")
            public String title;
        }

        @SerializedName(a = "snippet")
        public SearchSnippet snippet;

        @SerializedName(a = "id")
        public String id;
    }

    @SerializedName(a = "items")
    public List<SearchItem> items;
}
