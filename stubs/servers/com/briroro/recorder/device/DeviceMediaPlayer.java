package com.briroro.recorder.device;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's media player (a shadow of MediaPlayer, set for the start and every test in
 * robolectric.properties): Robolectric's player, which plays nothing but runs the clock, learns each file's
 * duration from the device's metadata reader, as a phone's player reads it from the file; a file it can't
 * read is refused. What a test registered with ShadowMediaPlayer stands.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null) {
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(source.startsWith("file:") ? Uri.parse(source).getPath() : source);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration == null) {
                    throw new IllegalArgumentException("no media in " + source);
                }
                addMediaInfo(dataSource, new MediaInfo(Integer.parseInt(duration), 0));
            } catch (RuntimeException unreadable) {
                addException(dataSource, new IllegalArgumentException(unreadable));
                throw new IllegalArgumentException(unreadable);
            } finally {
                try {
                    retriever.release();
                } catch (java.io.IOException ignored) {
                    // nothing held
                }
            }
        }
        super.doSetDataSource(dataSource);
    }
}
