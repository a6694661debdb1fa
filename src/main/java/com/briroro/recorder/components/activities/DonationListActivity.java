/*
 * Settings screen for a donation leaderboard. It shows a preview ranking filled with three sample
 * entries, a switch that enables the leaderboard, a top-max switch and a picker for the ranking
 * period. Each choice is written straight to a settings singleton: MultiPlatformLiveSettings for
 * the leaderboard flag, LiveToolsSettings for top max, and LiveSettings for the period. Toggling
 * the leaderboard requires a non-empty pea value. Without one, a guide dialog opens
 * YoutubeLiveRewardGuideActivity, and a local PAYPAL_UPDATED broadcast received afterwards toggles
 * the leaderboard if the value is then set.
 */
package com.briroro.recorder.components.activities;

import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.LiveGoalInfo;
import com.briroro.recorder.LiveSettings;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.MultiPlatformLiveSettings;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.RankLabels;
import com.briroro.recorder.SettingListDialogWrapper;
import com.briroro.recorder.base.ui.FenixSwitchButton;
import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.DonationRankView;

import java.util.ArrayList;
import java.util.List;

public class DonationListActivity extends QuitBroadcastActivity implements View.OnClickListener {
    /**
     * The switches are display only. Taps on their rows go through onClick, and each toggle flips
     * the switch's current checked state.
     */
    private FenixSwitchButton donationSwitch;
    private FenixSwitchButton topMaxSwitch;
    private View topMaxItem;

    public static void start(Context context) {
        final Intent launchIntent = new Intent(context, DonationListActivity.class);
        context.startActivity(launchIntent);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onHide assigns the switches, rankView and guideDialog, so it must run before any click,
        // receiver or onResume callback uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_livetools_donation_list_activity);
        onShow();
        onHide();
        registerPaypalReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterPaypalReceiver();
    }

    private void onShow() {
        final TextView title = findViewById(R.id.fenix_title);
        title.setText(R.string.fenix_donation_leader_board);
        findViewById(R.id.fenix_back).setOnClickListener(view -> onBackClicked(view));
    }

    private void onBackClicked(View backButton) {
        finish();
    }

    private void onHide() {
        showRankPreview();
        findViewById(R.id.donation_list_item).setOnClickListener(this);

        // The top-max and rank-by sections below are shown only while the leaderboard is enabled.
        final boolean donationEnabled = MultiPlatformLiveSettings.getInstance(this).isDonationRankEnabled();
        donationSwitch = findViewById(R.id.donation_list_switch);
        donationSwitch.setClickable(false);
        donationSwitch.setChecked(donationEnabled);

        topMaxItem = findViewById(R.id.top_max_item);
        topMaxItem.setOnClickListener(this);
        topMaxSwitch = findViewById(R.id.top_max_switch);
        topMaxSwitch.setChecked(LiveToolsSettings.getInstance(this).isTopMaxDonation());
        topMaxSwitch.setClickable(false);

        setTopMaxSectionVisible(donationEnabled);
        setRankBySectionVisible(donationEnabled);
        // The ranking period is stored through LiveSettings' getDefaultRecordBitrate and
        // setDefaultRecordBitrate; onRankRangeSelected writes 1, 7, 30 or 0 there.
        rankRange = LiveSettings.getInstance(this).getDefaultRecordBitrate();
        final TextView rankLabel = findViewById(R.id.rank_by_time);
        rankLabel.setText(RankLabels.getRankRangeLabel(this, rankRange));

        // Content of the guide dialog shown when the leaderboard row is tapped without a
        // configured pea value; the view is inflated without a parent and handed to the builder.
        final View layout = LayoutInflater.from(this)
                .inflate(R.layout.fenix_emoji_dialog_layout, null);
        final ImageView icon = layout.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.fenix_delete_dialog_icon);

