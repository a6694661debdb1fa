/*
 * Lets the user pick one music track from two pager tabs, a local list and an online list, and
 * returns it to the caller as a one-element parcelable list under SELECTED_MEDIAS with RESULT_OK.
 * The fragments call back through onPlayMusic and onAddMusic with an index pair that
 * resolvePosition turns into the (position, subPosition) coordinates used to redraw one row.
 * Previews go through the shared MusicPlayer instance, whose listener updates the play state of
 * playingMusic and redraws its row. Online tracks are checked for support, downloaded to a storage
 * path and then returned, while the downloading flag blocks further taps until a download outcome
 * clears it. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * sets the header title.
 */
package com.briroro.recorder.components.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.DownloadCallback;
import com.briroro.recorder.DownloadRequest;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.FileUtils;
import com.briroro.recorder.Logger;
import com.briroro.recorder.MediaPathUtil;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.MusicSelectListener;
import com.briroro.recorder.MusicItem;
import com.briroro.recorder.LocalMusicFragment;
import com.briroro.recorder.OnlineMusicFragment;
import com.briroro.recorder.MusicStorage;
import com.briroro.recorder.MusicPlayer;
import com.briroro.recorder.AddMusicReport;
import com.briroro.recorder.base.ui.FenixTabLayout;
import com.briroro.recorder.MediaTypes;
import com.briroro.recorder.VideoCodecHelper;
import com.briroro.recorder.BaseTrackedFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class MusicPickerActivity extends BaseTrackedActivity implements MusicSelectListener{
    private static final String TAG = "MusicPickerActivity";
    private TextView titleView;
    private MusicPlayer player;
    /**
     * The item being previewed, or null when nothing plays. Every player callback ignores events
     * while it is null, and the stop, pause and error callbacks clear it, so a later tap starts
     * playback afresh.
     */
    private MusicItem playingMusic;
    private ViewPager viewPager;
    private LocalMusicFragment localFragment;
    private OnlineMusicFragment onlineFragment;
    /**
     * Row coordinates of playingMusic, stored by playMusic and read by the player callbacks to
     * redraw that row. They are not reset when playback ends.
     */
    private int position, subPosition;
    /**
     * True from the moment an online download starts until onSuccess, onFail, onCancel or an
     * unsupported check result. While it is set, onAddMusic and onPlayMusic only show a toast and
     * return.
     */
    private boolean downloading = false;
    /**
     * Keyed by tab index, 0 for local and 1 for online. Each entry holds the row coordinates to
     * redraw when that tab is selected again, and it is removed once used.
     */
    private SparseArray<Integer[]> savedPositions = new SparseArray<>();
    private MusicPlayer.PlayerListener playerListener = new MusicPlayer.PlayerListener() {
        @Override
        public void onPrepared() {
            if (playingMusic != null) {
                Logger.debug(TAG, "prepared to play : " + playingMusic.getPath());
                playingMusic.setPlayState(MusicItem.PlayState.PREPARED);
                refreshItem(position, subPosition);
            }
        }

        @Override
        public void onPlaying() {
            if (playingMusic != null) {
                playingMusic.setPlayState(MusicItem.PlayState.PLAYING);
                refreshItem(position, subPosition);
            }
        }

        @Override
        public void onPaused() {
            if (playingMusic != null) {
                playingMusic.setPlayState(MusicItem.PlayState.STOPPED);
                refreshItem(position, subPosition);
                playingMusic = null;
            }
        }

        @Override
        public void onStopped() {
            if (playingMusic != null) {
                playingMusic.setPlayState(MusicItem.PlayState.STOPPED);
                refreshItem(position, subPosition);
                playingMusic = null;
            }
        }

        @Override
        public void onError(String path, int errorCode) {
            if (playingMusic != null) {
                playingMusic.setPlayState(MusicItem.PlayState.ERROR);
                refreshItem(position, subPosition);
                // Codes 2, 7 and 8 skip the unsupported-format toast, and of these only 8 shows a
                // download-failure toast. Any other code shows the unsupported toast, and code 10
                // also sends a format report built from the item path and the path argument.
                if (errorCode == 2
                        || errorCode == 7
                        || errorCode == 8) {
                    if (errorCode == 8) {
                        ToastUtils.showToast(R.string.fenix_fail_download_music);
                    }

                } else {
                    ToastUtils.showToast(R.string.fenix_nonsupport_music);

                    if (errorCode == 10) {
                        reportPlayError(playingMusic.getPath(), path);
                    }

                }
                // Cleared last because the report above still reads playingMusic's path.
                playingMusic = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A shared player instance, released in onDestroy.
        player = MusicPlayer.getInstance();

        setContentView(R.layout.fenix_video_edit_music_picker_layout);
        // Both helpers look up views by id, so they must run after setContentView. onShow wires
        // the back button and the title view, and onHide builds the pager and tabs.
        onShow();
        onHide();
        // Registered after onShow has assigned titleView, which the receiver writes to.
        registerTitleReceiver();
    }

    private void onBackClick(View view) {
        finish();
    }
    private void onShow() {
        findViewById(R.id.fenix_back).setOnClickListener(this::onBackClick);
        titleView = findViewById(R.id.fenix_title);
    }

    private void onHide() {
        viewPager = findViewById(R.id.fenix_view_pager);
        FenixTabLayout tabLayout = findViewById(R.id.fenix_music_tab_bar);
        // The local page gets no arguments, while the online page receives this activity's intent
        // extras.
        localFragment = LocalMusicFragment.newInstance(null);
        localFragment.setMusicSelectListener(this);
        onlineFragment = (OnlineMusicFragment) OnlineMusicFragment.instantiate(this, OnlineMusicFragment.class.getName(), getIntent().getExtras());
        onlineFragment.setMusicSelectListener(this);
        List<BaseTrackedFragment> pages = new ArrayList<>();
        pages.add(localFragment);
        pages.add(onlineFragment);
        viewPager.setAdapter(new MusicPagerAdapter(getSupportFragmentManager(), pages));
        // A limit of 2 keeps both pages alive off screen, so both fragments stay attached while
        // the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On entering a tab, the current playing row is stored under the tab being left if
                // that tab has no entry yet. Then the row saved for the entered tab is redrawn and
                // its entry dropped. Example: the playing row is (3, 1) on the local tab and the
                // user swipes to online, so savedPositions[0] becomes {3, 1}. On swiping back,
                // local row (3, 1) is redrawn and entry 0 is removed.
                if (position == 1) {
                    onlineFragment.sendTitle();
                    if (savedPositions.get(0) == null) {
                        savedPositions.put(0, new Integer[]{MusicPickerActivity.this.position, subPosition});
                    }
                    Integer[] savedIndex = savedPositions.get(1);
                    if (savedIndex != null) {
                        onlineFragment.getAdapter().refreshItem(savedIndex[0], savedIndex[1]);
                        savedPositions.remove(1);
                    }
                } else if (position == 0) {
                    localFragment.sendTitle();
                    if (savedPositions.get(1) == null) {
                        savedPositions.put(1, new Integer[]{MusicPickerActivity.this.position, subPosition});
                    }
                    Integer[] savedIndex = savedPositions.get(0);
                    if (savedIndex != null) {
                        LocalMusicFragment.MusicAdapter musicAdapter = localFragment.getAdapter();
                        if (musicAdapter != null) {
                            musicAdapter.refreshItem(savedIndex[0], savedIndex[1]);
                        }
                        savedPositions.remove(0);
                    }
                }
                // Any preview is stopped on each tab change.
                player.stop();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setupWithViewPager(viewPager);
        // Tab texts are set after setupWithViewPager so that the tabs built from the adapter exist
        // to receive them.
        tabLayout.getTabAt(0).setText(R.string.fenix_local_music);
        tabLayout.getTabAt(1).setText(R.string.fenix_online_music);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview stops whenever the activity leaves the foreground, and again in onStop.
        player.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        player.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared player and removes the title receiver registered in onCreate.
        player.release();
        unregisterTitleReceiver();
    }

    @Override
    public String getPageName() {
        return MusicPickerActivity.this.getClass().getName();
    }

    @Override
    public void onAddMusic(boolean isOnlineView, int dirIndex, int position, MusicItem item) {
        if (downloading) {
            ToastUtils.showToast(R.string.fenix_download_online_music_toast);
            return;
        }
        int[] index = resolvePosition(isOnlineView, dirIndex, position, item);
        int firstIndex = index[0];
        int secondIndex = index[1];
        if (isOnlineView) {
            checkNetworkAndDownload(firstIndex, secondIndex, item);
        } else {
            downloadMusic(firstIndex, secondIndex, item);
        }
    }

    /**
     * Turns the page's (dirIndex, position) into (firstIndex, secondIndex). When dirIndex is 0,
     * position is the first index and the adapter supplies the item's index inside its folder.
     * Otherwise position is the second index and the adapter supplies the first through
     * indexOfItem. Example: dirIndex 0 with position 4 gives {4, indexInFolder(item)}, and
     * dirIndex 2 with position 4 gives {indexOfItem(item), 4}.
     */
    private int[] resolvePosition(boolean isOnlineView, int dirIndex, int position, MusicItem item) {

        int firstIndex;
        int secondIndex;
        if (dirIndex == 0) {
            firstIndex = position;
            secondIndex = isOnlineView ? onlineFragment.getAdapter().indexInFolder(item) : localFragment.getAdapter().indexInFolder(item);
        } else {
            secondIndex = position;
            firstIndex = isOnlineView ? onlineFragment.getAdapter().indexOfItem(item) : localFragment.getAdapter().indexOfItem(item);
        }

        int[] index = new int[]{firstIndex, secondIndex};
        Logger.debug(TAG, "dirIndex=" + dirIndex + ", " + firstIndex + ", " + secondIndex);
        return index;
    }

    /**
     * Returns RESULT_OK with a list under SELECTED_MEDIAS that holds the item, or an empty list
     * when the item is null, then closes the activity.
     */
    private void finishWithSelection(MusicItem selectedItem) {
        ArrayList selectMedia = new ArrayList();
        if (selectedItem != null) {
            selectMedia.add(selectedItem);
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("SELECTED_MEDIAS", selectMedia);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Used for local tracks: stops any preview, then asks the player whether the file can be
     * played, and handleAddResult receives the answer.
     */
    private void downloadMusic(int position, int subPosition, MusicItem musicItem) {
        player.stop();
        player.checkSupport(musicItem.getPath(), (isSupported, reason) -> handleAddResult(musicItem, isSupported, reason));
    }

    /**
     * A supported track has its directory remembered in settings and a zero duration filled in by
     * reading the file, then it is returned to the caller. An unsupported one gets a toast and a
     * format report that carries the reason.
     */
    private void handleAddResult(MusicItem musicItem, boolean isSupported, String reason) {
        if (isSupported) {
            AppSettings.getInstance(MusicPickerActivity.this).setMusicDirectory(
                    MusicStorage.getInstance().getDirectory(musicItem.getPath()));
            if (musicItem.getDuration() == 0) {
                musicItem.setDuration(FileUtils.getMediaDuration(musicItem.getPath()));
            }
            finishWithSelection(musicItem);
        } else {
            Logger.debug(TAG, "add music,type is not supported.");
            ToastUtils.showToast(R.string.fenix_nonsupport_music);
            reportPlayError(musicItem.getPath(), reason);
        }
    }

    private void checkNetworkAndDownload(int position, int subPosition, MusicItem musicItem) {
        // An item already downloaded skips the network checks and is returned as if its download
        // had just finished.
        if (musicItem.isDownloaded()) {
            onDownloadSuccess(position, subPosition, musicItem, musicItem.getPath());
            return;
        }
        if (NetworkUtils.isNetworkConnected(this)) {
            // Set only when a download actually starts, so closing the prompt in any way leaves
            // it clear. The download outcomes clear it.
            // 4: mobile network
            if (NetworkUtils.getNetworkType(this) == NetworkUtils.TYPE_MOBILE
                    && !OnlineMusicFragment.allowMobileNetwork) {
                // On mobile data without prior consent, a confirm dialog asks first. Confirming
                // sets the shared allowMobileNetwork flag, so later downloads and previews skip
                // the prompt.
                showConfirmDialog(this, getString(R.string.fenix_mobile_network_download_prompt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnlineMusicFragment.allowMobileNetwork = true;
                        dialog.dismiss();
                        downloading = true;
                        startDownload(position, subPosition, musicItem);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloading = false;
                        dialog.dismiss();
                        ToastUtils.showToast(R.string.fenix_download_music_cancel);
                    }
                });
            } else {
                downloading = true;
                startDownload(position, subPosition, musicItem);
            }
        } else {
            // With no connection nothing starts, and downloading stays false, since onAddMusic
            // only gets here when it is false.
            ToastUtils.showToast(R.string.fenix_fail_download_music);
        }
    }


    /**
     * Marks the row PREPARED and redraws it before the support check, so the row changes at once.
     * The check's answer goes to onSupportChecked.
     */
    private void startDownload(int position, int subPosition, MusicItem musicItem) {
        musicItem.setDownloadState(MusicItem.DownloadState.PREPARED);
        onlineFragment.getAdapter().refreshItem(position, subPosition);

        player.stop();
        player.checkSupport(musicItem.getPath(), (isSupported, reason) -> onSupportChecked(musicItem, position, subPosition, isSupported, reason));
    }

    /**
     * An unsupported track is reset to COMPLETED without downloading, and downloading is cleared
     * here because no request will report back.
     */
    private void onSupportChecked(MusicItem musicItem, int position, int subPosition, boolean isSupported, String reason) {
        Logger.debug(TAG, musicItem.getPath() + " isSupport:" + isSupported);
        if (isSupported) {
            DownloadRequest downloadRequest = createDownloadTask(position, subPosition, musicItem);
            downloadRequest.start();
        } else {
            ToastUtils.showToast(R.string.fenix_nonsupport_music);
            musicItem.setDownloadState(MusicItem.DownloadState.COMPLETED);
            onlineFragment.getAdapter().refreshItem(position, subPosition);
            downloading = false;
        }
    }

    /**
     * Builds, but does not start, a request from the item's current path to a save path derived
     * from its name; the caller starts it. Each callback captures position, subPosition and the
     * item, so it redraws the row it was created for even if the user previews another track.
     */
    private DownloadRequest createDownloadTask(int position, int subPosition, MusicItem musicItem) {
        String savedFilePath = MusicStorage.getInstance().getSavePath(musicItem.getName());
        Logger.debug(TAG, "saved file path:" + savedFilePath);
        return new DownloadRequest(musicItem.getPath(), savedFilePath, new DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
                Logger.debug(TAG, "download update progress:" + progress + ", pos=" + subPosition
                        + ", " + position);
                // Each progress event marks the row DOWNLOADING and stores the value before
                // redrawing.
                musicItem.setDownloadState(MusicItem.DownloadState.DOWNLOADING);
                musicItem.setProgress(progress);
                onlineFragment.getAdapter().refreshItem((position), (subPosition));
            }

            @Override
            public void onSuccess(String dstPath) {
                onDownloadSuccess(position, subPosition, musicItem, dstPath);
                // Cleared after onDownloadSuccess has already set the result and called finish.
                downloading = false;
            }

            @Override
            public void onFail(String errorMsg) {
                Logger.debug(TAG, "download failed.");
                // Progress goes back to 0 and the state to COMPLETED, the same reset used on
                // cancel and on an unsupported check.
                musicItem.setProgress(0);
                musicItem.setDownloadState(MusicItem.DownloadState.COMPLETED);
                onlineFragment.getAdapter().refreshItem((position), subPosition);
                downloading = false;
                ToastUtils.showToast(R.string.fenix_fail_download_music);
            }

            @Override
            public void onCancel() {
                Logger.debug(TAG, "download cancel");
                musicItem.setProgress(0);
                musicItem.setDownloadState(MusicItem.DownloadState.COMPLETED);
                onlineFragment.getAdapter().refreshItem((position), subPosition);
                downloading = false;
            }
        });
    }


    /**
     * Points the item at the local file, marks it downloaded, reads its duration from that file
     * and records the file's directory, then returns the item. The media scan is queued after
     * finish has been called and runs on a background thread, so it does not hold up the result.
     */
    private void onDownloadSuccess(int position, int subPosition, MusicItem musicItem, String localPath) {
        Logger.debug(TAG, "downlaod success, position = " + subPosition + "," + localPath);
        musicItem.setDownloadState(MusicItem.DownloadState.COMPLETED);
        musicItem.setPath(localPath);
        musicItem.setDownloaded(true);
        musicItem.setDuration(FileUtils.getMediaDuration(localPath));
        onlineFragment.getAdapter().refreshItem(((position)), ((subPosition)));
        AppSettings.getInstance(MusicPickerActivity.this).setMusicDirectory(
                MusicStorage.getInstance().getDirectory(localPath));

        finishWithSelection(musicItem);

        scanMediaFile(localPath);
    }

    /**
     * Runs the media scan off the main thread through ThreadUtils.
     */
    private void scanMediaFile(String fileName) {
        ThreadUtils.runInBackground(() -> scanFile(fileName));
    }

    private static void scanFile(String path) {
        MediaPathUtil.scanFile(path);
    }

    @Override
    public void onPlayMusic(boolean isOnlineView, int dirIndex, int position, MusicItem item) {
        if (downloading) {
            ToastUtils.showToast(R.string.fenix_download_online_music_toast);
            return;
        }

        int[] index = resolvePosition(isOnlineView, dirIndex, position, item);
        int firstIndex = index[0];
        int secondIndex = index[1];
        if (isOnlineView) {
            checkNetworkAndPlay(firstIndex, secondIndex, item);
        } else {
            preparePlay(firstIndex, secondIndex, item);
        }
    }

    /**
     * Picks the adapter from the current pager page, not from the page the item came from. The
     * saved positions in onPageSelected redraw the other page's row when it is shown again.
     */
    private void refreshItem(int position, int subPosition) {
        int index = viewPager.getCurrentItem();
        if (index == 0) {
            LocalMusicFragment.MusicAdapter musicAdapter = localFragment.getAdapter();
            musicAdapter.refreshItem(position, subPosition);
        } else {
            onlineFragment.getAdapter().refreshItem(position, subPosition);
        }
    }

    private void playMusic(int position, int subPosition, MusicItem musicItem) {
        // Starts a new preview when nothing is playing or the tapped item's name differs. Tapping
        // an item whose name matches the playing one stops it instead. The coordinates and
        // playingMusic are set before play, so the listener callbacks redraw the right row.
        if (playingMusic == null || !TextUtils.equals(musicItem.getName(), playingMusic.getName())) {
            player.stop();
            this.position = position;
            this.subPosition = subPosition;
            playingMusic = musicItem;
            player.play(musicItem.getPath(), playerListener);
        } else {
            // the playing item was tapped again: stop it
            player.stop();
        }
    }

    private void preparePlay(int position, int subPosition, MusicItem musicItem) {
        // Local previews need no network check and go straight to playMusic.
        playMusic(position, subPosition, musicItem);
    }

    private void checkNetworkAndPlay(int position, int subPosition, MusicItem musicItem) {
        if (NetworkUtils.isNetworkConnected(this)) {
            // 4: mobile network
            if (NetworkUtils.getNetworkType(this) == NetworkUtils.TYPE_MOBILE && !OnlineMusicFragment.allowMobileNetwork) {
                // Confirming sets the shared consent flag before playing, and cancelling only
                // shows a toast, since previews never touch downloading.
                showConfirmDialog(this, getString(R.string.fenix_mobile_network_play_prompt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnlineMusicFragment.allowMobileNetwork = true;
                        playMusic(position, subPosition, musicItem);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ToastUtils.showToast(R.string.fenix_play_music_cancel);
                    }
                });
            } else {
                playMusic(position, subPosition, musicItem);
            }
        } else {
            ToastUtils.showToast(R.string.fenix_fail_play_music);
        }
    }

    private void showConfirmDialog(Context context,
                                          String alertMsg,
                                          DialogInterface.OnClickListener positive,
                                          DialogInterface.OnClickListener negative) {

        // Builds the prompt from a dialog layout with its title hidden and the given message
        // shown. The dialog is cancelable.
        View mView = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        mView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) mView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_delete_dialog_icon);
        ((TextView) mView.findViewById(R.id.emoji_message)).setText(alertMsg);
        new CustomDialog.CustomDialogBuilder(context)
                .setView(mView)
                .setPositiveButton(R.string.fenix_common_confirm, positive)
                .setNegativeButton(R.string.fenix_common_cancel, negative).setCancelable(true).show();
    }

    private void registerTitleReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Listens on the app's local broadcaster for this action only.
        intentFilter.addAction("android.support.v4.action.SET_TITLE");
        LocalBroadcaster.getInstance(MusicPickerActivity.this).registerReceiver(titleReceiver, intentFilter);
    }

    private void unregisterTitleReceiver() {
        LocalBroadcaster.getInstance(MusicPickerActivity.this).unregisterReceiver(titleReceiver);
    }

    /**
     * Collects the first track's MIME type when one is found, or an empty string otherwise,
     * together with the file name and media type, and passes them with the message to the
     * format-error report.
     */
    private void reportPlayError(String localPath, String errorMsg) {
        String mime = "";
        MediaFormat[] trackFormats = VideoCodecHelper.getTrackFormats(localPath);
        if (trackFormats[0] != null) {
            mime = trackFormats[0].getString(MediaFormat.KEY_MIME);
        }
        String fileName = FileUtils.getFileName(localPath);
        String mediaType = MediaTypes.getMediaType(localPath);
        Logger.debug(TAG, "name = " + fileName + ", mime = " + mime + " , type = " + mediaType + ", msg = " + errorMsg);
        AddMusicReport.reportFormatError(fileName, mime, mediaType, errorMsg);
    }

    /**
     * Serves the prebuilt fragments by index, 0 local and 1 online, which matches the tab indices
     * used in onPageSelected and refreshItem.
     */
    class MusicPagerAdapter extends FragmentPagerAdapter {
        private List<BaseTrackedFragment> pages;

        public MusicPagerAdapter(FragmentManager fm, List<BaseTrackedFragment> pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public BaseTrackedFragment getItem(int i) {
            return pages.get(i);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    private BroadcastReceiver titleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and other actions are ignored, and only SET_TITLE shows its EXTRA_TITLE
            // string in the header.
            if (intent != null) {
                Logger.debug(TAG, "action:" + intent.getAction());
                if (TextUtils.equals(intent.getAction(), "android.support.v4.action.SET_TITLE")) {
                    String title = intent.getStringExtra(Intent.EXTRA_TITLE);
                    titleView.setText(title);
                }
            }
        }
    };
}
