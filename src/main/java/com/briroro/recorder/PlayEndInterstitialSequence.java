/*
 * Fixed sequence for the play-end placement, holding only VIDEO_PLAY_END_INTERSTITIAL.
 */
package com.briroro.recorder;

public class PlayEndInterstitialSequence extends AdTypeSequence {

    public PlayEndInterstitialSequence() {
        super(
                AdPlacement.INTERSTITIAL_VIDEO_PLAY_END_AD,
                new AdType[]{
                        AdType.VIDEO_PLAY_END_INTERSTITIAL
                }
        );
    }
}
