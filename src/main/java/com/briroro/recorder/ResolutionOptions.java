package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

/**
 * The recording settings the settings screen offers (resolution, bitrate, frame rate, orientation,
 * countdown, audio, touches, colour inversion, screen-off and call behaviour). They are kept in
 * the app settings file, under the keys AppSettings reads too. Bitrate and frame rate 0 mean
 * automatic; orientation 100 is automatic, 102 landscape, 103 portrait; record mode 0 is
 * standard, 2 basic.
 */
public class ResolutionOptions extends PreferenceStore {
    private static volatile ResolutionOptions instance;

    private static final List<Pair<Integer, Integer>> RESOLUTIONS = Arrays.asList(
            new Pair<>(1920, 1080), new Pair<>(1280, 720), new Pair<>(854, 480),
            new Pair<>(640, 360), new Pair<>(426, 240));
    private static final List<Integer> BITRATES = Arrays.asList(
            0, 16000000, 12000000, 8000000, 6000000, 4000000, 2000000, 1000000);
    private static final List<Integer> FRAMERATES = Arrays.asList(0, 60, 50, 40, 30, 25, 15);
    private static final Pair<Integer, Integer> FALLBACK_RESOLUTION = RESOLUTIONS.get(1);

    private final Context appContext;

    private ResolutionOptions(Context context) {
        Context c = context.getApplicationContext();
        appContext = c != null ? c : context;
    }

    public static ResolutionOptions getInstance(Context context) {
        if (instance == null) {
            synchronized (ResolutionOptions.class) {
                if (instance == null) {
                    instance = new ResolutionOptions(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return openPreferences(appContext, "sp_app_settings", true);
    }

    public static List<Pair<Integer, Integer>> getResolutionPairs() {
        return RESOLUTIONS;
    }

    public static List<Pair<Integer, Integer>> getResolutionList() {
        return RESOLUTIONS;
    }

    public static List<Integer> getBitrateOptions() {
        return BITRATES;
    }

    public static List<Integer> getFramerateOptions() {
        return FRAMERATES;
    }

    private Pair<Integer, Integer> readPair(String prefix) {
        int width = getInt(prefix + "_width", 0);
        int height = getInt(prefix + "_height", 0);
        return width > 0 && height > 0 ? new Pair<>(width, height) : null;
    }

    private void writePair(String prefix, Pair<Integer, Integer> pair) {
        putInt(prefix + "_width", pair.first);
        putInt(prefix + "_height", pair.second);
    }

    /** The chosen resolution, or null when none was chosen. */
    public Pair<Integer, Integer> getResolutionPair() {
        return readPair("resolution");
    }

    /** The chosen resolution, else the default one. */
    public Pair<Integer, Integer> getResolution() {
        Pair<Integer, Integer> resolution = getResolutionPair();
        return resolution != null ? resolution : getDefaultResolution();
    }

    public void setResolution(Pair<Integer, Integer> resolution) {
        writePair("resolution", resolution);
    }

    public Pair<Integer, Integer> getDefaultResolution() {
        Pair<Integer, Integer> resolution = readPair("default_resolution");
        return resolution != null ? resolution : FALLBACK_RESOLUTION;
    }

    public void setDefaultResolution(Pair<Integer, Integer> resolution) {
        writePair("default_resolution", resolution);
    }

    public int getBitrate() {
        return getInt("bitrate", 0);
    }

    public int getBitrateValue() {
        return getBitrate();
    }

    public void setBitrate(int bitrate) {
        putInt("bitrate", bitrate);
    }

    public int getFramerate() {
        return getInt("frame_rate", 30);
    }

    public int getFrameRate() {
        return getFramerate();
    }

    public void setFramerate(int framerate) {
        putInt("frame_rate", framerate);
    }

    public int getRecordMode() {
        return getInt("record_mode", 0);
    }

    public int getRecordModeValue() {
        return getRecordMode();
    }

    public void setRecordModeValue(int mode) {
        putInt("record_mode", mode);
    }

    public int getOrientation() {
        return getInt("orientation", 100);
    }

    public void setOrientationValue(int orientation) {
        putInt("orientation", orientation);
    }

    public int getCountdown() {
        return getInt("countdown", 3);
    }

    public void setCountdown(int seconds) {
        putInt("countdown", seconds);
    }

    public boolean isAudioEnabled() {
        return getBoolean("audio_enabled", true);
    }

    public void setAudioEnabled(boolean enabled) {
        putBoolean("audio_enabled", enabled);
    }

    /** The audio source recordings use. */
    public int getSource() {
        return getInt("audio_source", MediaRecorder.AudioSource.MIC);
    }

    public boolean isShowTouchEnabled() {
        return getBoolean("show_touches", false);
    }

    public void setShowTouchEnabled(boolean enabled) {
        putBoolean("show_touches", enabled);
    }

    public boolean isInvertColorEnabled() {
        return getBoolean("invert_color", false);
    }

    public boolean isColorInvertEnabled() {
        return isInvertColorEnabled();
    }

    public void setInvertColor(boolean enabled) {
        putBoolean("invert_color", enabled);
    }

    public boolean isScreenOffContinue() {
        return getBoolean("screen_off_continue", false);
    }

    public void setScreenOffContinue(boolean enabled) {
        putBoolean("screen_off_continue", enabled);
    }

    public boolean isCallerPause() {
        return getBoolean("caller_pause", true);
    }

    public void setCallerPauseEnabled(boolean enabled) {
        putBoolean("caller_pause", enabled);
    }
}
