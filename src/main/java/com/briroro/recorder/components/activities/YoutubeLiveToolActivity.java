/*
 * Shows the YouTube live tools as a vertical list. LiveToolItemFactory fills items and itemMap,
 * with this activity as the click listener, and ToolAdapter draws each item according to its
 * itemType. Each click is routed by item id to another screen and followed by an analytics event.
 * The whole list is rebound on every resume and when a robot-settings failure broadcast arrives,
 * so rows show state that was changed elsewhere.
 */
package com.briroro.recorder.components.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.IconItemHolder;
import com.briroro.recorder.LiveToolItem;
import com.briroro.recorder.LiveToolItemFactory;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.Logger;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.LiveToolViewHolder;
import com.briroro.recorder.SwitchItemHolder;

import java.util.ArrayList;
import java.util.List;

public class YoutubeLiveToolActivity extends QuitBroadcastActivity
        implements LiveToolItemFactory.ItemClickListener {
    private ToolAdapter adapter;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
     * the activity, not only while the screen is visible. The refresh is posted to the UI thread
     * and skipped once the activity is finishing or destroyed.
     */
    private final BroadcastReceiver robotSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_message_robot_settings_failed".equals(intent.getAction())) {
                runOnUiThread(this::handleRobotSettingsFailed);
            }
        }

        private void handleRobotSettingsFailed() {
            Logger.log("ytblvtlctvty", "ACTION_MESSAGE_ROBOT_SETTINGS_FAILED");
            if (isFinishing() || isDestroyed()) {
                return;
            }
            adapter.notifyDataSetChanged();
        }
    };
    private SparseArray<LiveToolItem> itemMap = new SparseArray<>();
    private List<LiveToolItem> items = new ArrayList<>();

    public static void start(Context context) {
        context.startActivity(new Intent(context, YoutubeLiveToolActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_live_ytb_live_tool_activity_layout);
        // Items are filled before initRecyclerView, so the adapter's first layout sees the full
        // list. The receiver is registered last, so adapter is already set by the time it can
        // fire.
        LiveToolItemFactory.populateLiveToolItems(this, items, itemMap, this);
        initTitleBar();
        initRecyclerView();
        registerRobotSettingsReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterRobotSettingsReceiver();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.fenix_title)).setText(R.string.fenix_live_tools);
        findViewById(R.id.fenix_back).setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void registerRobotSettingsReceiver() {
        IntentFilter filter = new IntentFilter("action_message_robot_settings_failed");
        LocalBroadcaster.getInstance(this).registerReceiver(robotSettingsReceiver, filter);
    }

    private void unregisterRobotSettingsReceiver() {
        LocalBroadcaster.getInstance(this).unregisterReceiver(robotSettingsReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebinds every row so values changed in the screens opened from this list show on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Each case opens its screen and then sends its analytics event; ids not listed are ignored.
     */
    @Override
    public void onItemClick(int id) {
        switch (id) {
            case R.id.live_tool_item_donate_info:
                openDonationPage();
                Analytics2.trackDonateInfo();
                break;

            case R.id.live_tool_item_donate_rank:
                DonationListActivity.start(this);
                Analytics2.trackDonateRank();
                break;

            case R.id.live_tool_item_goal:
                GoalSettingActivity.launch(this);
                Analytics2.trackGoal();
                break;

            case R.id.live_tool_item_news_noti:
                NewsNotificationActivity.start(this);
                Analytics2.trackNewsNoti();
                break;

            // The two location cases differ only in withBroadcasterState, false here and true
            // below. Both pass the same three view ids in the same order, with rotation and
            // landscape off.
            case R.id.live_tool_item_location_viewers:
                ArrayList<Integer> viewersViewIds = new ArrayList<>();
                viewersViewIds.add(4);
                viewersViewIds.add(2);
                viewersViewIds.add(1);
                new LiveComponentLocationActivity.ScreenConfigBuilder()
                        .withViewIds(viewersViewIds)
                        .withScreenRotate(false)
                        .withLand(false)
                        .withShowToUser(true)
                        .withTransparentBg(false)
                        .withBroadcasterState(false)
                        .withLiveState(false)
                        .start(this);
                Analytics2.trackViewersLocation();
                break;

            case R.id.live_tool_item_location_broadcaster:
                ArrayList<Integer> broadcasterViewIds = new ArrayList<>();
                broadcasterViewIds.add(4);
                broadcasterViewIds.add(2);
                broadcasterViewIds.add(1);
                new LiveComponentLocationActivity.ScreenConfigBuilder()
                        .withViewIds(broadcasterViewIds)
                        .withScreenRotate(false)
                        .withLand(false)
                        .withShowToUser(true)
                        .withTransparentBg(false)
                        .withBroadcasterState(true)
                        .withLiveState(false)
                        .start(this);
                Analytics2.trackBroadcasterLocation();
                break;

            default:
                break;
        }
    }

    /**
     * An empty value from LiveToolsSettings.getPea opens the reward guide first; once it is set,
     * the donation settings open directly.
     */
    private void openDonationPage() {
        if (TextUtils.isEmpty(LiveToolsSettings.getInstance(this).getPea())) {
            YoutubeLiveRewardGuideActivity.start(this);

        } else {
            DonationSettingActivity.start(this);
        }
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycleview);
        adapter = new ToolAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAnimation(null);
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }

    /**
     * Uses the activity's items without a type argument. The view type is the item's itemType: 1
     * builds a SwitchItemHolder, 2 an IconItemHolder, and any other value throws
     * IllegalArgumentException. The cast to LiveToolViewHolder in onBindViewHolder holds because
     * createItemHolder returns only those two kinds.
     */
    class ToolAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater = LayoutInflater.from(YoutubeLiveToolActivity.this);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((LiveToolViewHolder) holder, position);
        }

        public LiveToolViewHolder createItemHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.fenix_live_tool_item_layout, parent, false);
                return new SwitchItemHolder(view);

            } else if (viewType == 2) {
                View view = inflater.inflate(R.layout.fenix_live_tool_item_location_display_layout, parent, false);
                return new IconItemHolder(view);
            }

            throw new IllegalArgumentException("Unknown type: " + viewType);
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).itemType;
        }

        public void bindItemHolder(LiveToolViewHolder holder, int position) {
            // Each holder fills itself from its item; the adapter keeps no per-row state.
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
