/*
 * Builds a debug screen whose list rows each open one of the app's dialogs, bottom sheets or
 * screens so they can be viewed on their own. onCreate assembles a toolbar and a RecyclerView,
 * fills items through buildItems, then attaches DebugAdapter, which picks a holder by each
 * builder's viewType and binds it from the same list. Each row's click listener calls a static
 * open method that hands the row id back to this activity's onSelected. The switch there builds
 * and shows the matching dialog with fixed sample data. Most button handlers only dismiss, though
 * some write AppSettings values, report analytics or start other activities.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.AuthSettingsManager;
import com.briroro.recorder.BaseActivity2;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.DeleteConfirmEvent;
import com.briroro.recorder.BaseItemInfo;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.LiveComponentSwitchDialog;
import com.briroro.recorder.LiveDialogs;
import com.briroro.recorder.PickerItem;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.RateManager;
import com.briroro.recorder.SettingCardViewHolder;
import com.briroro.recorder.SettingItemBuilder;
import com.briroro.recorder.SettingViewHolder;
import com.briroro.recorder.ShakeSensitivityDialogHelper;
import com.briroro.recorder.ShareDialog;
import com.briroro.recorder.ShareHelper;
import com.briroro.recorder.SpeedDialog;
import com.briroro.recorder.SwitchItemViewHolder;
import com.briroro.recorder.TimePickerDialog;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.ValueChangeListener;
import com.briroro.recorder.VersionItemViewHolder;
import com.briroro.recorder.RecordResultDialog;
import com.briroro.recorder.VideoRenamer;
import com.briroro.recorder.PartSelectDialog;
import com.briroro.recorder.LiveSearchDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own ValueChangeListener: loadItems passes this into buildItems, so every row
 * click lands back in onSelected below.
 */
public class DebugDialogAllActivity extends BaseActivity2 implements ValueChangeListener {
    private RecyclerView recyclerView;
    /**
     * Null until initRecycler assigns a DebugAdapter.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Builders indexed by their layoutRes value, filled in loadItems alongside items.
     */
    private SparseArray<SettingItemBuilder> itemMap = new SparseArray<>();
    /**
     * The adapter's only data source; list order is display order, and loadItems replaces this
     * initial empty list.
     */
    private List<SettingItemBuilder> items = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The whole layout is built in code: a vertical LinearLayout with the toolbar at
        // wrap-content height on top and a RecyclerView below it set to match the parent in both
        // directions.
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(createToolbar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView = new RecyclerView(this);
        rootLayout.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.onCreate(savedInstanceState);
        setContentView(rootLayout);
        // loadItems must run before initRecycler so the adapter's first getItemCount sees the full
        // list rather than the empty initial one.
        loadItems();
        initRecycler();
    }
    private void initRecycler() {
        adapter = new DebugAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // setAnimation(null) clears any view Animation set on the RecyclerView itself; it does not
        // change how item changes are animated.
        recyclerView.setAnimation(null);
    }
    private View createToolbar() {
        // Inflated with a null parent, so the layout params in the toolbar XML's root are not
        // applied; onCreate supplies MATCH_PARENT by WRAP_CONTENT when it adds the view.
        View actionBar = LayoutInflater.from(this).inflate(R.layout.fenix_toolbar_layout, null);
        TextView title = actionBar.findViewById(R.id.fenix_title);
        title.setText("Dialog 大全");
        // The back control routes to onBackClicked, which just finishes the activity.
        actionBar.findViewById(R.id.fenix_back).setOnClickListener(view -> DebugDialogAllActivity.this.onBackClicked(view));
        return actionBar;
    }
    private void onBackClicked(View view) {
        finish();
    }

