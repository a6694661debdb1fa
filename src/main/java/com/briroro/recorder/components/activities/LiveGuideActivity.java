/*
 * Shows a four-page swipeable introduction to live streaming and then hands off to the live
 * screen. onShow wires the skip button, pager and indicator to the pages built by onHide; the Next
 * and Start buttons on those pages step through them in onClick. Skipping, finishing the last page
 * and pressing Home all go through the overridden finish, which writes the guide flag, removes the
 * exit animation and launches LiveLauncher. A receiver for system dialog closes is registered in
 * onCreate and released in onDestroy.
 */
package com.briroro.recorder.components.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.LiveGuideLastView;
import com.briroro.recorder.LiveGuideView;
import com.briroro.recorder.LiveLauncher;
import android.support.v4.view.PagerAdapter;
import com.briroro.recorder.base.ui.FenixRecorderViewPager;
import com.briroro.recorder.module.live.common.guide.indicator.SpringIndicator;

import java.util.ArrayList;
import java.util.List;

public class LiveGuideActivity extends BaseTrackedActivity implements View.OnClickListener {

    private TextView skipButton;
    private FenixRecorderViewPager guidePager;
    private SpringIndicator pageIndicator;
    private boolean userNavigating;
    private int lastPageIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_live_guide_layout);
        // onShow here sets up the pager, indicator and skip button; despite its name it is not a
        // visibility callback.
        this.onShow();
        registerHomeKeyReceiver();
    }


    private void onShow() {
        skipButton = findViewById(R.id.live_guide_skip);
        skipButton.setOnClickListener(this);
        guidePager = findViewById(R.id.live_guide_view_paper);
        pageIndicator = findViewById(R.id.live_guide_indicator);
        List<View> phoneViews = onHide();
        // The same View objects are kept for the adapter's lifetime and are only attached and
        // detached as pages come and go.
        GuidePagerAdapter adapter = new GuidePagerAdapter(phoneViews);
        guidePager.setAdapter(adapter);
        guidePager.addOnPageChangeListener(pageChangeListener);
        // The indicator is sized from the page list and starts at page 0, matching the pager's
        // initial item.
        pageIndicator.setItemCountAndPosition(phoneViews.size(), 0);
    }

    private List<View> onHide() {
        List<View> views = new ArrayList<>();
        // The app name comes from the crash-reporting library's resource class and is formatted
        // into each mode description.
        String appName = getString(com.tencent.bugly.crashreport.R.string.app_name);
        //For gameplay mode
        LiveGuideView guideView1 = new LiveGuideView(this);
        guideView1.setContent(R.drawable.fenix_live_guide_gameplay,
                this.getString(R.string.fenix_live_guide_title_for_gameplay_live),
                this.getString(R.string.fenix_live_guide_desc_gameplay, appName));
        guideView1.setOnNextBtnClickListener(this);
        views.add(guideView1);
        //For series mode
        LiveGuideView guideView2 = new LiveGuideView(this);
        guideView2.setContent(R.drawable.fenix_live_guide_series_live,
                this.getString(R.string.fenix_live_guide_title_for_series_live),
                this.getString(R.string.fenix_live_guide_desc_series, appName));
        guideView2.setOnNextBtnClickListener(this);
        views.add(guideView2);
        //For tutorial video mode
        LiveGuideView guideView3 = new LiveGuideView(this);
        guideView3.setContent(R.drawable.fenix_live_guide_tutorial,
                this.getString(R.string.fenix_live_guide_title_for_tutorial),
                this.getString(R.string.fenix_live_guide_desc_tutorial, appName));
        guideView3.setOnNextBtnClickListener(this);
        views.add(guideView3);
        //For more features
        LiveGuideLastView guideViewLast = new LiveGuideLastView(this);
        guideViewLast.setContent(
                this.getString(R.string.fenix_live_guide_title_for_more_fun),
                this.getString(R.string.fenix_live_guide_desc_more_fun));
        // Only the last page uses the Start listener; clicks from it arrive in onClick while page
        // 3 is current and finish the guide.
        guideViewLast.setOnStartBtnClickListener(this);
        views.add(guideViewLast);

        return views;
    }

    @Override
    public void onClick(View v) {
        if(v == skipButton){
            finish();
            return;
        }
        // Each Next click moves forward exactly one page, and on the last page (index 3) it
        // finishes; skip is handled first so it never advances the pager.
        userNavigating = true;
        int index = guidePager.getCurrentItem();
        switch (index) {
            case 0:
                guidePager.setCurrentItem(1);
                break;
            case 1:
                guidePager.setCurrentItem(2);
                break;
            case 2:
                guidePager.setCurrentItem(3);
                break;
            case 3:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // Every exit path runs the same bookkeeping after super.finish: the guide flag is set to
        // false, a quiet transition is used and the live screen is launched with the source tag
        // "live_guide".
        super.finish();
        AppSettings.getInstance(this).setLiveGuideShown(false);
        overridePendingTransition(R.anim.fenix_anim_quiet, R.anim.fenix_anim_quiet);
        LiveLauncher.launch(getApplicationContext(), "live_guide");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterHomeKeyReceiver();
    }

    /**
     * Each page view is its own key, so isViewFromObject is a plain identity check.
     */
    class GuidePagerAdapter extends PagerAdapter {

        private List<View> pages;

        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = pages.get(position);
            // instantiateItem attaches the stored view; destroyItem only detaches it, so the page
            // keeps its state when it is shown again.
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float v, int pixels) {
                    // The scroll offset is passed to the indicator so it animates between dots as
                    // the pager moves.
                    pageIndicator.updateScroll(position, v);
                    if (!userNavigating && position > lastPageIndex) {
                        userNavigating = false;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // When scrolling settles, the user-navigation flag is cleared and the page
                    // that was reached is recorded.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        userNavigating = false;
                        lastPageIndex = guidePager.getCurrentItem();
                    }
                }

                @Override
                public void onPageSelected(int i) {
                }
            };

    public static void start(Context context) {
        Intent i = new Intent(context, LiveGuideActivity.class);
        // NEW_TASK allows the guide to be started from a non-activity Context such as the
        // application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public String getPageName() {
        return this.getClass().getName();
    }

    private void registerHomeKeyReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, intentFilter);
    }

    private void unregisterHomeKeyReceiver() {
        // Exceptions are ignored so that teardown continues even if the receiver is no longer
        // registered.
        try {
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // The reason extra is matched against "homekey", so pressing Home closes the guide
                // and, through finish, opens the live screen; other reasons for closing system
                // dialogs are ignored.
                if (TextUtils.equals(reason, "homekey")) {
                    finish();
                }
            }
        }
    };

}
