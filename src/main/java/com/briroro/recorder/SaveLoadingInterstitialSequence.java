/*
 * Fixed sequence for the save-loading interstitial placement, holding only
 * VIDEO_SAVE_LOADING_INTERSTITIAL.
 */
package com.briroro.recorder;

public class SaveLoadingInterstitialSequence extends AdTypeSequence {

    public SaveLoadingInterstitialSequence() {
        super(
                AdPlacement.INTERSTITIAL_VIDEO_SAVE_LOADING_AD,
                new AdType[]{
                        AdType.VIDEO_SAVE_LOADING_INTERSTITIAL
                }
        );
    }
}
