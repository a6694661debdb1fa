package com.briroro.recorder;

import android.content.Context;
import android.media.MediaFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the codec formats a broken recording was written with and hands them, with its moov
 * cache, to Mp4Repairer. A recording of the same kind and size gives the encoder's own codec
 * data; otherwise an encoder is probed with the recording parameters.
 */
public class RepairEngine {

    private static final int AUDIO_BIT_RATE = 64000;

    public static class VideoParams {
        public int width;
        public int height;
        public int frameRate;
        public int sampleRate;
        public int channelCount;

        public void set(int width, int height, int frameRate, int sampleRate, int channelCount) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }

        @Override
        public String toString() {
            return "VideoParams[" + width + "x" + height + " " + frameRate + "fps, " + sampleRate + "Hz x" + channelCount + "]";
        }
    }

    private final Mp4Repairer repairer = new Mp4Repairer();
    private String brokenPath;
    private List<File> recordedFiles = new ArrayList<>();
    private VideoParams params = new VideoParams();

    public RepairEngine(Context context) {
    }

    public void setListener(Mp4Repairer.RepairListener listener) {
        repairer.setListener(listener);
    }

    public void setBrokenPath(String brokenPath) {
        this.brokenPath = brokenPath;
        repairer.setBrokenPath(brokenPath);
    }

    public void setDestPath(String destPath) {
        repairer.setDestPath(destPath);
    }

    public void setRecordedFiles(List<File> recordedFiles) {
        this.recordedFiles = recordedFiles;
    }

    public void setVideoParams(VideoParams params) {
        this.params = params;
    }

    public void start() {
        MediaFormat videoFormat = null;
        MediaFormat audioFormat = null;
        for (File file : recordedFiles) {
            if (videoFormat != null && audioFormat != null) {
                break;
            }
            MediaFormat[] formats = VideoCodecHelper.getTrackFormats(file.getPath());
            MediaFormat video = formats[1];
            if (videoFormat == null && video != null && video.containsKey("csd-1")
                    && video.getInteger(MediaFormat.KEY_WIDTH) == params.width
                    && video.getInteger(MediaFormat.KEY_HEIGHT) == params.height) {
                videoFormat = video;
            }
            MediaFormat audio = formats[0];
            if (audioFormat == null && audio != null && audio.containsKey("csd-0")
                    && audio.getInteger(MediaFormat.KEY_SAMPLE_RATE) == params.sampleRate
                    && audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == params.channelCount) {
                audioFormat = audio;
            }
        }
        if (videoFormat == null) {
            videoFormat = VideoCodecHelper.probeVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 0, 0,
                    params.width, params.height, params.frameRate);
        }
        if (audioFormat == null && params.sampleRate > 0 && params.channelCount > 0) {
            audioFormat = VideoCodecHelper.probeAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    params.sampleRate, params.channelCount, AUDIO_BIT_RATE);
        }
        if (videoFormat != null) {
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, params.frameRate);
        }
        repairer.setVideoFormat(videoFormat);
        repairer.setAudioFormat(audioFormat);
        repairer.setTrackInfo(MoovReader.readMoovFile(brokenPath));
        repairer.start();
    }

    public void stop() {
        repairer.cancel();
    }
}
