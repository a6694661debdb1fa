package com.briroro.recorder.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media metadata reader (Robolectric shadow, set for all
 * tests in robolectric.properties): the metadata of an MP4 file read through the project's own
 * Mp4Parser (as DeviceMediaExtractor sees it), and for a frame a plain grey picture of the video's
 * size, since the stand-in decoders draw nothing.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMediaRetriever {

    private List<DeviceMediaExtractor.Track> tracks = new ArrayList<>();
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
        try {
            tracks = DeviceMediaExtractor.open(path);
        } catch (IOException e) {
            throw new IllegalArgumentException("unreadable media " + path, e);
        }
    }

    private MediaFormat track(String prefix) {
        for (DeviceMediaExtractor.Track t : tracks) {
            if (t.format.getString(MediaFormat.KEY_MIME).startsWith(prefix)) {
                return t.format;
            }
        }
        return null;
    }

    @Implementation
    protected String extractMetadata(int key) {
        MediaFormat video = track("video/");
        MediaFormat audio = track("audio/");
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION: {
                long us = 0;
                for (DeviceMediaExtractor.Track t : tracks) {
                    us = Math.max(us, t.format.getLong(MediaFormat.KEY_DURATION));
                }
                return tracks.isEmpty() ? null : String.valueOf(us / 1000);
            }
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : String.valueOf(video.getInteger(MediaFormat.KEY_WIDTH));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : String.valueOf(video.getInteger(MediaFormat.KEY_HEIGHT));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video == null ? null : String.valueOf(video.containsKey(MediaFormat.KEY_ROTATION)
                        ? video.getInteger(MediaFormat.KEY_ROTATION) : 0);
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return audio == null ? null : "yes";
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return video == null ? null : "yes";
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return tracks.isEmpty() ? null : (video != null ? "video/mp4" : "audio/mp4");
            case MediaMetadataRetriever.METADATA_KEY_BITRATE: {
                String duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long ms = duration == null ? 0 : Long.parseLong(duration);
                return ms <= 0 ? null : String.valueOf(new File(path).length() * 8000 / ms);
            }
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        MediaFormat video = track("video/");
        if (video == null) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(video.getInteger(MediaFormat.KEY_WIDTH),
                video.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        return getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected void release() {
        tracks = new ArrayList<>();
    }
}
