/*
 * Builds and shows a dialog with a list of switches that turn live overlay components on or off.
 * buildSwitchView makes one map per row, and SwitchAdapter binds those maps to recycled rows.
 * Toggling a switch writes the flag through LiveComponentSettings, sends a local broadcast with
 * the component's view id and new visibility, and reports analytics. Every click first passes
 * through interceptClick: without overlay permission it opens the permission guide, and rows that
 * need a channel id show a tip dialog instead. That tip's button opens a guide and also dismisses
 * this dialog, which is built once on first show and then reused.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixSwitchButton;
import com.briroro.recorder.components.activities.WindowPermissionFunctionGuideActivity;
import com.briroro.recorder.components.activities.YoutubeLiveRewardGuideActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiveComponentSwitchDialog {

    /**
     * Created on the first show and kept afterwards, so each row's initial switch value is read
     * from settings only once, when the rows are built.
     */
    private CustomDialog mDialog;
    private LiveComponentSettings settings;

    public LiveComponentSwitchDialog(LiveComponentSettings settings) {
        this.settings = settings;
    }

    /**
     * The notification, rank and goal rows show off without this permission, and interceptClick
     * consumes every click until it is granted.
     */
    private boolean isPermissionGranted(Context context) {
        return FloatPermissionManager.getInstance().hasPermission(context);
    }

    private View buildSwitchView(Context context) {

        // Each row is a map with keys "title" (String), "switch" (Boolean initial state),
        // "checkedListener" and an optional "clickListener". SwitchAdapter casts these values back
        // by key, so the value types must match.
        List<HashMap<String, Object>> switchItems = new ArrayList<>();
        HashMap<String, Object> newInfoNotificationMap = new HashMap<>();
        newInfoNotificationMap.put("title", context.getString(R.string.new_info_notification));
        newInfoNotificationMap.put("switch", isPermissionGranted(context) && settings.isDonationInfoEnabled());
        newInfoNotificationMap.put("checkedListener", new FenixSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(FenixSwitchButton switchButton, boolean isChecked) {
                Logger.d("LiveComponentSwitchDialog", "News notification checked:" + isChecked);

                settings.setNewInfoNotification(isChecked);
                // View id 1 is the id LiveComponentViewAdapter gives the message remind view.
                sendLocationBroadcast(context, 1, isChecked);

                Analytics2.reportNewInfoSwitch("youtube_live_pos_adjust",
                        isChecked,
                        !settings.isAnchorScreen());
            }
        });

        switchItems.add(newInfoNotificationMap);

        // The audio alert row is added only off the anchor screen. Both settings classes here
        // return false from isAnchorScreen, so the row appears for them and the list has five
        // rows.
        if (!settings.isAnchorScreen()) {
            HashMap<String, Object> audioAlertMap = new HashMap<>();
            audioAlertMap.put("title", context.getString(R.string.fenix_audio_sound_alert_title));
            // Unlike the other rows, this initial state is not gated on overlay permission.
            audioAlertMap.put("switch", LiveToolsSettings.getInstance(context).isNewMsgAudioEnabled());
            audioAlertMap.put("checkedListener", new FenixSwitchButton.OnCheckedChangeListener() {
                @Override
                public void onChecked(FenixSwitchButton switchButton, boolean isChecked) {
                    LiveToolsSettings.getInstance(context).setNewMsgAudioEnabled(isChecked);
                    Analytics2.reportAudioAlertSwitch("youtube_live_pos_adjust",
                            isChecked,
                            !settings.isAnchorScreen(),
                            settings.isDonationInfoEnabled());
                }
            });
            switchItems.add(audioAlertMap);
        }

        HashMap<String, Object> donationLeaderBoradMap = new HashMap<>();
        donationLeaderBoradMap.put("title", context.getString(R.string.fenix_donation_leader_board));
        donationLeaderBoradMap.put("switch", isPermissionGranted(context) && settings.isDonationRankEnabled());
        donationLeaderBoradMap.put("checkedListener", new FenixSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(FenixSwitchButton switchButton, boolean isChecked) {
                Logger.d("LiveComponentSwitchDialog", "donation leaderboard checked:" + isChecked);

                settings.setDonationRankEnabled(isChecked);
                // View id 2 is the donation rank component.
                sendLocationBroadcast(context, 2, isChecked);

                Analytics2.reportDonationRankSwitch("youtube_live_pos_adjust",
                        isChecked,
                        !settings.isAnchorScreen());
            }
        });
        // Rank data needs a connected channel. Without a channel id the click is consumed and a
        // tip dialog appears instead of a toggle.
        donationLeaderBoradMap.put("clickListener", new ClickInterceptor() {
            @Override
            public boolean intercept(View view) {
                if (!hasChannelId(context)) {
                    showTipDialog(context, R.string.fenix_enable_donation_list_tip);

                    return true;
                }

                return false;
            }
        });
        switchItems.add(donationLeaderBoradMap);

        HashMap<String, Object> subGoalMap = new HashMap<>();
        subGoalMap.put("title", context.getString(R.string.subscrption_goal));
        subGoalMap.put("switch", isPermissionGranted(context) && settings.isSubscriptionGoalEnabled());
        subGoalMap.put("checkedListener", new FenixSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(FenixSwitchButton switchButton, boolean isChecked) {
                Logger.d("LiveComponentSwitchDialog", "subscription goal checked:" + isChecked);

                settings.setSubscriptionGoalEnabled(isChecked);

                // Both goals share one component, view id 4, so it stays visible while either goal
                // is on. For example, turning the subscription goal off while the donation goal is
                // on still broadcasts true.
                boolean goalOpen = isChecked || settings.isDonationGoalEnabled();
                sendLocationBroadcast(context, 4, goalOpen);

                Analytics2.reportSubscriptionGoalSwitch("youtube_live_pos_adjust",
                        isChecked,
                        !settings.isAnchorScreen());
            }
        });
        switchItems.add(subGoalMap);

        HashMap<String, Object> donationGoalMap = new HashMap<>();
        donationGoalMap.put("title", context.getString(R.string.donation_goal));
        donationGoalMap.put("switch", isPermissionGranted(context) && settings.isDonationGoalEnabled());
        donationGoalMap.put("checkedListener", new FenixSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(FenixSwitchButton switchButton, boolean isChecked) {
                Logger.d("LiveComponentSwitchDialog", "donation goal checked:" + isChecked);

                settings.setDonationGoalEnabled(isChecked);

                // Same shared-component rule as the subscription goal, seen from the other side.
                boolean goalOpen = isChecked || settings.isSubscriptionGoalEnabled();
                sendLocationBroadcast(context, 4, goalOpen);

                Analytics2.reportDonationGoalSwitch("youtube_live_pos_adjust",
                        isChecked,
                        !settings.isAnchorScreen());
            }
        });
        // The donation goal also requires a channel id, and it shows its own tip text.
        donationGoalMap.put("clickListener", new ClickInterceptor() {
            @Override
            public boolean intercept(View view) {
                if (!hasChannelId(context)) {
                    showTipDialog(context, R.string.fenix_enable_donation_goal_tip);

                    return true;
                }

                return false;
            }
        });
        switchItems.add(donationGoalMap);

        // Inflated with no parent because the view is handed straight to the dialog builder.
        View view = LayoutInflater.from(context).inflate(R.layout.fenix_live_component_switch_dialog_layout, null);
        RecyclerView recyclerView = view.findViewById(R.id.live_switch_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        SwitchAdapter adapter = new SwitchAdapter(switchItems);
        recyclerView.setAdapter(adapter);

        TextView text = view.findViewById(R.id.text);
        // The hint names the screen the user is not currently looking at.
        text.setText(settings.isAnchorScreen() ? R.string.fenix_change_tools_on_viewers_screen_hint : R.string.fenix_change_tools_on_anchor_screen_hint);

        return view;
    }

    /**
     * Reuses the emoji dialog layout with its title hidden and a fixed icon. The positive button
     * routes to onGoSetClicked.
     */
    private void showTipDialog(final Context context, int textResId) {
        View view = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView imageView = view.findViewById(R.id.emoji_icon);
        imageView.setImageResource(R.drawable.fenix_delete_dialog_icon);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);

        TextView tipView = view.findViewById(R.id.emoji_message);
        tipView.setText(textResId);

        CustomDialog dialog = new CustomDialog
                .CustomDialogBuilder(context)
                .setTitle(null)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.fenix_go_set, (dialog1, which) -> onGoSetClicked(context, dialog1, which))
                .create();
        dialog.show();
    }

    /**
     * Opens the reward guide, then closes both the tip dialog and this switch dialog, so the user
     * returns to a closed tools panel.
     */
    private void onGoSetClicked(Context context, DialogInterface dialogInterface, int which) {
        YoutubeLiveRewardGuideActivity.start(context);

        dialogInterface.dismiss();
        dismiss();

        Analytics2.reportGoSetClick("youtube_live_pos_adjust");
    }

    /**
     * Returns true to consume a click so the row's switch is not toggled.
     */
    interface ClickInterceptor {
        boolean intercept(View view);
    }

    /**
     * Adapter over the row maps built in buildSwitchView. Listeners are reassigned on every bind
     * because row holders are recycled.
     */
    class SwitchAdapter extends RecyclerView.Adapter<SwitchViewHolder> {

        private List<HashMap<String, Object>> mItems;

        public SwitchAdapter(List<HashMap<String, Object>> items) {
            this.mItems = items;
        }

        @Override
        public SwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fenix_live_component_switch_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(SwitchViewHolder holder, int position) {
            // The casts depend on the map keys and value types set in buildSwitchView. A missing
            // "switch" value would fail when it is unboxed.
            holder.titleView.setText((String) mItems.get(position).get("title"));
            holder.switchButton.setChecked((Boolean) mItems.get(position).get("switch"));
            holder.switchButton.setOnCheckedChangeListener((FenixSwitchButton.OnCheckedChangeListener) mItems.get(position).get("checkedListener"));

            // May be null for rows without an extra check. interceptClick treats null as not
            // intercepting.
            ClickInterceptor clickListener = (ClickInterceptor) mItems.get(position).get("clickListener");
            // Tapping anywhere on the row goes through the same interception. If the click is not
            // consumed, it clicks the switch, so the whole row acts as the toggle.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean pair = interceptClick(v.getContext(), v, clickListener);
                    Logger.d("LiveComponentSwitchDialog", "item view click intercept:" + pair);

                    if (!pair) {
                        holder.switchButton.performClick();
                    }
                }
            });

            // The switch asks this lambda before changing state. The returned value tells it
            // whether the click was intercepted.
            holder.switchButton.setClickInterceptor(checked -> {
                boolean reward = interceptClick(holder.switchButton.getContext(), holder.switchButton, clickListener);
                Logger.d("LiveComponentSwitchDialog", "switch button click intercept:" + reward);

                return reward;
            });
        }

        /**
         * Permission is checked first, so without it the guide opens and true is returned for
         * every row. With permission, the row's own interceptor decides, and a null interceptor
         * never blocks.
         */
        private boolean interceptClick(Context context, View view, ClickInterceptor listener) {
            if (!isPermissionGranted(context)) {
                showPermissionGuide(context);

                return true;
            } else {
                return listener != null && listener.intercept(view);
            }
        }

        private void showPermissionGuide(Context context) {
            WindowPermissionFunctionGuideActivity.launch(context);
        }

        @Override
        public int getItemCount() {
            // Reports zero rows for a null list instead of throwing.
            return mItems != null ? mItems.size() : 0;
        }
    }

    class SwitchViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public FenixSwitchButton switchButton;

        public SwitchViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.text);
            switchButton = itemView.findViewById(R.id.switchbtn);
        }
    }

    /**
     * The dialog is built only when mDialog is null. Later calls reshow the same instance and
     * view, even if a different context is passed.
     */
    public void show(final Context context) {
        if (mDialog == null) {
            View switchView = buildSwitchView(context);

            CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context);

            mDialog = builder.setTitle(context.getString(R.string.fenix_live_tools))
                    .setCanceledOnTouchOutside(true)
                    .setCancelable(true)
                    .setView(switchView)
                    .setOnDismissListener(LiveComponentSwitchDialog::onDialogDismiss)
                    .create();
        }

        // Shows the dialog whether it was just built or reused from an earlier call.
        mDialog.show();
    }

    private static void onDialogDismiss(DialogInterface dialogInterface) {
        Logger.d("LiveComponentSwitchDialog", "dialog dismiss");
    }

    /**
     * Safe before the first show because it does nothing while mDialog is null.
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * A non-empty getPea value counts as a connected channel. This is the same test the settings
     * classes use to gate the rank and donation goal.
     */
    private boolean hasChannelId(Context context) {
        LiveToolsSettings settings = LiveToolsSettings.getInstance(context);
        return !TextUtils.isEmpty(settings.getPea());
    }

    /**
     * Sent only through LocalBroadcaster with action "action_update_live_component_location" and
     * extras "view_id" and "view_visible". The ids follow the component ids used in
     * LiveComponentViewAdapter.
     */
    private void sendLocationBroadcast(Context context, int viewID, boolean visible) {
        Intent intent = new Intent("action_update_live_component_location");
        intent.putExtra("view_id", viewID);
        intent.putExtra("view_visible", visible);

        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }
}
