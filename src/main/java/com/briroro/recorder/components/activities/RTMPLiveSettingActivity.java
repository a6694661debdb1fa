/*
 * Settings screen for RTMP live. A LiveSettingsProvider backed by an RtmpServerController builds
 * the setting rows shown in a RecyclerView. Row clicks open a resolution picker, the server
 * manager or the pause image dialog. The server list from ServerManagerViewModel saves the default
 * server into the controller and shows its name on the server row, and a picked image is passed on
 * to the pause image cropper.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.LiveResolutions;
import com.briroro.recorder.LivePauseImageManager;
import com.briroro.recorder.LiveSettingsAdapter;
import com.briroro.recorder.LiveSettingsProvider;
import com.briroro.recorder.LiveSettingItem;
import com.briroro.recorder.Logger;
import com.briroro.recorder.ImageItem;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.RtmpEventTracker;
import com.briroro.recorder.RtmpServer;
import com.briroro.recorder.RtmpServerController;
import com.briroro.recorder.SettingListDialog;
import com.briroro.recorder.SettingListDialogWrapper;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.module.live.platforms.rtmp.viewmodel.ServerManagerViewModel;

import java.util.ArrayList;
import java.util.List;

public class RTMPLiveSettingActivity extends QuitBroadcastActivity implements LiveSettingsProvider.ItemClickListener {
    /**
     * Shared by the provider and this activity; it must exist before initSettingsList, which
     * builds the provider from it.
     */
    private RtmpServerController settingsStore;
    private LiveSettingsProvider settingsProvider;
    private List<LiveSettingItem> settingItems;
    private LiveSettingsAdapter settingsAdapter;

    private RtmpServer currentServer;
    private ServerManagerViewModel serverManagerViewModel;

    /**
     * Kept as a field so the same callback goes to every resolution picker shown.
     */
    private SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem> resolutionCallback =
            this::onResolutionSelected;

    public static void launch(Context context) {
        Intent intent = new Intent(context, RTMPLiveSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsStore = new RtmpServerController();

        setContentView(R.layout.fenix_live_settings_activity_layout);
        initTitleBar();
        initSettingsList();

        RtmpEventTracker.trackSettingShow();
    }

    private void initSettingsList() {
        settingsProvider = new LiveSettingsProvider(settingsStore);
        // The adapter gets this same list, so updateItemValue can find a row's adapter position
        // with indexOf.
        settingItems = settingsProvider.buildItems(this, this);
        Logger.i("rtmplsactivity", "data size:" + settingItems.size());
        settingsAdapter = new LiveSettingsAdapter(this, settingItems);
        RecyclerView recyclerView = findViewById(R.id.recycleview);
        recyclerView.setAdapter(settingsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        serverManagerViewModel = ViewModelProviders.of(this).get(ServerManagerViewModel.class);
        serverManagerViewModel.getServerList().observe(this, list -> onServerListLoaded(list));
    }

    private void onServerListLoaded(List<RtmpServer> loadedServers) {
        // The default server is saved into the store and its name becomes the server manager row
        // title.
        currentServer = serverManagerViewModel.findDefaultServer(loadedServers);
        settingsStore.saveServer(currentServer);
        updateItemValue(currentServer.getName(), R.id.live_setting_item_rtmp_server_manager);
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.fenix_title)).setText(R.string.fenix_common_setting);
        findViewById(R.id.fenix_back).setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    public void onItemClick(int itemId) {
        switch (itemId) {
            case R.id.live_setting_item_video_resolution:
                // The picker lists settingsStore.getNames with the current name marked; a choice
                // reaches onResolutionSelected.
                LiveResolutions.showResolutionPicker(this, settingsStore.getNames(),
                        settingsStore.getCurrentServerName(), resolutionCallback);
                break;
            case R.id.live_setting_item_rtmp_server_manager:
                ServerManagerActivity.start(this);
                break;
            case R.id.live_setting_set_pause:
                LivePauseImageManager.showPauseImageDialog("rtmp", this);
                break;
        }
    }

    private void onResolutionSelected(View dialog, int position, SettingListDialogWrapper.ListItem item) {
        updateItemValue(item.title, R.id.live_setting_item_video_resolution);
        // position is the index of the chosen entry in the list from getNames.
        settingsStore.selectServer(position);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * Looks up the row by item id, sets its title and rebinds only that row through its position
     * in settingItems.
     */
    private void updateItemValue(String value, int resId) {
        LiveSettingItem item = settingsProvider.getItem(resId);
        item.setTitle(value);

        int position = settingItems.indexOf(item);
        settingsAdapter.notifyItemChanged(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 254 with data is handled; the "SELECTED_MEDIAS" list
        // must be non-empty.
        if (requestCode == 254 && resultCode == RESULT_OK && data != null) {
            ArrayList<ImageItem> items = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (items != null && items.size() > 0) {
                // Only the first selected image is cropped.
                String cropPath = items.get(0).getPath();
                Logger.i("rtmplsactivity", "selected pause path:" + cropPath);
                LivePauseImageManager.showPauseImageCropper(this, cropPath);
            }
        }
    }

    @Override
    public String getAffinity() {
        return "rtmp";
    }

}
