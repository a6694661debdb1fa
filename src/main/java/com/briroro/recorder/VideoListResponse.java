/*
 * Gson model of a list of videos. Each video has an id, a snippet of channel and text metadata
 * including tags, and optional live-streaming details. Each level has a one-line toString that
 * nests the level below, so printing the response prints every video in full.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public final class VideoListResponse {

    public static final class VideoItem {

        public static final class LiveStreamingDetails {

            /**
             * Kept as the string received, so convert it before doing any arithmetic.
             */
            @SerializedName("concurrentViewers")
            public String concurrentViewers;

            @Override
            public String toString() {
                return "LiveStreamingDetails{" +
                        "concurrentViewers='" + concurrentViewers + '\'' +
                        '}';
            }
        }

        public static final class VideoSnippet {

            @SerializedName("channelId")
            public String channelId;

            @SerializedName("title")
            public String title;

            @SerializedName("description")
            public String description;

            @SerializedName("channelTitle")
            public String channelTitle;

            /**
             * Arrays.toString in this snippet's toString prints each tag, and prints "null" when
             * the key is missing.
             */
            @SerializedName("tags")
            public String[] tags;

            @SerializedName("categoryId")
            public String categoryId;

            @Override
            public String toString() {
                return "Snippet{" +
                        "channelId='" + channelId + '\'' +
                        ", title='" + title + '\'' +
                        ", description='" + description + '\'' +
                        ", channelTitle='" + channelTitle + '\'' +
                        ", tags=" + Arrays.toString(tags) +
                        ", categoryId='" + categoryId + '\'' +
                        '}';
            }
        }

        @SerializedName("snippet")
        public VideoSnippet snippet;

        @SerializedName("id")
        public String id;

        @SerializedName("liveStreamingDetails")
        public LiveStreamingDetails liveStreamingDetails;

        @Override
        public String toString() {
            // A null snippet or null details print as "null" through concatenation instead of
            // throwing.
            return "Video{" +
                    "id='" + id + '\'' +
                    ", snippet=" + snippet +
                    ", liveStreamingDetails=" + liveStreamingDetails +
                    '}';
        }
    }

    @SerializedName("items")
    public List<VideoItem> items;

    @Override
    public String toString() {
        // The list's toString calls each VideoItem's toString, giving the nested form; a null list
        // prints "null".
        return "Videos{" +
                "items=" + items +
                '}';
    }
}
