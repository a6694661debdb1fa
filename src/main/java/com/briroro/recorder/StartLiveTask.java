/*
 * Starts a YouTube live session by reusing the channel's persistent broadcast. createLiveBroadcast
 * configures a LiveBroadcastBuilder from the caller's LiveBroadcastSettings. The builder fetches
 * the persistent broadcast and, when it is in the ready or created state, rewrites its snippet,
 * status and content details and sends an update. startLive then looks up ingestion info for the
 * bound stream and copies ids, stream key, server URL, watch URL, thumbnail, chat id, embed and
 * privacy flags back into the same settings object. A missing piece ends the run with a
 * StartLiveException naming that piece, so the Boolean result is only ever true.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class StartLiveTask extends ApiCallTask {
    /**
     * Serves as both input and output. createLiveBroadcast reads it, then startLive overwrites it
     * with server values, so the caller sees the results in the object it passed in.
     */
    private LiveBroadcastSettings broadcastParams;
    /**
     * Optional, and null-checked at each use. It receives the startLive1 (list broadcasts),
     * startLive2 (update) and startLive3 (list streams) steps.
     */
    private YoutubeReporter.OnReportListener reporter;

    @Override
    public Object doRequest() throws StartLiveException, YouTubeJsonResponseException, IOException  {
        return startLive();
    }

    public StartLiveTask(LiveBroadcastSettings params, YoutubeReporter.OnReportListener reporter) {
        this.broadcastParams = params;
        this.reporter = reporter;
    }

    public Boolean startLive() throws StartLiveException, YouTubeJsonResponseException, IOException  {
        //创建liveBroadcast
        LiveBroadcast liveBroadcast = createLiveBroadcast();
        // Null here means the persistent broadcast was missing or had no id; see
        // insertLiveBroadcast.
        if (liveBroadcast == null) {
            throw new StartLiveException("LiveBroadcastNull");
        }
        Logger.debug("clvsk", "update LiveBroadcast success:\n" + liveBroadcast.toString());

        //设置boardcastID,liveKey
        String broadcastId = liveBroadcast.id;
        // A missing status leaves privacy null, which later counts as not public.
        String privacy = liveBroadcast.status != null ? liveBroadcast.status.privacyStatus : null;
        LiveBroadcast.BroadcastContentDetails broadcastContentDetails = liveBroadcast.contentDetails;
        if (broadcastContentDetails == null) {
            throw new StartLiveException("LiveBContentDetailsNull");
        }

        String boundStreamId = broadcastContentDetails.boundStreamId;
        // The stream key and server URL are looked up by this id, so an empty one stops the start.
        if (TextUtils.isEmpty(boundStreamId)) {
            throw new StartLiveException("BoundStreamIdNull");
        }

        String rtmpUrl;
        String liveStreamKey;

        if (reporter != null) {
            reporter.onReport("list", "liveStreams", "startLive3");
        }

        // The first element is the stream key and the second is the RTMP URL. Both must be
        // non-empty.
        String[] streamInfo = YouTubeApi.getIngestionInfo(boundStreamId);
        if (streamInfo != null && !TextUtils.isEmpty(streamInfo[0]) && !TextUtils.isEmpty(streamInfo[1])) {
            rtmpUrl = streamInfo[1];
            liveStreamKey = streamInfo[0];
        } else {
            throw new StartLiveException("LiveStreamsNull");
        }
        //都正常之后再设置liveBroadcastId
        String watchUrl = buildWatchUrl(broadcastId);
        boolean isEmbeddable = broadcastContentDetails.enableEmbed;
        String thumbnailUrl = null;
        String channelId = null;
        String liveChatId = null;
        LiveBroadcast.BroadcastSnippet snippet = liveBroadcast.snippet;
        if (snippet != null) {
            channelId = snippet.channelId;
            Logger.debug("clvsk", "channel id:" + channelId);
            // The channel id goes into LiveSettings through setLiveStreamUrl, and only when it is
            // non-empty.
            if (!TextUtils.isEmpty(channelId)) {
                LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveStreamUrl(channelId);
            }
            liveChatId = snippet.liveChatId;
            ThumbnailSet thumbnails = snippet.thumbnails;
            if (thumbnails != null) {
                thumbnailUrl = pickThumbnail(thumbnails);
            }
            Logger.debug("clvsk", "live chat id:" + liveChatId);
        }
        // broadcastParams is written only here, after every throwing check above. A
        // StartLiveException therefore leaves the caller's object unchanged.
        LiveBroadcastSettings liveBroadcastSettings = broadcastParams;
        liveBroadcastSettings.setLiveBroadcastId(broadcastId);
        liveBroadcastSettings.setStreamKey(liveStreamKey);
        liveBroadcastSettings.setServerUrl(rtmpUrl);
        liveBroadcastSettings.setThumbnailUrl(thumbnailUrl);
        liveBroadcastSettings.setBroadcastId(broadcastId);
        liveBroadcastSettings.setWatchUrl(watchUrl);
        liveBroadcastSettings.setChannelId(channelId);
        liveBroadcastSettings.setLiveChatId(liveChatId);
        liveBroadcastSettings.setEmbeddable(isEmbeddable);
        // Only the exact value "public" sets true. "unlisted", "private" or a null status all give
        // false.
        if ("public".equals(privacy)) {
            liveBroadcastSettings.setPublic(true);
        } else {
            liveBroadcastSettings.setPublic(false);
        }
        return true;
    }


    /**
     * Copies title, description, stream URL and stream id from broadcastParams into a builder,
     * sets the time window and privacy, and returns what insertLiveBroadcast yields. That may be
     * null.
     */
    private LiveBroadcast createLiveBroadcast() throws YouTubeJsonResponseException, IOException {
        String streamUrl;
        String broadcastTitle;
        String broadcastDesc;
        String streamId;
        broadcastDesc = broadcastParams.getDescription();
        broadcastTitle = broadcastParams.getTitle();
        streamUrl=broadcastParams.getStreamUrl();
        streamId=broadcastParams.getStreamId();
        Logger.debug("clvsk", "Create Live Now:" + broadcastDesc + "\n" + broadcastTitle + "\n" + streamUrl + "\n" + streamId);

        LiveBroadcastBuilder builder = new LiveBroadcastBuilder(reporter)
                .withDescription(broadcastDesc)
                .withTitle(broadcastTitle);
        long nowTime = System.currentTimeMillis();
        // Start is one minute (60000 ms) ahead of now. applyStartTime compares the server's end
        // time against this value.
        builder.withStartTime(nowTime + 60000L);


        // End is 24 hours (86400000 ms) after now. Example: now = 1000 gives start 61000 and end
        // 86401000.
        builder.withEndTime(nowTime + 86400000L);
        // Privacy comes from the stored LiveSettings value, not from broadcastParams;
        // createLiveNow writes it into the broadcast status.
        builder.withPrivacy(LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getPrivacyStatus());
        builder.setStreamKey(streamUrl);
        // The stream id read from the settings becomes the builder's latency. createLiveNow writes
        // it as latencyPreference and compares it with "ultraLow".
        builder.setLatency(streamId);

        //查看当前Persistent
        return builder.insertLiveBroadcast();
    }

    /**
     * Collects the values to write into the persistent broadcast. The with* methods chain, while
     * the two set* methods return nothing.
     */
    static class LiveBroadcastBuilder {
        private YoutubeReporter.OnReportListener reporter;
        private String description;
        private String title;
        private long startTime;
        private long endTime;
        private String privacyStatus;
        private String streamKey;
        private String latency;

        public LiveBroadcastBuilder(YoutubeReporter.OnReportListener reporter) {
            this.reporter = reporter;
        }

        public LiveBroadcastBuilder withDescription(String description) {
            this.description = description;
            return this;
        }

        public LiveBroadcastBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public LiveBroadcastBuilder withStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public LiveBroadcastBuilder withEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public LiveBroadcastBuilder withPrivacy(String privacy) {
            this.privacyStatus = privacy;
            return this;
        }

        public void setStreamKey(String streamKey) {
            this.streamKey = streamKey;
        }

        public void setLatency(String latency) {
            this.latency = latency;
        }

        /**
         * Reports the list step both to YoutubeReporter and to the optional listener, then fetches
         * the persistent broadcast. It returns null when there is none or its id is null, and
         * otherwise returns the result of createLiveNow.
         */
        public LiveBroadcast insertLiveBroadcast() throws YouTubeJsonResponseException, IOException {
            YoutubeReporter.reportList("liveBroadcasts", "startLive1");

            if (reporter != null) {
                reporter.onReport("list", "liveBroadcasts", "startLive1");
            }
            LiveBroadcast persistentBroadcast = YouTubeApi.getPersistentBroadcast();
            if (persistentBroadcast != null && persistentBroadcast.id != null) {
                return createLiveNow(persistentBroadcast);
            } else {
                return null;
            }
        }

        /**
         * True only for a YouTubeJsonResponseException whose reason is exactly
         * "invalidEmbedSetting". That reason triggers the retry with embedding off in
         * createLiveNow.
         */
        private boolean isInvalidEmbedSetting(Exception e) {
            if (e instanceof YouTubeJsonResponseException) {
                YouTubeJsonResponseException ex = (YouTubeJsonResponseException) e;
                Logger.debug("clvsk", ex.getErrorDetails().getMessage());
                YoutubeErrorDetails details = new YoutubeErrorDetails(ex);
                Logger.debug("clvsk", "reason:" + details.getReason() + " " + details.getCode() + " " + details.getMessage());
                return "invalidEmbedSetting".equals(details.getReason());
            }
            return false;
        }

        /**
         * Adjusts the scheduled times fetched from the server before the update. When enrolled,
         * both times are cleared. Otherwise the start time may be moved to the builder's startTime
         * or to the epoch, depending on the server's end time.
         */
        private void applyStartTime(LiveBroadcast.BroadcastSnippet snippet) {
            if (LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isLiveEtEnrolled()){
                snippet.scheduledStartTime = null;
                snippet.scheduledEndTime = null;
            } else {
                //修改liveBroadcast
                String startTime = snippet.scheduledStartTime;
                String endTime = snippet.scheduledEndTime;
                Logger.debug("clvsk", "startTime from server:" + startTime + " ,endTime from server:" + endTime);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Without a server end time the snippet is left as fetched.
                if (endTime != null) {
                    long start = 0;
                    long end = 0;
                    try {
                        Calendar calendar = Calendar.getInstance(Locale.US);
                        calendar.setTime(sdf.parse(startTime));
                        start = calendar.getTimeInMillis();

                        calendar.setTime(sdf.parse(endTime));
                        end = calendar.getTimeInMillis();
                    } catch (Exception e) {
                    }
                    // A parse failure, including a null start time, leaves both values at 0 and
                    // lands here as well. The start is then set to the epoch string.
                    if (end <= start) {
                        //endtime 不合法
                        String secTime = "1970-01-01T00:00:00.000Z";
                        snippet.scheduledStartTime = secTime;
                    } else if (end >= this.startTime) {
                        String newStartTime = null;
                        try {
                            newStartTime = sdf.format(this.startTime);
                        } catch (Exception e) {
                        }
                        Logger.debug("clvsk", "update start time:" + newStartTime);
                        // A formatting failure leaves newStartTime null, and the server's start
                        // time stays in place.
                        if (!TextUtils.isEmpty(newStartTime)) {
                            snippet.scheduledStartTime = newStartTime;
                        }
                    } else {
                        Logger.debug("clvsk", "still use server time");
                    }
                }
            }
        }

        /**
         * 直接进入Live模式
         */
        private LiveBroadcast createLiveNow(LiveBroadcast broadcast) throws YouTubeJsonResponseException, IOException {
            Logger.debug("clvsk", "\n\ncreate live now,broadcast id:" + broadcast.id);

            // Without a status there is no lifecycle to check, so the broadcast is returned as
            // fetched and no update is sent.
            LiveBroadcast.BroadcastStatus status = broadcast.status;
            if (status == null) {
                return broadcast;
            }

            String lifeCycleStatus = status.lifeCycleStatus;

            Logger.debug("clvsk", "lifeCycleStatus:" + lifeCycleStatus);

            // Only a broadcast in the ready or created state is edited and updated. Any other
            // state is returned as fetched, after persistent mode is reported as successful.
            if ("ready".equals(lifeCycleStatus)
                    || "created".equals(lifeCycleStatus)) {

            } else {
                LiveAnalytics.reportCreateMode("persistent", true, null);
                return broadcast;
            }

            LiveBroadcast.BroadcastSnippet snippet = broadcast.snippet;
            // A missing snippet or contentDetails is created and attached, so the fields below can
            // be set on the same broadcast object.
            if (snippet == null) {
                snippet = new LiveBroadcast.BroadcastSnippet();
                broadcast.snippet = snippet;
            }
            snippet.title = description;
            snippet.description = title;

            applyStartTime(snippet);

            status.privacyStatus = privacyStatus;

            LiveBroadcast.BroadcastContentDetails broadcastContentDetails = broadcast.contentDetails;
            if (broadcastContentDetails == null) {
                broadcastContentDetails = new LiveBroadcast.BroadcastContentDetails();
                broadcast.contentDetails = broadcastContentDetails;
            }

            broadcastContentDetails.latencyPreference = latency;

            // Ultra-low latency turns DVR off, and any other latency turns it on. An existing
            // closed-captions type is forced to "closedCaptionsDisabled" only under ultra-low
            // latency.
            boolean ultraLow = isUltraLowLatency();
            Logger.debug("clvsk", "DVR enabled last time :" + broadcastContentDetails.enableDvr);
            Logger.debug("clvsk", "DVR enabled will be set :" + !ultraLow);
            broadcastContentDetails.enableDvr = !ultraLow;
            if (!TextUtils.isEmpty(broadcastContentDetails.closedCaptionsType) && ultraLow) {
                broadcastContentDetails.closedCaptionsType = "closedCaptionsDisabled";
            }

            // The channel's history flag decides embedding. Until the flag is set, embedding is
            // forced on. Once it is set, the broadcast's current enableEmbed value is kept, which
            // is how the false from a rejected attempt survives into the retry.
            String channelId = AppSettings.getInstance(FenixRecorderApplication.getAppContext()).getYoutubeChannelId();
            if (!LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isEnabledHistory(channelId)) {
                Logger.debug("clvsk", "no result when set embed. ");
                broadcastContentDetails.enableEmbed = true;
            } else {
                Logger.debug("clvsk", "have tried to set embed. " + broadcastContentDetails.enableEmbed);
            }

            // Ensures a monitorStream object exists before the update.
            if (broadcastContentDetails.monitorStream == null) {
                broadcastContentDetails.monitorStream = new LiveBroadcast.BroadcastContentDetails.MonitorStreamSettings();
            }
            LiveBroadcast liveBroadcast = null;

            try {
                if (reporter != null) {
                    reporter.onReport("update", "liveBroadcasts", "startLive2");
                }
                liveBroadcast = YouTubeApi.updateBroadcast(broadcast);
            } catch (Exception e) {
                // Any update failure clears the enrollment flag. Only when the flag was set is the
                // failure logged to YouTubeAnalytics first.
                if (LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isLiveEtEnrolled()) {
                    YouTubeAnalytics.logFixConfusionFailure();
                }
                LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveEtEnrolled(false);
                Logger.debug("clvsk", "update exception:" + e);
                // Retry path: it records the channel's history flag and turns embedding off, then
                // calls createLiveNow again on the same broadcast. The history check then keeps
                // enableEmbed false.
                if (isInvalidEmbedSetting(e)) {
                    //update again.
                    Logger.debug("clvsk", "invalid embed setting.");
                    LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setEnabledHistory(channelId, true);
                    broadcastContentDetails.enableEmbed = false;
                    return createLiveNow(broadcast);
                } else {
                    // Any other error is reported as a failed persistent create and rethrown up to
                    // startLive and ApiCallTask.
                    LiveAnalytics.reportCreateMode("persistent", false, e.getMessage());
                    throw e;
                }
            }

            // A successful update clears the enrollment flag, logging success if it was set, and
            // marks the channel's history so embedding is no longer forced on.
            if (liveBroadcast != null) {
                if (LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isLiveEtEnrolled()) {
                    YouTubeAnalytics.logFixConfusionSuccess();
                }
                LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveEtEnrolled(false);
                if (!LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isEnabledHistory(channelId)) {
                    LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setEnabledHistory(channelId, true);
                }
            } else {
                if (LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isLiveEtEnrolled()) {
                    YouTubeAnalytics.logFixConfusionFailure();
                }
                LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveEtEnrolled(false);
            }
            LiveAnalytics.reportCreateMode("persistent", true, null);

            // A null update reply falls back to the locally edited broadcast.
            return liveBroadcast == null ? broadcast : liveBroadcast;
        }

        private boolean isUltraLowLatency() {
            Logger.debug("clvsk", "latencyPreference:" + latency);
            // Only the exact value "ultraLow" counts; null or any other latency gives false.
            if ("ultraLow".equals(latency)) {
                return true;
            }
            return false;
        }
    }

    /**
     * The message names the step that came back empty, such as "BoundStreamIdNull". Through
     * ApiCallTask it is reported with code -1.
     */
    public static class StartLiveException extends Exception {
        public StartLiveException() {
            super();
        }

        public StartLiveException(String msg) {
            super(msg);
        }
    }

    /**
     * Format:
     * <p>
     * https://www.youtube.com/watch?v=$broadcastId
     */
    private String buildWatchUrl(String broadcastId) {
        // Example: id "abc" gives the watch URL ending in "?v=abc"; a null or empty id gives null.
        String watchUrl = "https://www.youtube.com/watch?v=" + broadcastId;
        if (!TextUtils.isEmpty(broadcastId)) {
            Logger.debug("clvsk", "Final URL:" + watchUrl);
            return watchUrl;
        } else {
            return null;
        }
    }

    /**
     * Maps the live region's preset video height to a starting thumbnail level: below 360 gives 0,
     * 360 to 479 gives 1, and anything higher gives 2. Example: a height of 720 starts at level 2.
     */
    private String pickThumbnail(ThumbnailSet thumbnails) {
        String liveRegionId = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveRegion();
        ResolutionPresets regionListItem = ResolutionPresets.PRESETS.get(liveRegionId);

        EncodeConfig.VideoSize liveResolution = regionListItem.videoSize;
        int heightLimit = liveResolution.height;
        int level = 2;
        Logger.debug("clvsk", "height:" + heightLimit);
        if (heightLimit < 360) {
            level = 0;
        } else if (heightLimit < 480) {
            level = 1;
        }

        ThumbnailSet.ThumbnailImage thumbnailImage = findThumbnail(thumbnails, level);
        String url = thumbnailImage != null ? thumbnailImage.url : null;
        Logger.debug("clvsk", "thumbnail :" + url);
        return url;
    }

    /**
     * 从服务器上返回的thumbnail完整数据中找出对应的一个可用于设置缩略图
     *
     * @param thumbnails
     * @param level      优先查找的level，如为1查找范围依次为： high medium default
     * @return null,找不到
     */
    private ThumbnailSet.ThumbnailImage findThumbnail(final ThumbnailSet thumbnails, int level) {
        // Level -1 ends the search; the default image is returned even if it is null.
        if (level < 0) {
            return thumbnails.defaultImage;
        }

        // Level 0 picks medium, 1 picks high, and 2 or above picks standard. A missing image steps
        // one level down, so level 2 tries standard, high, medium, then default.
        ThumbnailSet.ThumbnailImage image = level < 1 ? thumbnails.mediumImage :
                (level < 2 ? thumbnails.highImage : thumbnails.standardImage);

        if (image == null) {
            return findThumbnail(thumbnails, level - 1);
        } else {
            return image;
        }
    }

}
