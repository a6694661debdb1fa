/*
 * Keeps the player's mosaic overlay in step with playback. On each position change it finds the
 * clip that contains the position, turns the position into a time within that clip, and shows the
 * mosaic segment covering that time, hiding all mosaics when no segment covers it. Any timeline
 * change hides every mosaic until the next position update.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public class MosaicSeekController extends MergePlayerController {

    private MosaicWall mosaicWall;

    public MosaicSeekController(MergeMediaPlayer player) {
        super(player);
        mosaicWall = player.getMosaicWall();
    }

    @Override
    public void onTimelineChanged(Timeline timeline) {
        mosaicWall.hideAllMosaics();
    }

    @Override
    public void onPositionChanged(Timeline timeline, long position) {
        MediaClip targetClip = null;
        if (!isReady()) {
            return;
        }
        long clipPosition = position;
        // Walks the clips in order and subtracts each measured length: with lengths 5000 and 8000,
        // position 6500 lands in the second clip at local time 1500, and a position past the end
        // finds no clip and changes nothing.
        for (MediaClip clip : timeline.clips) {
            long measuredClipDuration = TimelineMath.measureLength(0, clip);
            if (clipPosition < measuredClipDuration) {
                targetClip = clip;
                break;
            }
            clipPosition -= measuredClipDuration;
        }
        if (targetClip == null) {
            return;
        }
        seekToMosaic(clipPosition, targetClip);
    }

    private void seekToMosaic(long position, MediaClip clip) {
        if (clip == null) {
            return;
        }
        long segmentId = -1;
        // The first segment whose inclusive start-to-end range covers the time wins; -1 means no
        // segment does.
        for (MosaicSegment segment : clip.getKeyframes()) {
            if (segment.startTime <= position
                    && segment.endTime >= position) {
                segmentId = segment.segmentId;
                break;
            }
        }
        if (segmentId >= 0) {
            mosaicWall.showMosaic(segmentId);
        } else {
            mosaicWall.hideAllMosaics();
        }
    }
}
