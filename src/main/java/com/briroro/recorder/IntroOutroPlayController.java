/*
 * Shows and hides the merge player's intro and outro overlays as the timeline plays.
 * onTimelineChanged must run first. It records the intro and outro clips and the summed length of
 * all clips, and onPositionChanged uses those values to decide which overlay is visible.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public class IntroOutroPlayController extends MergePlayerController {

    private MediaClip introElement;
    private MediaClip outroElement;
    private long totalDuration;

    public IntroOutroPlayController(MergeMediaPlayer player) {
        super(player);
    }

    @Override
    public void onTimelineChanged(Timeline timeline) {
        if (!isReady()) {
            return;
        }

        // State is cleared before the scan, so a timeline without an intro or outro leaves that
        // field null. If several clips are intros, the last one wins.
        introElement = null;
        outroElement = null;
        totalDuration = 0L;
        for (MediaClip clip : timeline.clips) {
            totalDuration += TimelineMath.measureLength(0, clip);
            if (clip.isIntro()) {
                introElement = clip;
                player.setIntroInfo(clip.mask);
            } else if (clip.isOutro()) {
                outroElement = clip;
                player.setOutroInfo(clip.mask);
            }
        }
    }

    @Override
    public void onPositionChanged(Timeline timeline, long position) {
        if (!isReady()) {
            return;
        }

        // The intro shows for positions from 0 up to, but not including, its length.
        if (null != introElement) {
            this.player.hideOutro();
            long duration = TimelineMath.measureLength(0, introElement);
            if (position >= 0
                    && position < duration) {
                this.player.setIntroAlpha(1);
                this.player.showIntro();
            } else {
                this.player.hideIntro();
            }
        } else {
            this.player.hideIntro();
        }

        if (null != outroElement) {
            long duration = TimelineMath.measureLength(0, outroElement);
            // The outro covers the final stretch with both ends included: with a total of 10000
            // and an outro of 3000 it shows from 7000 to 10000. This check runs after the intro
            // check and hides the intro, so the outro wins when both ranges hold.
            if (position >= totalDuration - duration
                    &&
                    position <= totalDuration) {
                this.player.showOutro();
                this.player.hideIntro();
                this.player.setOutroAlpha(1);
            } else {
                this.player.hideOutro();
            }
        } else {
            this.player.hideOutro();
        }
    }

}
