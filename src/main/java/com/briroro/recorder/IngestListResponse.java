package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IngestListResponse {

    public static class IngestServer {

        /**
         * Kept as the raw template string; nothing here fills it in.
         */
        @SerializedName(a = "url_template")
        public String urlTemplate;

        @SerializedName(a = "availability")
        public int availability;

    }

    @SerializedName(a = "ingests")
    public List<IngestServer> ingests;
}
