/*
 * Carries both the inputs and the results of one live start. Callers set title, description,
 * stream URL and stream id. StartLiveTask then writes the broadcast id into both broadcastId and
 * liveBroadcastId, plus the channel id, chat id, embed flag and public flag. The stream key,
 * server URL, thumbnail and watch URL setters it also calls come from BaseAuthorizer.
 */
package com.briroro.recorder;

public class LiveBroadcastSettings extends BaseAuthorizer {
    protected String broadcastId;
    private String title;
    private String description;
    private String liveBroadcastId;
    private String channelId;
    private String liveChatId;
    private String streamUrl;
    private String streamId;
    /**
     * Defaults to true until StartLiveTask copies in the server's enableEmbed value.
     */
    private boolean embeddable = true;
    /**
     * Set from the broadcast's privacy status (true only for "public"); this class has no getter
     * for it.
     */
    private boolean publicStatus;


    public String getLiveBroadcastId() {
        return liveBroadcastId;
    }

    public void setLiveBroadcastId(String liveBroadcastId) {
        this.liveBroadcastId = liveBroadcastId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getLiveChatId() {
        return liveChatId;
    }

    public void setLiveChatId(String liveChatId) {
        this.liveChatId = liveChatId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEmbeddable(boolean embeddableEnabled) {
        embeddable = embeddableEnabled;
    }

    public boolean isEmbeddable() {
        return embeddable;
    }

    public void setPublic(boolean pub) {
        publicStatus = pub;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }
}
