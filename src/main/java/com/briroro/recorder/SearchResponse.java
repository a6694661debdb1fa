/*
 * Gson model of search results with no status envelope; each item has an id and a snippet holding
 * a title and a ThumbnailSet.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResponse {

    public static final class SearchItem {

        public static final class SearchSnippet {

            @SerializedName("thumbnails")
            public ThumbnailSet thumbnails;

            @SerializedName("title")
            public String title;
        }

        @SerializedName("snippet")
        public SearchSnippet snippet;

        @SerializedName("id")
        public String id;
    }

    @SerializedName("items")
    public List<SearchItem> items;
}
