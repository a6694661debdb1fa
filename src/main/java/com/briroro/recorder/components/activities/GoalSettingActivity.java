/*
 * Presents a settings screen for live goals: a swipeable pager of goal style previews, plus
 * subscription and donation sections that each have an on/off row and an amount editor. onCreate
 * builds everything through onShow, which fills the pager, restores the stored style selection and
 * wires both sections, then registers a local broadcast receiver that onDestroy removes. Taps
 * reach the activity's onClick, which toggles a section or opens its amount dialog. For donations
 * with no stored account value, it instead shows a tip dialog that leads to another screen and
 * sets awaitingPaypalUpdate, so the next matching broadcast can finish the toggle.
 */
package com.briroro.recorder.components.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.EditTextDialog;
import com.briroro.recorder.FormatUtils;
import com.briroro.recorder.GoalStylePreviewItem;
import com.briroro.recorder.LiveSettings;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.MultiPlatformLiveSettings;
import com.briroro.recorder.PageScroller;
import android.support.v4.view.PagerAdapter;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.base.ui.FenixSwitchButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * One onClick serves all four clickable rows, because each init method registers the activity
 * itself as their listener.
 */
public class GoalSettingActivity extends QuitBroadcastActivity implements View.OnClickListener {

    public static final String TAG = "GoalSettingActivity";

    /**
     * Assigned in onHide and read later by the delayed guide step, the adapter's swipe reporting
     * and onDestroy.
     */
    private ViewPager pager;

    private EditTextDialog subscribeGoalDialog;
    private EditTextDialog donationGoalDialog;

    private TextView subscribeGoalSummary;
    private TextView donationGoalSummary;

    private View subscribeGoalArea;
    private View donationGoalArea;

    /**
     * Both switches are made non-clickable; their surrounding area rows take the taps, and the
     * toggle methods flip them by reading getCheckStatus.
     */
    private FenixSwitchButton subscribeSwitch;
    private FenixSwitchButton donationSwitch;

    private GoalPagerAdapter pagerAdapter;
    private PageScroller scroller;

    private CustomDialog donationTipDialog;

