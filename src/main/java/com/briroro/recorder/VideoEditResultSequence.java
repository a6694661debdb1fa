/*
 * Two-entry sequence for the video edit result placement: AdMediator builds the
 * DAP_VIDEO_EDIT_RESULT_NATIVE provider first and INNER_VIDEO_EDIT_RESULT second, so
 * moveToNextProvider falls back to the second.
 */
package com.briroro.recorder;

public class VideoEditResultSequence extends AdTypeSequence {

    public VideoEditResultSequence() {
        super(
                AdPlacement.VIDEO_EDIT_RESULT_NATIVE_AD,
                new AdType[]{
                        AdType.DAP_VIDEO_EDIT_RESULT_NATIVE,
                        AdType.INNER_VIDEO_EDIT_RESULT
                }
        );
    }
}
