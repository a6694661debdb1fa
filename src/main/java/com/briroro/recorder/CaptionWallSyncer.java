/*
 * Keeps the caption wall of a MergeMediaPlayer in step with playback. On a timeline change it
 * refreshes the wall, adds one item per entry of timeline.audioClips and turns editing off. On
 * each position change it marks every caption whose time span covers the position through
 * selectCaption and the others through focusCaption.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.Iterator;
import java.util.List;

public class CaptionWallSyncer extends MergePlayerController {
    private CaptionWallController captionWall;

    public CaptionWallSyncer(MergeMediaPlayer player) {
        super(player);

        this.captionWall = player.getCaptionWall();
    }

    @Override
    public void onTimelineChanged(Timeline timeline) {
        this.captionWall.refreshWall();
        Iterator<CaptionInfo> iterator = timeline.audioClips.iterator();

        while (iterator.hasNext()) {
            CaptionInfo info = iterator.next();
            this.captionWall.addCaptionFromInfo(info);
            // Each add leaves the item selected in the controller; setEditable(false) below then
            // clears that selection without notifying.
            this.captionWall.focusCaption(info.id);
        }

        this.captionWall.setEditable(false);
    }

    @Override
    public void onPositionChanged(Timeline timeline, long position) {
        // Runs only when the base controller reports ready and the timeline has at least one
        // caption; a null timeline counts as none.
        if (this.isReady() && this.hasCaptions(timeline)) {
            this.updateCaptionVisibility((int) position, timeline.audioClips);
        }

    }

    private void updateCaptionVisibility(int position, List<CaptionInfo> captions) {
        Iterator<CaptionInfo> iterator = captions.iterator();

        while (iterator.hasNext()) {
            CaptionInfo captionInfo = iterator.next();
            // Both ends are inclusive: with startTime 1000 and endTime 2000, positions 1000 and
            // 2000 select the caption and 2001 does not.
            if ((long) position >= captionInfo.startTime && (long) position <= captionInfo.endTime) {
                this.captionWall.selectCaption(captionInfo.id);
            } else {
                this.captionWall.focusCaption(captionInfo.id);
            }
        }

    }

    private boolean hasCaptions(Timeline timeline) {
        return timeline != null && !timeline.audioClips.isEmpty();
    }
}
