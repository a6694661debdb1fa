/*
 * Selects an AdProvider by switching on the ad type. adProvider starts as null, and the method
 * returns whatever the matched case leaves in it, with the context and placement passed through
 * for that choice.
 */
package com.briroro.recorder;

import android.content.Context;

public class AdProviderFactory {
    public static AdProvider createAdProvider(Context context, AdPlacement placement, AdType adType) {
        AdProvider adProvider = null;

        switch (adType) {
            case DAP_RECORD_RESULT_NATIVE:
                break;
            case INNER_RECORDER_RESULT:
                break;
            case DAP_VIDEO_EDIT_RESULT_NATIVE:
                break;
            case INNER_VIDEO_EDIT_RESULT:
                break;
            case VIDEO_PLAY_END_INTERSTITIAL:
                break;
            case VIDEO_SAVE_LOADING_INTERSTITIAL:
                break;
        }

        return adProvider;
    }
}
