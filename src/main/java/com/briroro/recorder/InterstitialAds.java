/*
 * Static entry points that look up the AdMediator registered for a placement in the application
 * context, then either reset and start it or release it.
 */
package com.briroro.recorder;

public class InterstitialAds {
    public static void loadInterstitial(AdPlacement placement, AdMediator.AdListener adEventListener) {

        AdMediator adMediatorInterstitial = AdMediatorRegistry.getAdMediator(FenixRecorderApplication.getAppContext(), placement);
        adMediatorInterstitial.clearListeners();
        // A null listener is replaced by an anonymous DefaultAdEventListener that only logs.
        adMediatorInterstitial.initialize(null, null, adEventListener == null ? new DefaultAdEventListener() {
        } : adEventListener);
        adMediatorInterstitial.showAd(true);
    }

    public static void showInterstitial(AdPlacement placement) {
        AdMediator adMediatorInterstitial = AdMediatorRegistry.getAdMediator(FenixRecorderApplication.getAppContext(), placement);
        adMediatorInterstitial.release();
    }
}
