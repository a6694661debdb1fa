/*
 * Gson model of a live stream's CDN settings, reduced to an ingestion address and a stream name.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public final class LiveStream {

    public static final class LiveStreamCdn {

        public static final class IngestionInfo2 {

            @SerializedName("ingestionAddress")
            public String ingestionAddress;

            @SerializedName("streamName")
            public String streamName;
        }

        @SerializedName("ingestionInfo")
        public IngestionInfo2 ingestionInfo;

        /**
         * Because super.toString is what gets returned, the output is the default class-and-hash
         * form and never includes ingestionInfo.
         */
        @Override
        public String toString() {
            // The built text is discarded; the default representation is returned.
            new StringBuilder("[LiveStreamInfo]")
                    .append('\n')
                    .append("format : ");
            return super.toString();
        }
    }

    @SerializedName("cdn")
    public LiveStreamCdn cdn;
}
