/*
 * Draws the frame image chosen for a clip into the player's overlay ImageView whenever the player
 * seeks. On each seek it finds the clip by id and asks ProjectUtils for the timeline's frame type.
 * That type selects the portrait, landscape or square file, which is then loaded with ImageLoader.
 * If the chosen file is gone from disk, the clip's chromaKey is cleared, so the frame drops out of
 * the timeline.
 */
package com.briroro.recorder;

import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.io.File;

/**
 * Draws the frame of the matching clip over the player.
 */

public class FrameRenderer extends MergePlayerController {

    private MergeMediaPlayer frameContainer;

    public FrameRenderer(MergeMediaPlayer container) {
        super(container);
        this.frameContainer = container;
    }

    @Override
    public void onSeekTo(Timeline timeline, long clipId) {
        // Resource 0 clears the overlay; this happens when the controller is not ready, when the
        // clip has no frame, and when the file is missing.
        ImageView renderer = frameContainer.getFrameContainer();
        if (!isReady()) {
            renderer.setImageResource(0);
            return;
        }
        MediaClip editingClip = null;
        for (MediaClip clip : timeline.clips) {
            if (clip.clipId == clipId) {
                editingClip = clip;
                break;
            }
        }
        // An id not found in the timeline leaves the overlay showing whatever it had before.
        if (editingClip == null) return;

        String filePath;
        int frameType = ProjectUtils.getFrameType(timeline);
        if (editingClip.chromaKey == null) {
            //No frame selected
            renderer.setImageResource(0);
        } else {
            Logger.log("FrameRender", "frameType:" + frameType);
            // Example: frame type 1 reads landscapeFilePath, while any value other than -1 or 1,
            // such as 0, falls through to squareFilePath.
            if (frameType == -1) {
                filePath = editingClip.chromaKey.portraitFilePath;
            } else if (frameType == 1) {
                filePath = editingClip.chromaKey.landscapeFilePath;
            } else {
                filePath = editingClip.chromaKey.squareFilePath;
            }
            if (filePath != null && new File(filePath).exists()) {
                ImageLoader.requestManager(frameContainer).load(filePath).into(renderer);
            } else {
                //The frame file is missing, reset the clip to "no frame"
                ToastUtils.showLongToast(R.string.fenix_merge_frame_resource_lost_error);
                MergeEventReporter.reportLackOfFrameResEvent();
                // This mutates the clip object held by the passed timeline, so later seeks on that
                // timeline take the no-frame branch instead of showing the toast again.
                editingClip.chromaKey = null;
                renderer.setImageResource(0);
            }
        }
    }
}
