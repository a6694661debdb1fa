/*
 * Gson model holding a stream's viewer count under the "stream" key.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class StreamStatsResponse {

    public static class StreamStats {

        @SerializedName("viewers")
        public int viewers;
    }

    @SerializedName("stream")
    public StreamStats stream;
}
