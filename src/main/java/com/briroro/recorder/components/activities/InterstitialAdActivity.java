/*
 * Shows a full-screen interstitial ad for the AdPlacement passed in the launch intent, finishing
 * at once if there is no intent or no placement. The mediator comes from AdMediatorRegistry and is
 * given this activity and the container. Any status from its listener or a tap on close finishes
 * the screen, and onDestroy releases the mediator.
 */
package com.briroro.recorder.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AdMediator;
import com.briroro.recorder.AdMediatorRegistry;
import com.briroro.recorder.AdPlacement;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.Logger;

public class InterstitialAdActivity extends BaseTrackedActivity {

   private FrameLayout adContainer;

   private AdMediator adView;

   @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.fenix_layout_interstitial_ad_activity);
      adContainer = findViewById(R.id.fenix_interstitial_ad_container);

      onShow();
   }

   private void onShow() {
      Intent intent = getIntent();
      if (intent == null) {
         finish();
         return;
      }

      // A missing or non-AdPlacement extra fails here, and the activity finishes before any ad is
      // created.
      AdPlacement adPlacement = (AdPlacement) intent.getSerializableExtra("du_interstitial_ad_placement");
      if (adPlacement == null) {
         finish();
         return;
      }

      adView = AdMediatorRegistry.getAdMediator(getApplicationContext(), adPlacement);
      final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      adView.setActivity(this);
      adView.initialize(adContainer, layoutParams, new AdMediator.AdListener() {
         @Override
         public void onAdStatus(int errorCode) {
            Logger.i("DuInterstitialAdActivit_l", "onAdFailed---------------" + errorCode);
            InterstitialAdActivity.this.finish();
         }
      });
      adView.showAd(true);

      findViewById(R.id.fenix_interstitial_ad_close).setOnClickListener(this::onCloseClick);
   }

   private void onCloseClick(View view) {
      finish();
   }

   @Override
   public String getPageName() {
      return getClass().getName();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // adView stays null when onShow finished early, so release runs only if an ad was created.
      if (adView != null) {
         adView.release();
      }
   }
}
