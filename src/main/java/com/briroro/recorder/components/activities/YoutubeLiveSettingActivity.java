/*
 * Shows the YouTube live settings list and acts on each row. A LiveSettingsBuilder turns
 * LiveOptionsProvider values into LiveSettingItem rows for the adapter. A row click opens a
 * dialog, picker or another screen, and the result is saved through the provider or LiveSettings
 * and refreshed in place. Each time the screen starts, fetchShareLink fills the channel row, and
 * an auth receiver repeats that work after a LIVE_AUTH broadcast. onStop unregisters the receiver
 * and clears awaitingShareLink so late callbacks do nothing. A cover goes from picker request 255
 * through a size check and a crop dialog to a background save, and the toasts are posted back on
 * the main thread.
 */
package com.briroro.recorder.components.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.BitmapUtils;
import com.briroro.recorder.BuildFlags;
import com.briroro.recorder.ClickGuard;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.FenixRecorderApplication;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.LiveSettingItem;
import com.briroro.recorder.Logger;
import com.briroro.recorder.LiveDialogs;
import com.briroro.recorder.LiveOptionsProvider;
import com.briroro.recorder.LivePauseImageManager;
import com.briroro.recorder.LiveResolutions;
import com.briroro.recorder.LiveSettings;
import com.briroro.recorder.LiveSettingsAdapter;
import com.briroro.recorder.LiveSettingsBuilder;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.MarketLauncher;
import com.briroro.recorder.MediaInfo;
import com.briroro.recorder.ImageItem;
import com.briroro.recorder.MediaPickerBuilder;
import com.briroro.recorder.PackageUtils;
import com.briroro.recorder.PauseImageAnalytics;
import com.briroro.recorder.PlatformManager;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.RecordGuardHelper;
import com.briroro.recorder.ResultCallback;
import com.briroro.recorder.SelectPartPictureDialog;
import com.briroro.recorder.SettingListDialog;
import com.briroro.recorder.SettingListDialogWrapper;
import com.briroro.recorder.ShareAnalytics;
import com.briroro.recorder.ShareDialog;
import com.briroro.recorder.ShareHelper;
import com.briroro.recorder.StoragePaths;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.WideListItem;
import com.briroro.recorder.YouTubeLoginManager;
import com.briroro.recorder.YoutubeErrorMapper;
import com.briroro.recorder.ChannelAuthHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for a YouTube live stream. Row clicks arrive through onItemClick, and rows are
 * updated in place via settingsBuilder.getItem(id).
 */
