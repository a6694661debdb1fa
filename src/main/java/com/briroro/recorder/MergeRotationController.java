/*
 * Sets the player's rotation when a seek lands on a clip, taking it from that clip's filter. The
 * clip is found by id in the timeline. Rotation resets to 0 when the controller is not ready or
 * the clip or filter is missing.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public class MergeRotationController extends MergePlayerController {
    public MergeRotationController(MergeMediaPlayer player) {
        super(player);
    }
    @Override
    public void onSeekTo(Timeline timeline, long clipId) {
        // A null or empty timeline returns early, so the player's rotation is left as it was.
        if (timeline == null || timeline.clips.isEmpty()) {
            return;
        }
        MediaClip mediaClip = null;
        for (MediaClip clip : timeline.clips) {
            if (clip.getClipId() == clipId) {
                mediaClip = clip;
                break;
            }
        }
        if (!isReady() || mediaClip == null || mediaClip.filter == null) {
            player.setRotate(0);
            return;
        }
        player.setRotate(mediaClip.filter.rotation);
    }
}
