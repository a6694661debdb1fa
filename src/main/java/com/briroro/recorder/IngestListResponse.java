/*
 * Gson model of ingest servers listed under "ingests", each with a URL template and an integer
 * availability.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IngestListResponse {

    public static class IngestServer {

        @SerializedName("url_template")
        public String urlTemplate;

        @SerializedName("availability")
        public int availability;

    }

    @SerializedName("ingests")
    public List<IngestServer> ingests;
}