public class YoutubeLiveSettingActivity extends QuitBroadcastActivity
        implements LiveSettingsBuilder.SettingClickListener {
    /**
     * Handles a pick in the latency list. The listener is declared without a type argument, so the
     * row arrives as Object and is cast to ListItem. A latency the provider does not allow is not
     * saved; the user only sees the conflict toast.
     */
    private final SettingListDialog.OnItemClickListener delayClickListener = new SettingListDialog.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position, Object d) {
            onDelayItemSelected(v, position, (SettingListDialogWrapper.ListItem) d);
        }

        public void onDelayItemSelected(View view, int position, SettingListDialogWrapper.ListItem data) {
            if (optionsProvider.isLatencyAllowed(position)) {
                optionsProvider.saveLatency(position);
                updateItemText(data.title, R.id.live_setting_item_delay_time);

                // The saved key picks the analytics label: normal, low and ultraLow send
                // delay_normal, delay_low and delay_extra_low. Any other key is saved and shown
                // but sends no choice event.
                String key = optionsProvider.latencyKeyAt(position);
                if ("normal".equals(key)) {
                    Analytics2.trackDelayChoice("delay_normal");

                } else if ("low".equals(key)) {
                    Analytics2.trackDelayChoice("delay_low");

                } else if ("ultraLow".equals(key)) {
                    Analytics2.trackDelayChoice("delay_extra_low");
                }

            } else {
                ToastUtils.showToast(R.string.fenix_resolution_latency_conflict);
            }
        }
    };
    /**
     * Resolution picks follow the same check, save and refresh steps as latency, through
     * onResolutionSelected.
     */
    private final SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem> resolutionClickListener =
            this::onResolutionSelected;
    /**
     * Registered only between onStart and onStop, so LIVE_AUTH broadcasts sent while the screen is
     * stopped are not handled here. Only the live_stream_create source is acted on. Success runs
     * fetchShareLink again. Failure clears the share highlight and shows the permission toast,
     * which fills both of its placeholders with the app name.
     */
    private final BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "LIVE_AUTH")) {
                String from = intent.getStringExtra("from");
                Logger.log("Ytblsa", "action_live_auth:" + from);
                if (TextUtils.equals(from, "live_stream_create")) {
                    boolean authResult = intent.getBooleanExtra("auth_result", false);
                    Logger.log("Ytblsa", "LiveStreamManager, action_live_auth:" + authResult);
                    if (authResult) {
                        fetchShareLink();

                    } else {
                        updateShareItem(false, R.id.live_setting_item_share_video);

                        String appName = getString(com.tencent.bugly.crashreport.R.string.app_name);
                        ToastUtils.showToast(getString(R.string.fenix_obtail_permission_prompt, appName, appName));
                    }
                }
            }
        }
    };
    /**
     * The adapter is given this same list instance. The update helpers find a row's position with
     * indexOf, so every row returned by settingsBuilder.getItem must be a member of this list.
     */
    private List<LiveSettingItem> items;
    private LiveSettingsAdapter adapter;
    private RecyclerView recyclerView;
    private LiveOptionsProvider optionsProvider;
    private LiveSettingsBuilder settingsBuilder;
    /**
     * Set when a channel load starts and cleared only in onStop. Each ChannelCallback method
     * returns early once it is false, so a load that ends after the screen stopped neither updates
     * rows nor shows toasts.
     */
    private boolean awaitingShareLink = false;
    /**
     * Filled lazily by getShareText and kept once it is non-empty.
     */
    private String shareText;
    /**
     * True from shareLive until the share listener reports onShared or onCancelled. Share clicks
     * are ignored while it is set.
     */
    boolean sharing;

    /**
     * Opens the screen from any Context with a plain explicit intent and no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, YoutubeLiveSettingActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The provider must exist before initRecyclerView, which passes it to LiveSettingsBuilder.
        // setContentView must run before the findViewById calls in both init methods.
        optionsProvider = new LiveOptionsProvider(this);
        setContentView(R.layout.fenix_live_ytb_settings_layout);
        initTitleBar();
        initRecyclerView();
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycleview);
        settingsBuilder = new LiveSettingsBuilder(optionsProvider);
        // build gets this activity as both context and click listener, so every row click comes
        // back to onItemClick with that row's id.
        items = settingsBuilder.build(this, this);

        Logger.log("Ytblsa", "data size:" + items.size());

        adapter = new LiveSettingsAdapter(this, items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.fenix_title)).setText(R.string.fenix_common_setting);
        // The back arrow only finishes this screen; no settings are saved at that point.
        findViewById(R.id.fenix_back).setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    public void onItemClick(int itemId) {
        Logger.log("Ytblsa", "on item click, id:" + itemId);
        switch (itemId) {
            case R.id.live_setting_item_choose_channel_info:
                chooseChannel();
                break;

            case R.id.live_setting_item_delay_time:
                Analytics2.trackDelayOpen();
                // The dialog gets the provider's latency labels, the hint subheads and the label
                // now selected. A pick goes to delayClickListener.
                new SettingListDialogWrapper.SettingListDialogBuilder()
                        .setOnItemClickListener(delayClickListener)
                        .setItems(optionsProvider.getLatencyLabels())
                        .setSubheads(optionsProvider.getLatencyHints())
                        .setSelectedItem(optionsProvider.getSelectedLatencyLabel())
                        .setTitle(getString(R.string.fenix_live_latency))
                        .build(this)
                        .show();
                break;

            // Shows the provider's resolutions with the saved one marked; a pick goes to
            // resolutionClickListener.
            case R.id.live_setting_item_video_resolution:
                LiveResolutions.showResolutionPicker(this, optionsProvider.getResolutions(),
                        optionsProvider.getSavedResolution(), resolutionClickListener);
                break;

            case R.id.live_setting_item_receive_gift:
                launchGiftApp();
                break;

            // Two guards drop repeated taps: ClickGuard for taps close together, and sharing for a
            // share dialog still open. With no share text, for example when no category is saved
            // yet, the share row is highlighted instead of opening the share dialog.
            case R.id.live_setting_item_share_video:
                if (ClickGuard.isRapidClick()) {
                    return;
                }
                if (sharing) {
                    return;
                }

                String shareLink = getShareText();
                if (!TextUtils.isEmpty(shareLink)) {
                    shareLive(shareLink);

                } else {
                    Logger.log("Share Live", "Share Live Link is null.");
                    updateShareItem(true, R.id.live_setting_item_share_video);
                }
                break;

            // A null cover path does nothing. An existing cover file opens the preview, which
            // offers a change; otherwise the picker opens directly. The boolean sent to analytics
            // records which of the two happened.
            case R.id.live_setting_set_cover:
                String coverPath = StoragePaths.coverStorage.getCoverPath();
                if (coverPath != null) {
                    if (new File(coverPath).exists()) {
                        Analytics2.trackCoverSet(true);
                        showCoverPreviewDialog(coverPath);

                    } else {
                        Analytics2.trackCoverSet(false);
                        showCoverPicker();
                    }
                }
                break;

            case R.id.live_setting_set_pause:
                // Passes the same "youtube" tag that getAffinity returns.
                LivePauseImageManager.showPauseImageDialog("youtube", this);
                break;

            case R.id.live_setting_item_logout:
                showLogoutDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Turns the record guard off and switches the gift row off before leaving. It then launches
     * the fixed package if it is installed, or opens its market page. A market launch failure is
     * caught and only printed when BuildFlags.DISABLED is true.
     */
    private void launchGiftApp() {
        RecordGuardHelper.setGuardEnabled(false);
        updateItemSwitch(false, R.id.live_setting_item_receive_gift);
        PauseImageAnalytics.reportWithdrawClick();

        if (PackageUtils.isPackageInstalled(this, "tv.live.gaming.rush")) {
            PackageUtils.launchPackage(this, "tv.live.gaming.rush");

        } else {
            try {
                MarketLauncher.open(this, "tv.live.gaming.rush", "YouTubeLiveSetting");

            } catch (MarketLauncher.LaunchException e) {
                if (BuildFlags.DISABLED) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a single-image picker without preview, GIFs or camera. checkCoverSize is called for
     * each selection, and the result returns to onActivityResult under request code 255.
     */
    private void showCoverPicker() {
        MediaPickerBuilder.builder()
                .setPreviewEnabled(false)
                .setDataType(2)
                .setShowGif(false)
                .setShowCamera(false)
                .setMaxCount(1)
                .setSelectionListener(YoutubeLiveSettingActivity::checkCoverSize)
                .startForResult(this, 255);

        Analytics2.trackCoverPick();
    }

    /**
     * Returns true after the size toast when the image is over the limit, and false otherwise,
     * including when mediaInfo is null. The test is strictly greater: a 3,000,000-byte image gives
     * true, while exactly 2,097,152 bytes (2 × 1024 × 1024) gives false.
     */
    private static boolean checkCoverSize(int requestCode, MediaInfo mediaInfo) {
        Analytics2.trackCoverPicked();

        if (mediaInfo != null) {
            long size = mediaInfo.getSize();
            Logger.log("Ytblsa", "image size:" + size);

            // covers larger than 2 MB are rejected
            if (size > 2097152L) {
                ToastUtils.showToast(R.string.fenix_live_cover_size_limit);
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses the emoji dialog layout, hiding its title and showing a delete icon. Only the confirm
     * button acts: it runs performLogout and then dismisses. Cancel has no listener and just
     * closes the dialog.
     */
    private void showLogoutDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(null);
        dialog.setCanceledOnTouchOutside(true);
        View customView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) customView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_delete_dialog_icon);
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) customView.findViewById(R.id.emoji_message)).setText(R.string.fenix_log_out_prompt);
        dialog.setCustomView(customView);
        dialog.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performLogout();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.fenix_common_cancel, null);
        dialog.show();
    }

    /**
     * Logs out of the account and releases the platform; this screen stays open afterwards.
     */
    private void performLogout() {
        YouTubeLoginManager.getInstance(this).logout();
        PlatformManager.releasePlatform(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void fetchShareLink() {
        // A stored value is shown directly as the channel row title. Only when it is null is the
        // channel loaded, and a successful load goes straight on to sharing once share text exists. This runs on every
        // onStart and again after a successful LIVE_AUTH broadcast.
        String chennelTitle = LiveSettings.getInstance(this).getLiveChatToken();
        if (chennelTitle == null) {
            awaitingShareLink = true;
            ChannelAuthHelper.loadChannel(new ChannelAuthHelper.ChannelCallback() {
                @Override
                public void onSuccess(ChannelAuthHelper.ChannelInfo channelInfo) {
                    if (!awaitingShareLink) {
                        return;
                    }
                    // Shows the loaded channel title, clears the share highlight and shares at
                    // once if share text can be built. When no category is saved, nothing is
                    // shared.
                    updateItemText(channelInfo.getTitle(), R.id.live_setting_item_choose_channel_info);
                    updateShareItem(false, R.id.live_setting_item_share_video);
                    String loadedShareText = getShareText();
                    if (!TextUtils.isEmpty(loadedShareText)) {
                        shareLive(loadedShareText);
                    }
                }

                @Override
                public void onEmpty() {
                    if (!awaitingShareLink) {
                        return;
                    }
                    // An empty result gives only the generic failure toast; no rows change.
                    ToastUtils.showLongToast(R.string.fenix_failed_to_get_share_link);
                }

                @Override
                public void onError(Exception e) {
                    if (!awaitingShareLink) {
                        return;
                    }
                    // handleError may open authorization or a prompt for some codes; the generic
                    // failure toast follows in every case.
                    handleError(e);
                    ToastUtils.showLongToast(R.string.fenix_failed_to_get_share_link);
                }
            });

        } else {
            updateItemText(chennelTitle, R.id.live_setting_item_choose_channel_info);
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, not only on create, so the channel row is refreshed and the
        // receiver is registered each time the screen comes back.
        super.onStart();
        fetchShareLink();
        registerAuthReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the share highlight, unregisters the auth receiver and clears awaitingShareLink,
        // so the callbacks of a load still running are ignored.
        updateShareItem(false, R.id.live_setting_item_share_video);
        unregisterAuthReceiver();
        awaitingShareLink = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 255 is the cover picker: the first selected image goes to the crop dialog.
        // Request 254 sends the first selected image to the pause-image cropper instead. A result
        // that is not OK, null data or an empty selection does nothing.
        if (requestCode == 255) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<ImageItem> medias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (medias != null && medias.size() > 0) {
                    ImageItem media = medias.get(0);
                    String path = media.getPath();
                    Logger.log("Ytblsa", "selected cover path:" + path);
                    showCropDialog(path);
                }
            }

        } else if (requestCode == 254 && resultCode == RESULT_OK && data != null) {
            ArrayList<ImageItem> medias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (medias != null && medias.size() > 0) {
                ImageItem media = medias.get(0);
                String path = media.getPath();
                Logger.log("Ytblsa", "selected cover path:" + path);
                LivePauseImageManager.showPauseImageCropper(this, path);
            }
        }
    }

    /**
     * The dialog's select listener passes the cropped bitmap and the original path to saveCover.
     * The path is kept only so its MIME type can be read later.
     */
    private void showCropDialog(final String path) {
        SelectPartPictureDialog dialog = new SelectPartPictureDialog(this);
        dialog.setTitle(R.string.fenix_common_preview);
        dialog.setMessage(getString(R.string.fenix_change_live_cover_operation_tips));
        dialog.loadSourcePath(path);
        dialog.setSelectListener(bitmap -> saveCover(path, bitmap));
        dialog.show();

        Analytics2.trackCropShow();
    }

    private void saveCover(String sourcePath, Bitmap bitmap) {
        Analytics2.trackCropResult();

        if (bitmap != null) {
            // Encoding and writing run off the main thread. Every outcome reports back through
            // runOnMainThread.
            ThreadUtils.runInBackground(() -> writeCoverFile(sourcePath, bitmap));

        } else {
            showCoverError("Selected bitmap is null.");
        }
    }

    /**
     * Writes the cropped bitmap to the fixed cover path, not next to the source image. Each
     * failure (no cover path, unknown MIME type, or a save that returns null) sends its own reason
     * to analytics and shows the same toast.
     */
    private void writeCoverFile(String path, Bitmap bitmap) {
        String coverPath = StoragePaths.coverStorage.getCoverPath();
        if (coverPath == null) {
            showCoverError("Path of cover is null.");
            return;
        }

        File destFile = new File(coverPath);
        String mimeType = BitmapUtils.getMimeType(path);
        Logger.log("Ytblsa", "selected cover mime type:" + mimeType);

        String finalPath;
        if (mimeType == null) {
            showCoverError("MimeType of cover is unknown.");
            return;

        } else {
            // Only image/png, in any letter case, is saved as PNG; every other known type is saved
            // as JPEG at quality 100. Example: image/PNG gives PNG, image/webp gives JPEG.
            Bitmap.CompressFormat format = "image/png".equalsIgnoreCase(mimeType)
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            finalPath = BitmapUtils.saveBitmap(destFile, bitmap, format, 100);
        }

        Logger.log("Ytblsa", "saved cover path:" + finalPath);
        if (finalPath == null) {
            showCoverError("Failed to save cover bitmap.");
            return;
        }

        ThreadUtils.runOnMainThread(this::showCoverSetSuccess);

        LiveSettings.getInstance(this).setLiveStreamChatEnabled(!TextUtils.isEmpty(finalPath));
    }

    private void showCoverSetSuccess() {
        Analytics2.trackCoverSuccess();
        ToastUtils.showToast(getString(R.string.fenix_success_to_set_cover,
                getString(com.tencent.bugly.crashreport.R.string.app_name)));
    }

    /**
     * Posts the failure to the main thread so that the background save can call it.
     */
    private void showCoverError(String reason) {
        ThreadUtils.runOnMainThread(() -> showCoverChangeFailed(reason));
    }

    private static void showCoverChangeFailed(String reason) {
        Analytics2.trackCoverFailed(reason);
        ToastUtils.showToast(R.string.fenix_failde_to_change_live_cover);
    }

    private void showCoverPreviewDialog(String path) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.fenix_live_cover_preview_dialog_layout, null);
        ImageView imageView = dialogView.findViewById(R.id.fenix_preview_image);
        // Memory and disk caches are skipped so the file is decoded each time the preview opens.
        // Every new cover is written to the same path, so a cached copy could otherwise show the
        // previous cover.
        GlideHelper.requestManager(this).load(path)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.fenix_picture_placeholde)
                .error(R.drawable.fenix_picture_placeholde)
                .into(imageView);

        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(R.string.fenix_common_preview);
        dialog.setCustomView(dialogView);
        dialog.setCancelable(false);
        dialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setPositiveButton(R.string.fenix_common_change, (dialogInterface, i) ->
                onPreviewChange(dialog, dialogInterface, i));
        dialog.setNegativeButton(R.string.fenix_common_cancel, (dialogInterface, i) ->
                onPreviewCancel(dialog, dialogInterface, i));
        dialog.show();

        Analytics2.trackPreviewShow();
    }

    /**
     * Dismisses the preview and opens the picker again, which leads to the same crop and save
     * steps as a first cover.
     */
    private void onPreviewChange(CustomDialog dialog, DialogInterface dialogInterface, int i) {
        Analytics2.trackPreviewChange();
        showCoverPicker();
        dialog.dismiss();
    }

    private static void onPreviewCancel(CustomDialog dialog, DialogInterface dialogInterface, int i) {
        dialog.dismiss();
    }

    /**
     * Builds the text from the app name and the saved category the first time a category exists,
     * then caches it. With no category it returns the current, still empty value and tries again
     * on the next call.
     */
    private String getShareText() {
        if (TextUtils.isEmpty(shareText)) {
            String appName = getString(com.tencent.bugly.crashreport.R.string.app_name);
            String category = optionsProvider.getSavedCategory();
            if (!TextUtils.isEmpty(category)) {
                shareText = getString(R.string.fenix_share_live_stream_detail,
                        appName,
                        category);
            }
        }

        return shareText;
    }

    /**
     * sharing is set before the share dialog opens, so the share row ignores taps until onShared
     * or onCancelled clears it.
     */
    private void shareLive(String shareText) {
        sharing = true;
        ShareHelper.share(this, shareText, new ShareDialog.ShareListener() {
            @Override
            public void onShared(String path, String item, String packageName) {
                sharing = false;

                ShareAnalytics.logShareIconClick(5,
                        path, item, "youtube_setting");
            }

            @Override
            public void onCancelled() {
                sharing = false;
            }

            // For one specific package name, the shared path is replaced by the stored live stream
            // URL, read through the application context. Every other package gets the path
            // unchanged.
            @Override
            public String resolvePath(String path, String packageName) {
                return "com.facebook.orca".equals(packageName) ?
                        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveStreamUrl()
                        : path;
            }
        });
    }

    /**
     * Changes the builder's item for itemId, then uses its index in items to tell the adapter
     * which single row to rebind.
     */
    private void updateItemText(String text, int itemId) {
        LiveSettingItem item = settingsBuilder.getItem(itemId);
        item.setTitle(text);
        int i = items.indexOf(item);
        adapter.notifyItemChanged(i);
    }

    /**
     * Same lookup as updateItemText, but sets the row's selected state.
     */
    private void updateItemSwitch(boolean on, int itemId) {
        LiveSettingItem item = settingsBuilder.getItem(itemId);
        item.setSelected(on);
        int i = items.indexOf(item);
        adapter.notifyItemChanged(i);
    }

    /**
     * A resolution that is not allowed is neither saved nor shown on the row; the user sees the
     * same conflict toast as in the latency dialog.
     */
    private void onResolutionSelected(View view, int which, SettingListDialogWrapper.ListItem listItem) {
        if (optionsProvider.isResolutionAllowed(which)) {
            optionsProvider.selectResolution(which);
            updateItemText(listItem.title, R.id.live_setting_item_video_resolution);

        } else {
            ToastUtils.showToast(R.string.fenix_resolution_latency_conflict);
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * Listens only for LIVE_AUTH on the local broadcaster. Each call must be balanced by
     * unregisterAuthReceiver in onStop.
     */
    private void registerAuthReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LIVE_AUTH");
        LocalBroadcaster.getInstance(this).registerReceiver(authReceiver, intentFilter);
    }

    private void unregisterAuthReceiver() {
        LocalBroadcaster.getInstance(this).unregisterReceiver(authReceiver);
    }

    /**
     * Maps the exception to a code and acts on it. 2006 opens the authorization screen with the
     * mapper's intent. 2002 and 2007 clear the share highlight and then show a prompt or a toast.
     * 2001 and 2003 share one toast. Any other code does nothing here.
     */
    private void handleError(Exception e) {
        YoutubeErrorMapper.ErrorResult result = YoutubeErrorMapper.toErrorResult(e);
        switch (result.getCode()) {
            case 2006:
                YoutubeAuthorizationActivity.launch(this, result.getIntent(), "live_stream_setting");
                break;

            case 2002:
                updateShareItem(false, R.id.live_setting_item_share_video);
                LiveDialogs.showVerifiedAccountPrompt(this);
                break;

            case 2001:
            case 2003:
                ToastUtils.showToast(R.string.fenix_live_enabled__by_youtube_reason);
                break;

            case 2007:
                updateShareItem(false, R.id.live_setting_item_share_video);
                ToastUtils.showToast(R.string.fenix_account_happen_problem_prompt);
                break;

            default:
                break;
        }
    }

    /**
     * Runs the web login. On success it opens the create-live screen with true and finishes this
     * screen; on failure it only logs the code.
     */
    private void chooseChannel() {
        YouTubeLoginManager.getInstance(this).loginWeb(new ResultCallback() {
            @Override
            public void onSuccess() {
                Logger.log("Ytblsa", "choose channel success");
                YoutubeCreateLiveActivity.start(YoutubeLiveSettingActivity.this, true);
                finish();
            }

            @Override
            public void onError(int code, String message) {
                Logger.log("Ytblsa", "choose channel failed." + code);
            }
        });
    }

    /**
     * The share row must be built as a WideListItem, because the item is cast before its highlight
     * is set.
     */
    private void updateShareItem(boolean highlighted, int id) {
        WideListItem item = (WideListItem) settingsBuilder.getItem(id);
        item.setHighlighted(highlighted);
        int i = items.indexOf(item);
        adapter.notifyItemChanged(i);
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }
}
