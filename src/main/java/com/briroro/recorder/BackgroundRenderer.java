/*
 * Sets the merge player's background whenever it seeks to a clip. Until the inherited ready flag
 * is set, both timeline changes and seeks clear the background bitmap. Once ready, a seek looks up
 * the clip by id. Type 1 turns on the blurred-video background, and any other type sets the clip's
 * bitmap. The clip's blur level is then applied in both cases.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public class BackgroundRenderer extends MergePlayerController {
    public BackgroundRenderer(MergeMediaPlayer player) {
        super(player);
    }

    @Override
    public void onTimelineChanged(Timeline timeline) {
        if (!ready) {
            player.setBackgroundBitmap(null);
        }
    }

    @Override
    public void onSeekTo(Timeline timeline, long clipId) {
        if (!ready) {
            player.setBackgroundBitmap(null);
            return;
        }
        MediaClip clip = null;
        // The loop does not break, so if several clips share the id, the last one found is used.
        for (MediaClip mediaClip : timeline.clips) {
            if (mediaClip.clipId == clipId) {
                clip = mediaClip;
            }
        }
        // A missing clip, or a clip with no background info, only clears the bitmap; the blur
        // setting is left untouched.
        if (clip == null || clip.animation == null) {
            player.setBackgroundBitmap(null);
        } else {
            // Type 1 shows the blurred video instead of drawing a bitmap; blur is still applied for
            // every type.
            if (clip.animation.type == 1) {
                player.enableBlurBackground();
            } else {
                player.setBackgroundBitmap(clip.animation.bitmap);
            }
            player.setBackgroundBlur(clip.animation.blur);
        }
    }
}
