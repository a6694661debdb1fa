/*
 * Holds the audio and video MediaFormat and per-track sample lists recovered from a moov cache
 * file; formats are kept only when they carry every key needed to configure the track.
 */
package com.briroro.recorder;

import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * 从moov缓存文件读出的format数据和样本表
 */

public class Mp4MoovCache {
    private MediaFormat audioFormat;
    private MediaFormat videoFormat;
    /**
     * The lists are final and returned directly by the getters, so a caller holding one sees later
     * setter changes.
     */
    private final List<MoovSample> audioSamples = new ArrayList<>(); // 音频样本表
    private final List<MoovSample> videoSamples = new ArrayList<>(); // 视频样本表

    public MediaFormat getAudioFormat() {
        return audioFormat;
    }

    public Mp4MoovCache setAudioFormat(MediaFormat audioFormat) {
        // An incomplete or null format clears the stored one rather than leaving an older value in
        // place.
        if(isValidAudioFormat(audioFormat)){
            this.audioFormat = audioFormat;
        }else{
            this.audioFormat = null;
        }
        return this;
    }

    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    public Mp4MoovCache setVideoFormat(MediaFormat videoFormat) {
        if(isValidVideoFormat(videoFormat)){
            this.videoFormat = videoFormat;
        }else{
            this.videoFormat = null;
        }
        return this;
    }

    public List<MoovSample> getAudioSamples() {
        return audioSamples;
    }

    public Mp4MoovCache setAudioSamples(List<MoovSample> audioSamples) {
        // Copies into the cache's own list; null or empty input leaves it empty.
        this.audioSamples.clear();
        if(audioSamples != null && audioSamples.size() > 0){
            this.audioSamples.addAll(audioSamples);
        }
        return this;
    }

    public List<MoovSample> getVideoSamples() {
        return videoSamples;
    }

    public Mp4MoovCache setVideoSamples(List<MoovSample> videoSamples) {
        this.videoSamples.clear();
        if(videoSamples != null && videoSamples.size() > 0){
            this.videoSamples.addAll(videoSamples);
        }
        return this;
    }

    /**
     * True when at least one track has both a complete format and one or more samples.
     */
    public boolean hasSamples() {
        return (isValidAudioFormat(audioFormat) && !audioSamples.isEmpty())
                || (isValidVideoFormat(videoFormat) && !videoSamples.isEmpty());
    }

    /**
     * Audio needs mime, sample rate, channel count and csd-0.
     */
    private static boolean isValidAudioFormat(MediaFormat mediaFormat){
        return mediaFormat != null
                && mediaFormat.containsKey(MediaFormat.KEY_MIME)
                && mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                && mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                && mediaFormat.containsKey("csd-0");

    }

    /**
     * Video needs mime, width, height and both csd-0 and csd-1.
     */
    private static boolean isValidVideoFormat(MediaFormat mediaFormat){
        return mediaFormat != null
                && mediaFormat.containsKey(MediaFormat.KEY_MIME)
                && mediaFormat.containsKey(MediaFormat.KEY_WIDTH)
                && mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)
                && mediaFormat.containsKey("csd-0")
                && mediaFormat.containsKey("csd-1");
    }

    @Override
    public String toString() {
        return "Mp4MoovCache[" +
                "audioFormat:" + audioFormat +
                ", videoFormat:" + videoFormat +
                ", audioSampleTable:" + audioSamples.size() +
                ", videoSampleTable:" + videoSamples.size() +
                ']';
    }

    /**
     * One sample record: MoovReader sets offset to the total size of earlier records of either
     * track, timestamp to the running sum of that track's deltas, and keyFrame from an optional
     * fourth field equal to 1.
     */
    public static class MoovSample {
        /** 偏移*/
        public long offset;
        /** 尺寸*/
        public int size;
        /** 时间*/
        public long timestamp;
        /** 是否是关键帧*/
        public boolean keyFrame;
    }

}
