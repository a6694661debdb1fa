/*
 * Maps each AdPlacement to a fixed AdTypeSequence. The instance is created on the first
 * getInstance call. Its constructor stores one sequence per placement in static fields, so every
 * caller asking for a placement receives the same sequence object and shares its cursor.
 */
package com.briroro.recorder;

public class AdSequenceFactory {

    private static AdSequenceFactory instance;

    private static RecordResultSequence recordResultSequence;

    private static VideoEditResultSequence videoEditSequence;

    private static SaveLoadingInterstitialSequence saveLoadingSequence;

    private static PlayEndInterstitialSequence playEndSequence;

    public static AdSequenceFactory getInstance() {
        if (instance == null) {
            instance = new AdSequenceFactory();
        }

        return instance;
    }


    private AdSequenceFactory() {
        initSequences();
    }

    private void initSequences() {
        recordResultSequence = new RecordResultSequence();

        videoEditSequence = new VideoEditResultSequence();

        saveLoadingSequence = new SaveLoadingInterstitialSequence();

        playEndSequence = new PlayEndInterstitialSequence();
    }


    public AdTypeSequence getSequence(AdPlacement placement) {
        AdTypeSequence sequence = null;
        // AdPlacement.NULL matches no case and yields null, which AdMediator treats as a placement
        // with no providers.
        switch (placement) {
            case RECORD_RESULT_NATIVE_AD:
                sequence = recordResultSequence;
                break;
            case VIDEO_EDIT_RESULT_NATIVE_AD:
                sequence = videoEditSequence;
                break;
            case INTERSTITIAL_VIDEO_SAVE_LOADING_AD:
                sequence = saveLoadingSequence;
                break;
            case INTERSTITIAL_VIDEO_PLAY_END_AD:
                sequence = playEndSequence;
                break;
        }

        return sequence;
    }
}
