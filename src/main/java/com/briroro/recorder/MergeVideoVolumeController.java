/*
 * On a seek, looks up the clip whose id equals the given value and, when that clip is a video,
 * passes its speed field to player.setVideoVolume. isReady is overridden to return true here, so
 * that speed branch is the one taken.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public class MergeVideoVolumeController extends MergePlayerController {
    public MergeVideoVolumeController(MergeMediaPlayer player) {
        super(player);
    }

    @Override
    public void onSeekTo(Timeline timeline, long curse) {
        boolean isVideo = false;
        MediaClip curentClip = null;
        // Find the clip with the given id
        for (MediaClip clip : timeline.clips) {
            // The first clip with a matching id wins; with no match, nothing is set.
            if (clip.getClipId() == curse) {
                curentClip = clip;
                break;
            }
        }

        // Non-video clips leave the video volume unchanged.
        if (curentClip != null && curentClip.isVideo()) {
            isVideo = true;
        }

        if (isVideo) {
            if (isReady()) {
                float speed = curentClip.speed;
                player.setVideoVolume(speed);
            } else{
                player.setVideoVolume(1.0f);
            }
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