    /**
     * SparseArray.put overwrites on an equal key, so builders that share a layoutRes leave only
     * the last one in itemMap, while items still keeps every builder.
     */
    private void loadItems() {
        items = buildItems(this);
        for(SettingItemBuilder item: items) {
            itemMap.put(item.layoutRes, item);
        }
    }
    /**
     * Each row is a newSwitch builder keyed by an R.id value, with an icon, title text and a click
     * lambda that captures listener; the order of the add calls is the order of rows on screen.
     */
    private List<SettingItemBuilder> buildItems(ValueChangeListener listener) {
        List<SettingItemBuilder> itemList = new ArrayList<>();
        // 分享
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_share_dialog).setIconRes(R.drawable.fenix_share_icon_normal).setTitleText("分享弹窗").setClickListener(v -> openShareDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_donation_disable).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("设置打赏信息").setClickListener(v -> openDonationDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_rtmp_server_edit).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("无法直播提示").setClickListener(v -> openRtmpEditDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_mobile_net).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("移动网络使用提示").setClickListener(v -> openMobileNetDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_livefeed_detail_playback).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("回复底部弹窗").setClickListener(v -> openPlaybackReplyDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_speed).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("设置变速").setClickListener(v -> openSpeedDialog(listener, v)));
        // 删除确认
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_delete_confirm).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("删除确认").setClickListener(v -> openDeleteConfirm(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_ytb_subscribe_guide).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("YTB订阅引导").setClickListener(v -> openYtbGuide(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_record_result).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("录制完成弹窗").setClickListener(v -> openRecordResultDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_live_end).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("直播结束弹窗").setClickListener(v -> openLiveEndDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_shake).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("摇一摇结束设定").setClickListener(v -> openShakeDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_live_repair).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("修复直播问题弹窗").setClickListener(v -> openLiveRepairDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_select_resolution).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("选择横屏竖屏弹窗").setClickListener(v -> openResolutionDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_rename_video).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("更改视频名称弹窗").setClickListener(v -> openRenameDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_time_picker).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("选择时间弹窗").setClickListener(v -> openTimePicker(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_select_part).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("选择图片区域弹窗").setClickListener(v -> openSelectPartDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_preview_image).setIconRes(R.drawable.fenix_live_createpage_tool_selector).setTitleText("预览").setClickListener(v -> openPreviewImage(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_rate).setIconRes(R.drawable.fenix_rate_icon).setTitleText("五星评价").setClickListener(v -> openRateDialog(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_scene_share).setIconRes(R.drawable.fenix_share_icon_normal).setTitleText("分享小熊录屏").setClickListener(v -> openSceneShare(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_bgm_volume).setIconRes(R.drawable.fenix_edit_video_add_music_normal).setTitleText("添加背景音乐->选择任意视频->进行编辑->添加音乐->点击任意音乐->进行'+' ").setClickListener(v -> openBgmVolume(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_live_component_switch).setIconRes(R.drawable.fenix_edit_video_add_music_normal).setTitleText("直播工具").setClickListener(v -> openLiveComponentSwitch(listener, v)));
        itemList.add(SettingItemBuilder.newSwitch(R.id.setting_item_dialog_sub_success).setIconRes(R.drawable.fenix_edit_video_add_music_normal).setTitleText("订阅成功弹窗").setClickListener(v -> openSubSuccess(listener, v)));
        return itemList;
    }
    @Override
    public boolean shouldToggle(int resId, boolean isToggled) {
        return false;
    }
    @Override
    public void onToggled(int resId, boolean isToggled) {
    }
    /**
     * Every open method below follows one pattern: it ignores the clicked View and forwards its
     * own row id to listener.onSelected. Being static, they reach the activity only through the
     * listener that buildItems captured.
     */
    private static void openShareDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_share_dialog);
    }
    private static void openDonationDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_donation_disable);
    }
    private static void openRtmpEditDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_rtmp_server_edit);
    }
    private static void openMobileNetDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_mobile_net);
    }
    private static void openPlaybackReplyDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_livefeed_detail_playback);
    }
    private static void openSpeedDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_speed);
    }
    private static void openDeleteConfirm(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_delete_confirm);
    }
    private static void openYtbGuide(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_ytb_subscribe_guide);
    }
    private static void openRecordResultDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_record_result);
    }
    private static void openLiveEndDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_live_end);
    }
    private static void openShakeDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_shake);
    }
    private static void openLiveRepairDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_live_repair);
    }
    private static void openResolutionDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_select_resolution);
    }
    private static void openRenameDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_rename_video);
    }
    private static void openTimePicker(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_time_picker);
    }
    private static void openSelectPartDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_select_part);
    }

    private static void openPreviewImage(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_preview_image);
    }

    private static void openRateDialog(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_rate);
    }

    private static void openSceneShare(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_scene_share);
    }

    private static void openBgmVolume(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_bgm_volume);
    }

    private static void openLiveComponentSwitch(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_live_component_switch);
    }

    private static void openSubSuccess(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_dialog_sub_success);
    }

    @Override
    public void onSelected(int resId) {
        // The row id picks which sample is shown; an id with no case here falls to default and
        // nothing happens.
        switch (resId) {
            case R.id.setting_item_dialog_share_dialog: {
                // Shares a fixed sample text; onShared only toasts the suffix it receives,
                // resolvePath returns the url unchanged and a cancel is ignored.
                ShareHelper.share(this, "Debug 分享", new ShareDialog.ShareListener() {
                    @Override
                    public void onShared(String packageName, String name, String suffix) {
                        ToastUtils.showToast("点击了这个包名的应用 : " + suffix);
                    }
                    @Override
                    public String resolvePath(String url, String packageName) {
                        return url;
                    }
                    @Override
                    public void onCancelled() {

                    }
                });
                break;
            }
            case R.id.setting_item_dialog_donation_disable: {
                // Reuses the emoji dialog layout: the delete icon, a hidden title and the
                // donation-goal tip as the message.
                View contentView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
                ((ImageView)contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_delete_dialog_icon);
                contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
                ((TextView) contentView.findViewById(R.id.emoji_message)).setText(R.string.fenix_enable_donation_goal_tip);
                // No title, a visible close button, and one positive button whose handler opens
                // the reward guide and then dismisses.
                new CustomDialog.CustomDialogBuilder(this).setTitle(null)
                        .setView(contentView).setCloseButtonVisible(true)
                        .setPositiveButton(R.string.fenix_go_set, (dialog, which) -> onGoSetClicked(dialog, which))
                        .create().show();
                break;
            }
            case R.id.setting_item_dialog_rtmp_server_edit: {
            View contentView = LayoutInflater.from(this).inflate(R.layout.fenix_live_rtmp_server_edit_dialog_layout, null);
            // Built directly rather than through the builder so width, outside-touch cancel and
            // window animations (0 here) can be set one by one.
            CustomDialog dialogEdit = new CustomDialog(this);
            // The dialog width follows
            // the content.
            dialogEdit.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogEdit.setView(contentView);
            dialogEdit.setCanceledOnTouchOutside(true);
            dialogEdit.setWindowAnimations(0);
            // The lambda captures dialogEdit so onModifyClicked can dismiss this exact dialog
            // before launching the server editor.
            contentView.findViewById(R.id.modify_btn).setOnClickListener(v -> onModifyClicked(dialogEdit, v));
            dialogEdit.show();
                break;
            }
            case R.id.setting_item_dialog_mobile_net: {
                showMobileNetWarning(this);
                break;
            }
            case R.id.setting_item_dialog_livefeed_detail_playback: {
                showPlaybackReplyDialog();
                break;
            }
            case R.id.setting_item_dialog_speed: {
                showSpeedDialog();
                break;
            }
            case R.id.setting_item_dialog_delete_confirm: {
                // A fresh DeleteConfirmEvent fills the BaseItemInfo parameter of the
                // delete-watermark confirmation.
                showDeleteWatermarkDialog(new DeleteConfirmEvent());
                break;
            }
            case R.id.setting_item_dialog_record_result: {
                // Sample arguments "aaaa" and 0; the dismiss listener calls onBoxDone, which
                // finishes this activity, so closing this dialog in any way also leaves the debug
                // screen.
                RecordResultDialog actionDialog = new RecordResultDialog(this, "aaaa", 0);
                actionDialog.setOnDismissListener(dialog -> onBoxDone(dialog));
                actionDialog.show();
                break;
            }
            case R.id.setting_item_dialog_shake: {
                // A new helper is created on every click and shows its dialog against this
                // activity.
                ShakeSensitivityDialogHelper shakeSensitivityDialogHelper = new ShakeSensitivityDialogHelper();
                shakeSensitivityDialogHelper.showShakeSensitivityDialog(this);
                break;
            }
            case R.id.setting_item_dialog_live_repair: {
                LiveDialogs.showYoutubeConnectFailed(this);
                break;
            }
            case R.id.setting_item_dialog_select_resolution: {
                showResolutionDialog();
                break;
            }
            case R.id.setting_item_dialog_rename_video: {
                // Shows the rename dialog with an empty PickerItem, an empty list and null as the
                // last argument.
                VideoRenamer.show(this, new PickerItem(), new ArrayList<>(), null);
                break;
            }
            case R.id.setting_item_dialog_time_picker: {
                // Fixed sample values: showText true, then 0, 1000000000 and 100 passed through as
                // hour, minute and second arguments.
                showTimePicker(true, 0, 1000000000, 100);
                break;
            }
            case R.id.setting_item_dialog_select_part: {
                // Opens the part picker on a remote sample image with 270 and 400 as the width and
                // height arguments.
                showCropDialog("https://lh3.googleusercontent.com/cmit20huvOQCFZOpcm9cmP_6014BaTvh4jcyb2d6WI_Bx1ca9QuTGYZvcmS2p6O_Pg=w1440-h620-rw", 270, 400);
                break;
            }
            case R.id.setting_item_dialog_preview_image: {
                showPreviewDialog("https://lh3.googleusercontent.com/cmit20huvOQCFZOpcm9cmP_6014BaTvh4jcyb2d6WI_Bx1ca9QuTGYZvcmS2p6O_Pg=w1440-h620-rw");
                break;
            }

            case R.id.setting_item_dialog_rate: {
                startActivity(new Intent(this, RateActivity.class));
                break;
            }


            case R.id.setting_item_dialog_scene_share: {
                startActivity(new Intent(this, SceneShareActivity.class));
                break;
            }

            case R.id.setting_item_dialog_bgm_volume: {
                // Rather than showing a dialog directly, starts HomeActivity with the key
                // "localVideos"; the row title spells out the manual steps that lead to the volume
                // dialog from there.
                HomeActivity.start(this, "localVideos");
                break;
            }

            case R.id.setting_item_dialog_live_component_switch: {
                // The dialog receives the shared AuthSettingsManager instance for this context and
                // is shown against this activity.
                AuthSettingsManager mAuthSettingsManager = AuthSettingsManager.getInstance(this);
                LiveComponentSwitchDialog liveComponentSwitchDialog = new LiveComponentSwitchDialog(mAuthSettingsManager);
                liveComponentSwitchDialog.show(this);
                break;
            }

            case R.id.setting_item_dialog_sub_success: {
                SubSuccessActivity.start(this);
                break;
            }
            default: break;
        }
    }



    /**
     * The guide activity is started while the dialog is still showing, and the dialog is dismissed
     * right after.
     */
    private void onGoSetClicked(DialogInterface dialog, int which) {
        YoutubeLiveRewardGuideActivity.start(this);
        dialog.dismiss();
    }

    /**
     * Dismisses first so the dialog does not stay over this screen, then launches the server
     * editor with the "launch_fail" argument.
     */
    private void onModifyClicked(CustomDialog dialog, View view) {
        dialog.dismiss();
        EditServerActivity.launchForKecsi(this, "launch_fail");
    }
    /**
     * Runs when the record result dialog is dismissed: the activity is finished first, then the
     * rate and sale prompts are attempted.
     */
    private void onBoxDone(DialogInterface dialog) {
        finish();
        // The result of RateManager.tryShowRateDialog(this, 255) is fed straight into
        // PremiumGate.checkRecordLimit.
        PremiumGate.checkRecordLimit(RateManager.tryShowRateDialog(this, 255));
        PremiumGate.tryShowLiveSale();
    }

    private void showPreviewDialog(String url) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.fenix_live_cover_preview_dialog_layout, null);
        ImageView previewImageView = contentView.findViewById(R.id.fenix_preview_image);
        // Memory cache is skipped and disk caching is off, so each open reloads the image from its
        // source; the same placeholder drawable is used while loading and on error.
        GlideHelper.requestManager(this)
        .load(url)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .placeholder(R.drawable.fenix_picture_placeholde)
        .error(R.drawable.fenix_picture_placeholde)
        .into(previewImageView);
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitle(R.string.fenix_common_preview);
        customDialog.setView(contentView);
        customDialog.setCloseButtonVisible(false);
        customDialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        customDialog.setCanceledOnTouchOutside(true);
        // Both handlers receive the captured customDialog and dismiss it directly instead of using
        // the DialogInterface argument.
        customDialog.setPositiveButton(R.string.fenix_common_change, (dialog, which) -> onChangeClicked(customDialog, dialog, which));
        customDialog.setNegativeButton(R.string.fenix_common_cancel, (dialog, which) -> onCancelClicked(customDialog, dialog, which));
        customDialog.show();
        // The preview-show event is reported after show() returns, once per call.
        Analytics2.reportCoverPreviewShow();
    }
    private static void onChangeClicked(CustomDialog dialog, DialogInterface dialogInterface, int which) {
        // The change click is reported before dismissing; cancel only dismisses.
        Analytics2.reportCoverChangeClick();
        dialog.dismiss();
    }

    private static void onCancelClicked(CustomDialog dialog, DialogInterface dialogInterface, int which) {
        dialog.dismiss();
    }

    public void showCropDialog(String url, int width, int height) {
        PartSelectDialog partDialog = new PartSelectDialog(this);
        // Passes the url, the flags true and false, and the target width and height on to the
        // dialog before it is shown.
        partDialog.loadPart(url, true, false, width, height);
        partDialog.setPartSelectListener(new PartSelectDialog.PartSelectListener() {
            @Override
            public void onPartSelected(Bitmap bitmap) {
                // Only a null bitmap gives feedback, an error toast; a non-null bitmap is accepted
                // without further action.
                if (bitmap == null) {
                    ToastUtils.showToast(R.string.fenix_edit_intro_and_outro_error);
                }
            }
        });
        partDialog.show();
    }
    private void showTimePicker(boolean showText, int hourText, int minText, int curSec) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(this);
        // showText is not passed on; the other three values go to setTime in the same order they
        // were received.
        timePickerDialog.setTime(hourText, minText, curSec);
        // The listener body is empty, so any time chosen is discarded.
        timePickerDialog.setOnTimeSelectedListener(new TimePickerDialog.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(long millis) {
            }
        });
        timePickerDialog.show();
    }
    private void showResolutionDialog() {
        // Hides title and close button so only the inflated content is visible; both orientation
        // options just dismiss.
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitleVisible(false);
        customDialog.setCloseButtonVisible(false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.fenix_select_resolution_dialog_layout, null);
        contentView.findViewById(R.id.vertical_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        contentView.findViewById(R.id.horizontal_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        customDialog.setView(contentView);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
    }

    private void showDeleteWatermarkDialog(BaseItemInfo itemInfo) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ((ImageView)contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_delete_dialog_icon);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.emoji_message)).setText(R.string.fenix_delete_watermark_confirm_text);
        new CustomDialog.CustomDialogBuilder(this).setTitle(null)
                .setView(contentView).setCloseButtonVisible(true)
                .setPositiveButton(R.string.fenix_common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.fenix_common_cancel, null)
                .create().show();
    }

    private void showSpeedDialog() {
        SpeedDialog speedDialog = new SpeedDialog(this);
        // The same 111 and 333 pair and 100L go to both setStartTime and setEndTime.
        long[] curRange = new long[]{111, 333};
        speedDialog.setStartTime(curRange[0], curRange[1], 100L);
        speedDialog.setEndTime(curRange[0], curRange[1], 100L);
        speedDialog.show();
    }

    private void showPlaybackReplyDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseButtonVisible(false);
        // Configured as a bottom sheet: bottom gravity, a slide animation style, 0.7 dim behind,
        // and cancellable by back or outside touch.
        dialog.setGravity(Gravity.BOTTOM);
        dialog.setWindowAnimations(R.style.fenix_bottom_dialog_anim);
        dialog.setDimAmount(0.7f);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View contentView = LayoutInflater.from(this).inflate(R.layout.fenix_livefeed_detail_playback_comment_dialog_layout, null);

        View rootView = contentView.findViewById(R.id.root_view);
        // Setting the minimum width to the screen width makes the sheet's content span the full
        // screen even when the inflated layout is narrower.
        rootView.setMinimumWidth(DeviceInfo.getScreenWidth(this));
        dialog.setContentView(contentView);
        // Both actions only dismiss the sheet.
        View replyBtn = contentView.findViewById(R.id.reply_btn);
        View deleteBtn = contentView.findViewById(R.id.delete_btn);
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    private void showMobileNetWarning(final Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        final TextView cancelButton = contentView.findViewById(R.id.emoji_title);
        cancelButton.setVisibility(View.GONE);
        final TextView msgTv = contentView.findViewById(R.id.emoji_message);
        ImageView emoji = contentView.findViewById(R.id.emoji_icon);
        msgTv.setText(R.string.fenix_mobile_network_watch_video_prompt);
        emoji.setImageResource(R.drawable.fenix_emoji_dialog_warn);
        (new CustomDialog.CustomDialogBuilder(context)).setView(contentView).setCloseButtonVisible(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Unlike both buttons, a cancel leaves the prompt-shown flag untouched.
                AppSettings.getInstance(context).setMobileNetworkPlayMode(0);
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.fenix_common_watch, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.getInstance(context).setMobileNetworkPlayMode(1);
                AppSettings.getInstance(context).setMobileNetworkPromptShown(true);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.fenix_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.getInstance(context).setMobileNetworkPlayMode(0);
                AppSettings.getInstance(context).setMobileNetworkPromptShown(true);
                dialog.dismiss();
            }
        }).create().show();

    }
    /**
     * Reads the outer activity's items on every call rather than keeping a copy, so it always sees
     * whatever list loadItems last assigned.
     */
    class DebugAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        private DebugAdapter() {
            // The inflater comes from the activity, so inflated rows use the activity's context.
            this.inflater = LayoutInflater.from(DebugDialogAllActivity.this);
        }

        /**
         * Creation is delegated to createViewHolderForType so the view type mapping sits in one
         * place.
         */
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createViewHolderForType(parent, viewType);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createViewHolderForType returns a SettingViewHolder or a
            // subclass for every holder this adapter creates.
            this.bindSettingItem((SettingViewHolder) holder, position);
        }

        public int getItemViewType(int position) {
            // Each builder's viewType decides which layout and holder class its row gets.
            return DebugDialogAllActivity.this.items.get(position).viewType;
        }

        public int getItemCount() {
            return DebugDialogAllActivity.this.items.size();
        }

        public SettingViewHolder createViewHolderForType(ViewGroup parent, int type) {
            // Types 1 to 4 map to switch, version, card and title layouts; any other value throws
            // IllegalArgumentException when the row is created.
            if (type == 1) {
                View holder = this.inflater.inflate(R.layout.fenix_setting_item_layout, parent, false);
                return new SwitchItemViewHolder(holder);
            } else if (type == 2) {
                View holder = this.inflater.inflate(R.layout.fenix_setting_item_version_layout, parent, false);
                return new VersionItemViewHolder(holder);
            } else if (type == 3) {
                View holder = this.inflater.inflate(R.layout.fenix_setting_card_layout, parent, false);
                return new SettingCardViewHolder(holder);
            } else if (type == 4) {
                View holder = this.inflater.inflate(R.layout.fenix_setting_title_layout, parent, false);
                return new SettingViewHolder(holder);
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
        }

        public void bindSettingItem(SettingViewHolder holder, int position) {
            // The holder binds the builder at the same position getItemViewType used, so the
            // holder kind and its data stay in step.
            holder.bind(DebugDialogAllActivity.this.items.get(position));
        }
    }
    /**
     * Toasts the same fixed debug message for any selected item, whatever it is.
     */
    private LiveSearchDialog.ItemSelectedListener itemSelectListener = new LiveSearchDialog.ItemSelectedListener() {
        @Override
        public void onItemSelected(Object item) {
            ToastUtils.showToast("DEBUG 选择了");
        }
    };
}
