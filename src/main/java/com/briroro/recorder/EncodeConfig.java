package com.briroro.recorder;

/**
 * Encoding settings of a live stream: frame size, bitrate range (bits per second), frame rate and the
 * audio format. Presets per resolution are in ResolutionPresets.
 */
public class EncodeConfig {

    public static class Resolution {
        public final String label;

        public Resolution(String label) {
            this.label = label;
        }
    }

    public static class VideoSize {
        public final int width;
        public final int height;

        public VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Bitrate {
        public final int min;
        public final int max;
        public final int defaultValue;

        public Bitrate(int min, int defaultValue, int max) {
            this.min = min;
            this.defaultValue = defaultValue;
            this.max = max;
        }
    }

    public static class FrameRate {
        public final int value;

        public FrameRate(int value) {
            this.value = value;
        }
    }

    public final Resolution resolution;
    public final VideoSize videoSize;
    public final Bitrate bitrate;
    public final FrameRate frameRate;
    public int audioSampleRate = 44100;
    public int audioChannels = 2;
    public int audioBitrate = 128000;
    public int keyFrameInterval = 2;

    public EncodeConfig(String label, int width, int height, Bitrate bitrate, int fps) {
        this.resolution = new Resolution(label);
        this.videoSize = new VideoSize(width, height);
        this.bitrate = bitrate;
        this.frameRate = new FrameRate(fps);
    }

    public static EncodeConfig createDefault() {
        return ResolutionPresets.getDefault();
    }
}