    /**
     * Acts only when the action matches and awaitingPaypalUpdate is set. The flag is cleared
     * before the account check, so just one broadcast after the tip dialog is consumed. For
     * example, a tap on the donation row with no account shows the tip, then onGoToSetGoal sets
     * the flag; when the broadcast arrives with the value now saved, toggleDonation switches
     * donations on.
     */
    private BroadcastReceiver paypalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // TextUtils.equals compares null actions without throwing.
            if (TextUtils.equals(intentAction, "com.fenix.videoeditor.screenrecorder.action.PAYPAL_UPDATED")) {
                if (awaitingPaypalUpdate) {
                    awaitingPaypalUpdate = false;
                    if (hasPaypalAccount(context)) {
                        toggleDonation();
                    }
                }
            }
        }
    };

    /**
     * Set only by onGoToSetGoal and cleared only by paypalReceiver.
     */
    private boolean awaitingPaypalUpdate;

    public static void launch(Context context) {
        Intent goalSettingActivityIntent = new Intent(context, GoalSettingActivity.class);
        context.startActivity(goalSettingActivityIntent);
    }

    /**
     * The account counts as present when getPea returns a non-empty string; TextUtils.isEmpty
     * treats null as empty too.
     */
    private static boolean hasPaypalAccount(Context context) {
        return !TextUtils.isEmpty(LiveToolsSettings.getInstance(context).getPea());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before onShow, since every setup step looks its views up by
        // id.
        setContentView(R.layout.fenix_live_goal_setting_activity);

        onShow();

        // Stays registered for the activity's whole life and is paired with
        // unregisterPaypalReceiver in onDestroy.
        registerPaypalReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterPaypalReceiver();

        // Undoes the addOnPageChangeListener call made in onHide.
        pager.removeOnPageChangeListener(pagerAdapter);
    }

    private void onShow() {
        setupTitleBar();

        // onHide builds the style pager, initSubscribeGoalViews sets up the subscription section,
        // and initDonationGoalViews sets up the donation section.
        onHide();

        initSubscribeGoalViews();

        initDonationGoalViews();
    }

    /**
     * Builds the five preview items in the fixed style order 0, 3, 4, 2, 1, so a page index
     * differs from its style value; the loop maps the stored style to its page. For example,
     * stored style 2 matches the fourth item, giving selectedIndex 3. If no item's matchesStyle
     * returns true, the index stays 0 and no item is marked selected.
     */
    private void onHide() {
        pager = findViewById(R.id.preview_view_pager);

        LiveSettings liveSettings = LiveSettings.getInstance(this);
        int style = liveSettings.getLiveSourceSelected();

        int count = 5;
        List<GoalStylePreviewItem> pages = new ArrayList<>(count);
        pages.add(createGoalTab(pages, 0));
        pages.add(createGoalTab(pages, 3));
        pages.add(createGoalTab(pages, 4));
        pages.add(createGoalTab(pages, 2));
        pages.add(createGoalTab(pages, 1));

        int selectedIndex = 0;
        for (int i = 0, size = pages.size(); i < size; i++) {
            GoalStylePreviewItem item = pages.get(i);

            if (item.matchesStyle(style)) {
                item.setSelectedState(true);
                selectedIndex = i;
                break;
            }
        }

        pagerAdapter = new GoalPagerAdapter(pages);

        // With five pages, a limit of 5 keeps every page attached once created instead of
        // destroying far-off ones.
        pager.setOffscreenPageLimit(5);
        pager.setAdapter(pagerAdapter);
        // The adapter also listens to scroll state so it can report user swipes.
        pager.addOnPageChangeListener(pagerAdapter);

        navigateToPage(selectedIndex, pages.size());
    }

    /**
     * Each listener captures the shared pages list while it is still being filled, but it reads
     * the list only on a later selection, when all five items are in it.
     */
    private GoalStylePreviewItem createGoalTab(final List<GoalStylePreviewItem> pages, int style) {
        GoalStylePreviewItem item = new GoalStylePreviewItem(this);
        item.setStyle(style);
        item.setOnSelectedListener((listItem, selectedStyle) -> {
            onTabSelected(pages, listItem, selectedStyle);
        });

        return item;
    }

    /**
     * Saves the chosen style value, clears the other items, and reports the pager's current page
     * index rather than the style value.
     */
    private void onTabSelected(List pages, GoalStylePreviewItem listItem, int selectedStyle) {
        LiveSettings.getInstance(this).setLiveSourceSelected(selectedStyle);
        deselectOthers(pages, listItem);
        Analytics2.reportGoalStyleSelected(pager.getCurrentItem());
    }

    /**
     * Compares by reference and never touches the chosen item's own state.
     */
    private void deselectOthers(List<GoalStylePreviewItem> pages, GoalStylePreviewItem listItem) {
        for (GoalStylePreviewItem item : pages) {
            if (item != listItem) {
                item.setSelectedState(false);
            }
        }
    }

    /**
     * When the sign-in guide flag is set, it first jumps to index count, which ViewPager clamps to
     * the last page, then scrolls back slowly after 500 ms. For example, with selected index 0 and
     * count 5 it shows page 4, then animates to page 0 over 1500 ms. Otherwise it goes straight to
     * the selected page.
     */
    private void navigateToPage(int selectedIndex, int count) {
        LiveSettings liveSettings = LiveSettings.getInstance(this);
        if (liveSettings.isSignInGuideEnabled()) {
            pager.setCurrentItem(count);
            setPagerScroller();
            // setPagerScroller must run before this scroll so the 1500 ms scroller is already
            // installed.
            ThreadUtils.postDelayed(() -> showPageAndHint(selectedIndex), 500);
        } else {
            pager.setCurrentItem(selectedIndex);
        }
    }

    /**
     * Clears the guide flag so the slow hint plays only while the flag is set. After 1500 ms,
     * which matches the scroll duration, it restores the default speed so later swipes are not
     * slowed.
     */
    private void showPageAndHint(int page) {
        if (pager == null) {
            return;
        }

        pager.setCurrentItem(page);
        LiveSettings.getInstance(this).setSignInGuideEnabled(false);
        ThreadUtils.postDelayed(() -> restoreDefaultScroller(), 1500);
    }

    /**
     * Does nothing when setPagerScroller never created a scroller.
     */
    private void restoreDefaultScroller() {
        if (scroller == null) {
            return;
        }
        scroller.setUseDefaultDuration(true);
    }

    // Replaces the ViewPager's private scroller ("m") with a slower one for the guide animation
    private void setPagerScroller() {
        // Any reflection failure is printed and ignored. The pager then keeps its own scroller,
        // and the guide scroll runs at the default speed.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = new PageScroller(this);
            scroller.setScrollDuration(1500);
            field.set(pager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the enabled state once to set both the switch and whether the amount row is shown.
     */
    private void initSubscribeGoalViews() {
        boolean subscribeEnabled = MultiPlatformLiveSettings.getInstance(this).isSubscriptionGoalEnabled();
        findViewById(R.id.subscribe_enable_switch_area).setOnClickListener(this);
        subscribeSwitch = findViewById(R.id.subscribe_enable_switch);
        subscribeSwitch.setClickable(false);
        subscribeSwitch.setChecked(subscribeEnabled);

        subscribeGoalSummary = findViewById(R.id.subscribe_goal_target_area_summary);
        subscribeGoalSummary.setText(String.valueOf(LiveToolsSettings.getInstance(this).getSubGoalAmount()));

        subscribeGoalArea = findViewById(R.id.subscribe_goal_target_area);
        subscribeGoalArea.setOnClickListener(this);
        subscribeGoalArea.setVisibility(subscribeEnabled ? View.VISIBLE : View.GONE);

        // The validator does the saving itself: isValid stores the amount, updates the summary,
        // reports it and returns true only for whole numbers from 1 to 9,999,999.
        subscribeGoalDialog = new EditTextDialog.EditTextDialogBuilder(this)
                .setTitle(getString(R.string.subscrption_goal_val))
                .setSubTitle(getString(R.string.subscription_goal_setting))
                .setInitialValue(String.valueOf(LiveToolsSettings.getInstance(this).getSubGoalAmount()))
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setAdjustPan(true).setValidator(new EditTextDialog.InputValidator() {
                    @Override
                    public String transform(String text) {
                        // Normalises the digits, for example "007" becomes "7".
                        return Integer.valueOf(text).toString();
                    }

                    @Override
                    public boolean isValid(String input) {
                        try {
                            // For example, "0" and "-5" get the not-less-than-1 toast, "10000000"
                            // gets the under-10m toast, and "12" is saved and shown.
                            int amount = Integer.parseInt(input);
                            if (amount < 10000000) {
                                if (amount >= 1) {
                                    LiveToolsSettings.getInstance(GoalSettingActivity.this).setSubGoalAmount(amount);
                                    subscribeGoalSummary.setText(String.valueOf(amount));
                                    Analytics2.reportSubscriptionGoalSet((long) amount);
                                    return true;
                                } else {
                                    ToastUtils.showToast(R.string.amount_should_not_less_then_1);
                                }
                            } else {
                                ToastUtils.showToast(R.string.amount_should_under_10m);
                            }
                        } catch (NumberFormatException e) {
                            // Parsing failed: any non-digit gets the number toast. An all-digit
                            // string can only have failed by exceeding the int range, such as
                            // "99999999999", so it gets the under-10m toast.
                            for (char c : input.toCharArray()) {
                                if (c < '0' || c > '9') {
                                    ToastUtils.showToast(R.string.amount_should_be_number);
                                    return false;
                                }
                            }
                            ToastUtils.showToast(R.string.amount_should_under_10m);
                        }
                        return false;
                    }
                }).build();
    }

    /**
     * Same structure as the subscription section, but the summary is shown with a "$" prefix and
     * the amount is a float.
     */
    private void initDonationGoalViews() {
        boolean donationEnabled = MultiPlatformLiveSettings.getInstance(this).isDonationGoalEnabled();
        findViewById(R.id.donation_enable_switch_area).setOnClickListener(this);
        donationSwitch = findViewById(R.id.donation_enable_switch);
        donationSwitch.setClickable(false);
        donationSwitch.setChecked(donationEnabled);

        donationGoalSummary = findViewById(R.id.donation_goal_target_area_summary);
        float donationGoalAmount = LiveToolsSettings.getInstance(this).getDonationGoalAmount();
        donationGoalSummary.setText("$" + FormatUtils.formatFloat(donationGoalAmount));

        donationGoalArea = findViewById(R.id.donation_goal_target_area);
        donationGoalArea.setOnClickListener(this);
        donationGoalArea.setVisibility(donationEnabled ? View.VISIBLE : View.GONE);

        donationGoalDialog = new EditTextDialog.EditTextDialogBuilder(this)
                .setTitle(getString(R.string.donation_goal_val))
                .setSubTitle(getString(R.string.donation_goal_setting))
                .setInitialValue(FormatUtils.formatFloat(LiveToolsSettings.getInstance(this).getDonationGoalAmount()))
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setAdjustPan(true).setValidator(new EditTextDialog.InputValidator() {
                    @Override
                    public String transform(String amount) {
                        // Rounds to two decimals, for example "12.346" becomes 1234.6, rounds to
                        // 1235, then becomes 12.35.
                        float d = Float.parseFloat(amount);
                        return FormatUtils.formatFloat(Math.round(d * 100) / 100f);
                    }

                    @Override
                    public boolean isValid(String input) {
                        try {
                            // The range check runs before rounding, so "0.999" is rejected even
                            // though it would round to 1.00. "5.678" is saved as 5.68, and the
                            // summary shows "$" followed by FormatUtils.formatFloat of 5.68.
                            float amount = Float.parseFloat(input);
                            if (amount < 10000000) {
                                if (amount >= 1f) {
                                    amount = Math.round(amount * 100) / 100f;
                                    LiveToolsSettings.getInstance(GoalSettingActivity.this).setDonationGoalAmount(amount);

                                    String amountText = FormatUtils.formatFloat(amount);
                                    donationGoalSummary.setText("$" + amountText);

                                    Analytics2.reportDonationGoalSet(amount);

                                    return true;
                                } else {
                                    ToastUtils.showToast(R.string.amount_should_not_less_then_1);
                                }
                            } else {
                                ToastUtils.showToast(R.string.amount_should_under_10m);
                            }
                        } catch (NumberFormatException e) {
                            // Unlike the subscription check there is no overflow branch, because
                            // very long digit strings still parse, as large floats or Infinity,
                            // and fail the upper bound instead.
                            ToastUtils.showToast(R.string.amount_should_be_number);
                        }
                        return false;
                    }
                }).build();

        // Content for the tip dialog: the icon and message come from the shared emoji layout with
        // its title hidden, and it is inflated without a parent because CustomDialog hosts it.
        View layout = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView iconView = layout.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.fenix_delete_dialog_icon);
        layout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView textView = layout.findViewById(R.id.emoji_message);
        textView.setText(R.string.fenix_enable_donation_goal_tip);

        // Cancelable, with only a positive button that leads to onGoToSetGoal.
        donationTipDialog = new CustomDialog.CustomDialogBuilder(this)
                .setTitle(null).setView(layout).setCancelable(true)
                .setPositiveButton(R.string.fenix_go_set, (dialog, which) -> {
                    onGoToSetGoal(dialog, which);
                })
                .create();
    }

    /**
     * Sets the flag before starting the guide screen so a broadcast sent while that screen is open
     * is acted on; the switch itself is not changed here.
     */
    private void onGoToSetGoal(DialogInterface dialog, int which) {
        this.awaitingPaypalUpdate = true;
        YoutubeLiveRewardGuideActivity.start(GoalSettingActivity.this);
        dialog.dismiss();
        Analytics2.reportGoSetPaypalClicked("youtube_live_goals");
    }

    private void setupTitleBar() {
        TextView title = findViewById(R.id.fenix_title);
        title.setText(R.string.fenix_live_goals);

        findViewById(R.id.fenix_back).setOnClickListener(v -> onBackClicked(v));
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * The donation switch row is gated on the account check; the other three rows act directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.donation_enable_switch_area:
                if (!hasPaypalAccount(this)) {
                    donationTipDialog.show();
                } else {
                    toggleDonation();
                }
                break;
            case R.id.donation_goal_target_area:
                donationGoalDialog.show();
                break;
            case R.id.subscribe_enable_switch_area:
                toggleSubscribe();
                break;
            case R.id.subscribe_goal_target_area:
                subscribeGoalDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the current state from the switch, not from settings. It then saves the inverse, shows
     * or hides the amount row to match, and reports the change.
     */
    private void toggleSubscribe() {
        boolean newCheckState = !subscribeSwitch.getCheckStatus();
        subscribeSwitch.setChecked(newCheckState);
        MultiPlatformLiveSettings.getInstance(this).setSubscriptionGoalEnabled(newCheckState);
        subscribeGoalArea.setVisibility(newCheckState ? View.VISIBLE : View.GONE);
        Analytics2.reportSubscriptionGoalSwitch("youtube_live_goals", newCheckState, false);
    }

    /**
     * Reached either from onClick when an account value exists or from paypalReceiver after the
     * tip flow.
     */
    private void toggleDonation() {
        boolean newCheckState = !donationSwitch.getCheckStatus();
        donationSwitch.setChecked(newCheckState);
        MultiPlatformLiveSettings.getInstance(this).setDonationGoalEnabled(newCheckState);
        donationGoalArea.setVisibility(newCheckState ? View.VISIBLE : View.GONE);
        Analytics2.reportDonationGoalSwitch("youtube_live_goals", newCheckState, false);
    }

    @Override
    public String getPageName() {
        // Reports the fully qualified class name.
        return this.getClass().getName();
    }

    private void registerPaypalReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.fenix.videoeditor.screenrecorder.action.PAYPAL_UPDATED");
        LocalBroadcaster.getInstance(this).registerReceiver(paypalReceiver, intentFilter);
    }

    private void unregisterPaypalReceiver() {
        LocalBroadcaster.getInstance(this).unregisterReceiver(paypalReceiver);
    }

    /**
     * Serves the prebuilt preview items as the page views themselves, so each page object is its
     * own view and isViewFromObject compares identity.
     */
    class GoalPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private List<GoalStylePreviewItem> pages;
        /**
         * Separates user swipes from code-driven scrolls. The guide animation and setCurrentItem
         * settle to idle without passing through dragging, so they are never reported.
         */
        private boolean wasDragging;

        GoalPagerAdapter(List<GoalStylePreviewItem> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GoalStylePreviewItem pagerItem = pages.get(position);
            container.addView(pagerItem);
            return pagerItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Looks the view up by position; it is the same item instantiateItem added.
            GoalStylePreviewItem pagerItem = pages.get(position);
            container.removeView(pagerItem);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        /**
         * A swipe goes through dragging, settling and idle, and is reported once at idle with the
         * page it landed on.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                wasDragging = true;
            }
            if (wasDragging && state == ViewPager.SCROLL_STATE_IDLE) {
                wasDragging = false;
                Analytics2.reportGoalStyleSwiped(pager.getCurrentItem());
            }
        }
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }
}
