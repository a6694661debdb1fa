package com.briroro.recorder;

/**
 * Main-profile prediction limits for a sampling frequency index (ISO/IEC 14496-3, 4.6.6): the
 * last band prediction may use, and the number of predictors, at most 672 lines of a long window.
 */
public class ScaleBandInfo {

    private static final int[] MAX_PRED_SFB = {33, 33, 38, 40, 40, 40, 41, 41, 37, 37, 37, 34, 34};
    private static final int MAX_PREDICTORS = 672;

    private final int sampleRateIndex;

    public ScaleBandInfo(int sampleRateIndex) {
        this.sampleRateIndex = Math.max(0, Math.min(sampleRateIndex, MAX_PRED_SFB.length - 1));
    }

    public int getMaxPredictionSfb() {
        return MAX_PRED_SFB[sampleRateIndex];
    }

    public int getPredictorCount() {
        return MAX_PREDICTORS;
    }
}
