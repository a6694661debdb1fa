/*
 * Base for objects that follow a MergeMediaPlayer: it holds the player and an externally set ready
 * flag, and offers empty timeline, seek and position callbacks for subclasses to override.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public abstract class MergePlayerController {
    protected MergeMediaPlayer player;
    protected boolean ready;

    public MergePlayerController(MergeMediaPlayer player) {
        this.player = player;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public boolean isReady() {
        return ready;
    }

    public void onTimelineChanged(Timeline newTimeline) {
    }

    public void onSeekTo(Timeline currentTimeline, long targetTime) {
    }

    public void onPositionChanged(Timeline currentTimeline, long currentTime) {
    }
}
