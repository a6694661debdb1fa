package com.briroro.recorder.components.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.briroro.recorder.AdPlacement;
import com.briroro.recorder.AdProvider;
import com.briroro.recorder.AdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads: the interstitial screen asks its placement's mediator for an ad; the factory hands out none,
 * so the mediator answers at once and the screen closes. Without a placement it closes too.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdActivityTest {

    @Test
    public void closesWhenNoAdIsHandedOut() {
        Intent intent = new Intent().putExtra("du_interstitial_ad_placement", AdPlacement.INTERSTITIAL_VIDEO_SAVE_LOADING_AD);
        InterstitialAdActivity activity = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        assertTrue(Robolectric.buildActivity(InterstitialAdActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void providerShownAgainReleasesTheAdItShowed() {
        final int[] released = new int[1];
        AdProvider provider = new AdProvider() {
            {
                adType = AdType.VIDEO_SAVE_LOADING_INTERSTITIAL;
                placement = AdPlacement.INTERSTITIAL_VIDEO_SAVE_LOADING_AD;
            }

            public View createAdView() {
                return null;
            }

            protected void onPrepare() {
            }

            protected void onDisplay() {
            }

            protected void onRelease() {
                released[0]++;
            }
        };
        provider.setAdListener(new AdProvider.AdListener() {
        });
        provider.showAd();
        int afterFirst = released[0];
        provider.showAd();
        assertEquals(afterFirst + 1, released[0]);
    }
}
