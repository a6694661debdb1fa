/*
 * Sends diagnostic reports through AnalyticsReporter, as both analytics events and non-fatal crash
 * reports, about video files that fail to play. Crash reports and the background parse diagnosis
 * happen only where DeviceInfo.isOnePlus() is true. The file-not-found analytics event is logged
 * on every device. The diagnosis runs on a ThreadUtils worker and probes the file through
 * VideoCodecHelper track formats and Mp4Parser. It packs every result into one underscore-joined
 * string, sent both as an event and as a crash report.
 */
package com.briroro.recorder.module.debug;

import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.briroro.recorder.AnalyticsReporter;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.FileUtils;
import com.briroro.recorder.Mp4TrackInfo;
import com.briroro.recorder.Mp4Parser;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.VideoCodecHelper;

/**
 * Debug reporting for OnePlus devices.
 */

public class OnePlusDebug {

    /**
     * Read once when the class loads, so every method sees the same value for the life of the
     * process.
     */
    private static final boolean DEBUG_ENABLED = DeviceInfo.isOnePlus();

    /**
     * Report the play file not found error and do not throw real crash.
     */
    public static void reportFileNotFound(String path, String source) {
        if (DEBUG_ENABLED) {
            AnalyticsReporter.reportCrash(new FileNotFoundException(path + " not found. <" + source + ">"));
        }
        Bundle bundle = new Bundle();
        bundle.putString("event", "play_file_not_found");
        bundle.putString("value", path);
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("other", bundle);
    }

    /**
     * Report the play error together with the parse info of the file.
     */
    public static void reportPlayError(String path, String source) {
        if (DEBUG_ENABLED) {
            AnalyticsReporter.reportCrash(new PlayErrorException(source));
            // The parse diagnosis is tagged with the fixed source "playError"; the caller's source
            // only goes into the crash message.
            reportPlayErrorAsync(path, "playError");
        }
    }

    /**
     * Build and report the parse info of the file in the background.
     */
    public static void reportPlayErrorAsync(String path, String source) {
        // Requires API 26 (Android O) or higher in addition to the device check; otherwise nothing
        // is reported.
        if (DEBUG_ENABLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ThreadUtils.execute(() -> buildParseInfo(path, source));
        }
    }

    /**
     * Build the debug info.
     */
    private static void buildParseInfo(String path, String source) {
        StringBuilder sb = new StringBuilder(path + "_" + source);
        if (!FileUtils.exists(path)) {
            sb.append("_FileNotFound");
        }

        MediaFormat[] mediaFormats = VideoCodecHelper.getTrackFormats(path);
        // Index 0 holds the video format and index 1 the audio format, and either may be null.
        MediaFormat videoFormat = mediaFormats[0];
        MediaFormat audioFormat = mediaFormats[1];
        if (audioFormat != null) {
            // With an audio track the tag is followed by whether a video track exists, e.g.
            // "/x.mp4_playError_MediaExtractorOK_true_false" when only audio was found.
            sb.append("_MediaExtractorOK_true_");
            sb.append(videoFormat != null);
        } else {
            sb.append("_MediaExtractorFailed");
        }

        Mp4Parser parser = new Mp4Parser();
        // Debug mode makes the parser keep a log, which getDebugLog returns in both the success
        // and the failure branch.
        parser.setDebug(true);
        try {
            parser.open(path);
            Mp4TrackInfo videoMediaInfo = parser.getVideoTrack();
            if (videoMediaInfo != null) {
                sb.append("_MP4Parser_");
                sb.append(videoMediaInfo.format.mime);
                sb.append("_");
                sb.append(videoMediaInfo.trackType);
                sb.append("_");
                sb.append(videoMediaInfo.sampleTable.sampleCount);
                String parseLog = parser.getDebugLog();
                sb.append("_");
                sb.append(parseLog);
            } else {
                sb.append("_MP4ParserNoVideoTrack");
            }
        } catch (Exception e) {
            sb.append("_MP4ParserFailed_");
            sb.append(e.getMessage());
            // The cause's message is appended directly after the exception's message, with no
            // separator.
            sb.append(e.getCause() != null ? e.getCause().getMessage() : "");
            String parseLog = parser.getDebugLog();
            if (!TextUtils.isEmpty(parseLog)) {
                sb.append("_");
                sb.append(parseLog);
            }
        }

        sb.append("_android").append(Build.VERSION.SDK_INT);
        reportParseInfo(sb.toString());
    }

    /**
     * Report the parse info.
     */
    private static void reportParseInfo(String info) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "one_plus_parse_info");
        bundle.putString("value", info);
        AnalyticsReporter.logEvent("other", bundle);
        // The same string goes out as an analytics event and as the message of a VideoParseInfo
        // crash report.
        AnalyticsReporter.reportCrash(new VideoParseInfo(info));
    }

    /**
     * These classes are only used for crash reports.
     */

    @Keep
    static class FileNotFoundException extends Exception {
        /**
         * These exceptions carry only a message; they are created to be reported and are never
         * thrown.
         */
        FileNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }

    @Keep
    static class PlayErrorException extends Exception {
        PlayErrorException(String detailMessage) {
            super(detailMessage);
        }
    }

    @Keep
    static class VideoParseInfo extends Exception {
        VideoParseInfo(String detailMessage) {
            super(detailMessage);
        }
    }

}