        final View emojiTitle = layout.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);
        final TextView message = layout.findViewById(R.id.emoji_message);
        message.setText(R.string.fenix_enable_donation_list_tip);

        // Built once here and reused by every show in onClick.
        guideDialog = new CustomDialog.CustomDialogBuilder(this)
                .setTitle(null)
                .setCustomView(layout)
                .setCancelable(true)
                .setPositiveButton(R.string.fenix_go_set, (dialog, which) -> onGuideConfirmed(dialog, which))
                .build();

        findViewById(R.id.rank_by_item).setOnClickListener(this);
    }

    private CustomDialog guideDialog;

    /**
     * Arms waitingForPaypal so that the next PAYPAL_UPDATED broadcast may turn the leaderboard on.
     * Broadcasts of that action received while the flag is clear are ignored.
     */
    private void onGuideConfirmed(DialogInterface dialog, int which) {
        waitingForPaypal = true;
        YoutubeLiveRewardGuideActivity.start(this);
        dialog.dismiss();
        Analytics2.trackEvent("youtube_live_reward_list");
    }

    /**
     * Builds a sample entry for the preview; type 0 is fixed for every sample.
     */
    private LiveGoalInfo createDonationItem(String name, Float amount) {
        LiveGoalInfo item = new LiveGoalInfo();
        item.setName(name);
        item.setAmount(amount);
        item.setType(0);
        return item;
    }

    private DonationRankView rankView;

    /**
     * Fills the preview with three fixed sample donations, so the ranking shown does not depend on
     * real data. The top-donation area follows the saved top-max setting.
     */
    private void showRankPreview() {
        RankLabels.getRankListTitle(this,
                LiveSettings.getInstance(this).getDefaultRecordBitrate());
        rankView = findViewById(R.id.rank_view);
        rankView.setTopDonationAreaVisible(LiveToolsSettings.getInstance(this).isTopMaxDonation());
        rankView.setVisibility(View.VISIBLE);
        final List<LiveGoalInfo> items = new ArrayList<>();
        items.add(createDonationItem("Kira Vale", 3925f));
        items.add(createDonationItem("Nina", 977.8f));
        items.add(createDonationItem("Sophia", 46.3f));
        rankView.setDonations(items);
    }

    /**
     * Hides with GONE rather than INVISIBLE, so the hidden rows take no space.
     */
    private void setTopMaxSectionVisible(boolean visible) {
        topMaxItem.setVisibility(visible ? View.VISIBLE : View.GONE);
        topMaxSwitch.setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_max_line).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_max_title).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_max_subtitle).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setRankBySectionVisible(boolean visible) {
        findViewById(R.id.rank_by_item).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_time).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_title).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_subtitle).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_line).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.rank_by_right_arrow).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // 启用赞赏榜  点击事件
    private void toggleDonationRank() {
        // The new state is the inverse of what the switch shows. It is then saved, and the
        // dependent sections follow it.
        final boolean enabled = !donationSwitch.getCheckStatus();
        donationSwitch.setChecked(enabled);
        MultiPlatformLiveSettings.getInstance(this).setDonationRankEnabled(enabled);
        setTopMaxSectionVisible(enabled);
        setRankBySectionVisible(enabled);
        Analytics2.trackEvent("youtube_live_reward_list", enabled, false);
    }

    // top max 开关点击事件
    private void toggleTopMaxDonation() {
        final boolean enabled = !topMaxSwitch.getCheckStatus();
        topMaxSwitch.setChecked(enabled);
        LiveToolsSettings.getInstance(this).setTopMaxDonation(enabled);
        // Only the preview is updated here; the top-max section itself stays visible.
        rankView.setTopDonationAreaVisible(enabled);
        Analytics2.trackTopMaxDonation(enabled);
    }

    /**
     * The list marks as selected the label for the stored period, looked up through RankLabels.
     */
    private void showRankRangePicker(Context context) {
        new SettingListDialogWrapper.SettingListDialogBuilder()
                .setOnItemClickListener((view, position, item) -> onRankRangeSelected(view, position, item))
                .setItems(RankLabels.getRankRangeLabels(this))
                .setSelectedItem(RankLabels.getRankRangeLabel(this, LiveSettings.getInstance(this).getDefaultRecordBitrate()))
                .setTitle(getString(R.string.fenix_live_tools_rank_range_title))
                .build(context)
                .show();
    }

    /**
     * Maps the chosen label back to a number by comparing it with the string resources: single
     * stream gives 1, week gives 7, month gives 30, and any other label gives 0. For example,
     * picking the week label while rankRange is 7 changes only the text; picking it while
     * rankRange is 1 saves 7 and tracks it.
     */
    private void onRankRangeSelected(View view, int position, SettingListDialogWrapper.ListItem item) {
        final TextView timeLabel = findViewById(R.id.rank_by_time);
        timeLabel.setText(item.title);
        int selectedRange = 0;
        if (TextUtils.equals(item.title, getString(R.string.fenix_live_tools_rank_range_by_single_stream))) {
            selectedRange = 1;
        } else if (TextUtils.equals(item.title, getString(R.string.fenix_live_tools_rank_range_by_week))) {
            selectedRange = 7;
        } else if (TextUtils.equals(item.title, getString(R.string.fenix_live_tools_rank_range_by_month))) {
            selectedRange = 30;
        }
        if (rankRange != selectedRange) {
            rankRange = selectedRange;
            LiveSettings.getInstance(this).setDefaultRecordBitrate(selectedRange);
            Analytics2.trackRankRange(rankRange);
        }
    }

    private int rankRange;

    @Override
    public void onResume() {
        super.onResume();
        resumeRankView();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseRankView();
    }

    /**
     * The preview's loop runs only between onResume and onPause, so it is stopped while the screen
     * is not in the foreground.
     */
    private void resumeRankView() {
        rankView.setLoopRunning(true);
    }

    private void pauseRankView() {
        rankView.setLoopRunning(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rank_by_item:
                showRankRangePicker(this);
                break;
            case R.id.donation_list_item:
                // With a pea value the tap toggles at once. Without one, the guide dialog is shown
                // and the switch is left unchanged.
                if (isPaypalConfigured()) {
                    toggleDonationRank();
                } else {
                    guideDialog.show();
                }
                break;
            case R.id.top_max_item:
                toggleTopMaxDonation();
                break;
        }
    }

    /**
     * Set only by onGuideConfirmed and cleared by the first matching broadcast, so one guide visit
     * leads to at most one toggle.
     */
    private boolean waitingForPaypal;

    /**
     * Counts as configured when getPea returns neither null nor an empty string.
     */
    private boolean isPaypalConfigured() {
        final String pea = LiveToolsSettings.getInstance(this).getPea();
        return !TextUtils.isEmpty(pea);
    }

    private BroadcastReceiver paypalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // toggleDonationRank flips the current state, so it enables the leaderboard only if
            // the switch was off when the broadcast arrived.
            if (TextUtils.equals(intent.getAction(), "com.fenix.videoeditor.screenrecorder.action.PAYPAL_UPDATED")
                    && waitingForPaypal) {
                waitingForPaypal = false;
                if (isPaypalConfigured()) {
                    toggleDonationRank();
                }
            }
        }
    };

    private void registerPaypalReceiver() {
        final IntentFilter filter = new IntentFilter("com.fenix.videoeditor.screenrecorder.action.PAYPAL_UPDATED");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(paypalReceiver, filter);
    }

    private void unregisterPaypalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paypalReceiver);
    }
}
