/*
 * Gson model of a live broadcast with an id, a snippet, a status and content details, each a
 * nested type read from its own JSON key. Every nested type has a toString that renders its fields
 * as "name : value" lines under a bracketed header. The outer toString joins those blocks with
 * dashed separators, giving a multi-line dump. Nested parts that are null are skipped, but their
 * separators are still written.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public final class LiveBroadcast {

    /**
     * Descriptive part of a broadcast; the scheduled times are kept as the strings received and
     * are not parsed.
     */
    public static class BroadcastSnippet {

        @SerializedName("scheduledEndTime")
        public String scheduledEndTime;

        @SerializedName("title")
        public String title;

        @SerializedName("liveChatId")
        public String liveChatId;

        @SerializedName("channelId")
        public String channelId;

        @SerializedName("description")
        public String description;

        @SerializedName("thumbnails")
        public ThumbnailSet thumbnails;

        @SerializedName("scheduledStartTime")
        public String scheduledStartTime;

        /**
         * Output order differs from declaration order, with title first and liveChatId last. A
         * null field prints as "null" through string concatenation, and thumbnails prints through
         * ThumbnailSet.toString.
         */
        @Override
        public String toString() {
            return "[snippet]:" +
                    "\n" + "title : " + title +
                    "\n" + "channelId : " + channelId +
                    "\n" + "description : " + description +
                    "\n" + "thumbnails : " + thumbnails +
                    "\n" + "scheduledStartTime : " + scheduledStartTime +
                    "\n" + "scheduledEndTime : " + scheduledEndTime +
                    "\n" + "liveChatId : " + liveChatId;
        }
    }

    /**
     * Three status strings kept as received; no values are checked here.
     */
    public static class BroadcastStatus {

        @SerializedName("recordingStatus")
        public String recordingStatus;

        @SerializedName("lifeCycleStatus")
        public String lifeCycleStatus;

        @SerializedName("privacyStatus")
        public String privacyStatus;

        @Override
        public String toString() {
            return "[Status]:" +
                    "\n" + "lifeCycleStatus : " + lifeCycleStatus +
                    "\n" + "privacyStatus : " + privacyStatus +
                    "\n" + "recordingStatus : " + recordingStatus;
        }
    }

    /**
     * Content settings of a broadcast; any boolean missing from the JSON reads as false.
     */
    public static class BroadcastContentDetails {

        public static class MonitorStreamSettings {

            @SerializedName("broadcastStreamDelayMs")
            public int broadcastStreamDelayMs;

            @SerializedName("enableMonitorStream")
            public boolean enableMonitorStream;

            @SerializedName("embedHtml")
            public String embedHtml;

            @Override
            public String toString() {
                return "[MonitorStream]:" +
                        "\n" + "enableMonitorStream : " + enableMonitorStream +
                        "\n" + "broadcastStreamDelayMs : " + broadcastStreamDelayMs +
                        "\n" + "embedHtml : " + embedHtml;
            }
        }

        @SerializedName("latencyPreference")
        public String latencyPreference;

        @SerializedName("boundStreamId")
        public String boundStreamId;

        @SerializedName("enableDvr")
        public boolean enableDvr;

        @SerializedName("monitorStream")
        public MonitorStreamSettings monitorStream;

        @SerializedName("enableEmbed")
        public boolean enableEmbed;

        @SerializedName("enableContentEncryption")
        public boolean enableContentEncryption;

        @SerializedName("startWithSlate")
        public boolean startWithSlate;

        @SerializedName("closedCaptionsType")
        public String closedCaptionsType;

        @SerializedName("recordFromStart")
        public boolean recordFromStart;

        /**
         * Writes the scalar fields, then a dashed line, then the monitor block only if it is
         * present; closedCaptionsType is not printed.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("[ContentDetails]:");
            sb.append('\n')
                    .append("boundStreamId : ").append(boundStreamId).append('\n')
                    .append("enableEmbed : ").append(enableEmbed).append('\n')
                    .append("enableDvr : ").append(enableDvr).append('\n')
                    .append("enableContentEncryption : ").append(enableContentEncryption)
                    .append('\n')
                    .append("startWithSlate : ").append(startWithSlate).append('\n')
                    .append("recordFromStart : ").append(recordFromStart).append('\n')
                    .append("latencyPreference : ").append(latencyPreference).append('\n')
                    .append("---------------------").append('\n');
            // The guard keeps a missing monitorStream from throwing a NullPointerException.
            if (monitorStream != null) {
                sb.append(monitorStream.toString());
            }
            return sb.toString();
        }
    }

    @SerializedName("snippet")
    public BroadcastSnippet snippet;

    @SerializedName("contentDetails")
    public BroadcastContentDetails contentDetails;

    @SerializedName("id")
    public String id;

    @SerializedName("status")
    public BroadcastStatus status;

    /**
     * Output shape is header, id, separator, snippet, separator, status, separator, content
     * details. If snippet and contentDetails are set but status is null, the status slot stays
     * empty and two separator lines appear with only a blank line between them.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[LiveBroadcast]:");
        builder.append('\n')
                .append("id : ").append(id)
                .append('\n')
                .append("-----------")
                .append('\n');

        // Gson leaves absent objects null, so each part is checked first; calling toString on a
        // null part would throw.
        if (snippet != null) {
            builder.append(snippet.toString());
        }

        builder.append('\n')
                .append("-----------")
                .append('\n');

        if (status != null) {
            builder.append(status.toString());
        }

        builder.append('\n')
                .append("-----------")
                .append('\n');

        if (contentDetails != null) {
            builder.append(contentDetails.toString());
        }

        return builder.toString();
    }
}
