package com.briroro.recorder;

/**
 * Row actions of the music lists: play (preview) a track, or add it to the video.
 */
public interface MusicSelectListener {
    void onAddMusic(boolean isOnlineView, int dirIndex, int position, MusicItem item);

    void onPlayMusic(boolean isOnlineView, int dirIndex, int position, MusicItem item);
}
