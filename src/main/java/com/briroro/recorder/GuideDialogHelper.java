/*
 * canShowGuide returns false for every context and guide type. showGuideDialog only logs which
 * guide the provider selects, with the rate guide taking precedence over the YouTube subscription
 * guide, and shows no dialog.
 */
package com.briroro.recorder;

import android.content.Context;

public class GuideDialogHelper {

    public static boolean canShowGuide(Context context, int guideType) {
        return false;

    }

    public static class GuideDialogs {
        public static void showGuideDialog(GuideStatusProvider statusProvider) {
            if (statusProvider.shouldShowRateGuide()) {
                Logger.info("GCS", "show rate guide dialog.");
            } else {
                Logger.info("GCS", "show ytb sub guide dialog:" + statusProvider.shouldShowYoutubeSubGuide());
            }
        }

        public interface GuideStatusProvider {
            boolean shouldShowRateGuide();

            boolean shouldShowYoutubeSubGuide();
        }
    }
}
