/*
 * Runs a two-page welcome pager with a spring indicator and sends the user onward when it
 * finishes. Swiping is locked once page 1 is reached, and both the back key and onShow move from
 * page 0 to page 1 before they allow finishing. The overridden finish plays a zoom-out exit. It
 * then asks for notification permission if that guide has not been shown, or else goes straight to
 * launching the app. Record-button guidance is requested on the granted, denied and already-shown
 * paths. The heads-up guide broadcast is sent on the granted and already-shown paths only while
 * its setting is enabled, and that setting is then cleared.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.NotificationGuide;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.FeatureConfig;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.WelcomeFirstPageFragment;
import com.briroro.recorder.WelcomeSecondPageFragment;
import com.briroro.recorder.base.ui.FenixRecorderViewPager;
import com.briroro.recorder.module.live.common.guide.indicator.SpringIndicator;

public class WelcomeActivity extends QuitBroadcastActivity implements ViewPager.OnPageChangeListener {
    private FenixRecorderViewPager viewPager;
    private WelcomePagerAdapter pagerAdapter;
    private SpringIndicator indicator;
    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * NEW_TASK lets a context that is not an activity, such as the application, start this screen.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public String getAffinity() {
        return "welcome";
    }

    @Override
    public boolean needsSetupCheck() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fenix_welcome_activity);
        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        indicator = findViewById(R.id.welcome_guide_indicator);
        // A count of 2 matches the adapter's getCount, and the indicator starts at page 0.
        indicator.setItemCountAndPosition(2, 0);
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish so the zoom-out replaces the default exit transition.
        overridePendingTransition(0, R.anim.fenix_welcome_zoom_out);
        // The permission screen is shown only while the notification guide has not been shown;
        // otherwise the same steps as onGranted run directly below.
        if (!FeatureConfig.getInstance(this).isNotificationGuideShown()) {
            RequestNotificationPermissionActivity.start(this, new RequestNotificationPermissionActivity.ResultCallback() {
                @Override
                public void onGranted() {
                    // This activity has already finished, so the application context is used for
                    // the follow-up work.
                    Context context = getApplicationContext();
                    HomeActivity.requestRecButtonGuidance(context);
                    if (AppSettings.getInstance(context).isHeadsUpGuideEnabled()) {
                        Intent intent = new Intent("com.briroro.rec.notification.guide.heads.up");
                        // The heads-up guide is broadcast locally, and its setting is then turned
                        // off so later finishes do not send it again.
                        LocalBroadcaster.getInstance(WelcomeActivity.this).sendBroadcast(intent);
                        AppSettings.getInstance(context).setHeadsUpGuideEnabled(false);
                    }
                    NotificationGuide.launchApp(context, true);

                }

                @Override
                public void onDenied() {
                    Context context = getApplicationContext();
                    // Denial still gets record-button guidance but no heads-up broadcast.
                    HomeActivity.requestRecButtonGuidance(context);
                    NotificationGuide.launchApp(context, true);
                }

                @Override
                public void onSkipped() {
                    // Skipping launches the app without guidance.
                    NotificationGuide.launchApp(getApplicationContext(), true);

                }

                @Override
                public void onNotNeeded() {
                    NotificationGuide.launchApp(getApplicationContext(), true);
                    // Also opens the failure screen with code 1 after launching the app.
                    RequestPermissionFailureActivity.startFailure(WelcomeActivity.this, 1);
                }
            });
        } else {
            // Same steps as onGranted, run without asking because the guide was already shown.
            HomeActivity.requestRecButtonGuidance(getApplicationContext());
            if (AppSettings.getInstance(this).isHeadsUpGuideEnabled()) {
                Intent intent = new Intent("com.briroro.rec.notification.guide.heads.up");
                LocalBroadcaster.getInstance(WelcomeActivity.this).sendBroadcast(intent);
                AppSettings.getInstance(this).setHeadsUpGuideEnabled(false);
            }
            NotificationGuide.launchApp(this, true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Passes the fractional scroll to the indicator so its spring follows the finger between
        // pages.
        indicator.updateScroll(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // Reaching the second page locks swiping, so the user cannot go back to page 0.
        if(position == 1) {
            viewPager.setScrollable(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        // On the first page, back moves to page 1 instead of leaving; on page 1 it calls finish,
        // which runs the routing above.
        if(viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        } else {
            finish();
        }
    }

    /**
     * Same advance-or-finish step as the back key, available to other callers.
     */
    public void onShow() {
        if(viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        } else {
            finish();
        }
    }

    /**
     * Supplies the two welcome fragments by position.
     */
    public class WelcomePagerAdapter extends FragmentPagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return WelcomeFirstPageFragment.newInstance();
            } else if (position == 1) {
                return WelcomeSecondPageFragment.newInstance();
            } else {
                return WelcomePageFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public static class WelcomePageFragment extends Fragment {

        public static WelcomePageFragment newInstance() {
            return new WelcomePageFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(getContext());
        }
    }

}
