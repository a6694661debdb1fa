/*
 * Drives the player's speed from the speed segments of the video clip under the current timeline
 * position. When the controller is not ready or no segment covers the position, the speed falls
 * back to 1.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public class SpeedPlayerController extends MergePlayerController {

    public SpeedPlayerController(MergeMediaPlayer player) {
        super(player);
    }

    @Override
    public void onTimelineChanged(Timeline timeline) {
        if (!isReady()) {
            player.setVideoSpeed(1f);
        }
    }

    @Override
    public void onPositionChanged(Timeline timeline, long position) {
        if (!isReady()) {
            return;
        }
        long endTime = 0;
        float curSpeed = -1;
        // Find the video clip under the position and the speed segment covering it.
        for (MediaClip clip : timeline.clips) {
            long duration = TimelineMath.measureLength(0, clip);
            endTime += duration;
            if (endTime <= position) {
                continue;
            }
            if (!(clip.isVideo() && !clip.effects.isEmpty())) {
                break;
            }
            // The offset inside the clip is mapped to a clip position before matching inclusive
            // segment bounds. With clips of 3000 and 5000, position 4000 falls in the second clip
            // at offset 1000.
            long deltaTime = position - (endTime - duration);
            int index = (int) deltaTime;
            long indexPosition = TimelineMath.mapIndexPosition(0, clip, index);
            for (SpeedSegment effect : clip.effects) {
                if (indexPosition >= effect.startTime && indexPosition <= effect.endTime) {
                    curSpeed = effect.speed;
                    break;
                }
            }
            break;
        }
        // The negated comparison also catches NaN, along with the -1 default and any non-positive
        // speed.
        if (!(curSpeed > 0f)) {
            curSpeed = 1f;
        }
        player.setVideoSpeed(curSpeed);
    }
}
