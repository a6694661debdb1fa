/*
 * Keeps the player's filter in step with playback. On each seek it finds the clip by id and
 * applies that clip's filter type, or NONE when the clip has no filter.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public class MergeFilterPlaybackListener extends MergePlayerController {
    private MergeMediaPlayer player;
    private MediaClip currentClip;
    public MergeFilterPlaybackListener(MergeMediaPlayer player) {
        super(player);
        this.player = player;
    }

    @Override
    public void onSeekTo(Timeline value, long clipId) {
        // Until the controller is ready, the filter is reset to NONE. A clipId that matches no
        // clip leaves the current filter unchanged.
        if (!isReady()) {
            player.setMagicFilter(FilterType.NONE);
            return;
        }
        currentClip = null;
        for (MediaClip clip : value.clips) {
            if (clip.clipId == clipId) {
                currentClip = clip;
                break;
            }
        }
        if (currentClip == null) {
            return;
        }
        FilterType filterType = currentClip.textOverlay != null ? currentClip.textOverlay.type : FilterType.NONE;
        player.setMagicFilter(filterType);
    }
}
