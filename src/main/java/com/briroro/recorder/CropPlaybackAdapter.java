/*
 * On seek, pushes the crop of the clip chosen by ID to the merge player. Both video and image
 * crops are cleared when there is no timeline, no matching clip or no transform, or when the
 * controller is not ready.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public class CropPlaybackAdapter extends MergePlayerController {
    public CropPlaybackAdapter(MergeMediaPlayer player) {
        super(player);
    }

    @Override
    public void onSeekTo(Timeline timeline, long clipID) {
        if (timeline == null || timeline.clips.isEmpty()) {
            player.setVideoCrop(null);
            player.setImageCrop(null);
            return;
        }

        MediaClip clip = null;
        for (MediaClip clip0 : timeline.clips) {
            if (clip0.getClipId() == clipID) {
                clip = clip0;
                break;
            }
        }
        if (!isReady() || clip == null || clip.transform == null) {
            player.setVideoCrop(null);
            player.setImageCrop(null);
            return;
        }

        // A clip that is neither an image nor a video leaves the player's crops as they were.
        if (clip.isImage()) {
            player.setImageCrop(clip.transform.cropRect);
        } else if (clip.isVideo()) {
            player.setVideoCrop(clip.transform.cropRect);
        }
    }
}
