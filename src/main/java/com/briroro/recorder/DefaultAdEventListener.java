/*
 * Base AdMediator listener that only logs each status update, ignoring the status value.
 */
package com.briroro.recorder;

public abstract class DefaultAdEventListener implements AdMediator.AdListener {

    @Override
    public void onAdStatus(int status) {
        Logger.d("DuInterstitialAdListene", "AdEventListener.onAdFailed()");
    }

}
