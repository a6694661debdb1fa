/*
 * Shows the finished result of an edit, either a video (mode 0) or a GIF (mode 4), lets the user
 * open it, and offers apps to share it with. onCreate first checks the path from the intent with
 * checkVideoFile, then onShow wires the views. Metadata and the list of apps accepting ACTION_SEND
 * are gathered through ThreadUtils.runInBackground and posted back with runOnUiThread. The first
 * three sorted targets plus a "more" slot fill an inline row, and "more" opens a bottom dialog
 * grid of every target. Picking a target shares the file, records its use and finishes the page,
 * as does a local delete broadcast for the same path.
 */
package com.briroro.recorder.components.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.FeatureSwitch;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.AdMediator;
import com.briroro.recorder.BillingLogger;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.FormatUtils;
import com.briroro.recorder.MediaPreviewBuilder;
import com.briroro.recorder.MetadataReader;
import com.briroro.recorder.PackageUtils;
import com.briroro.recorder.PickerItem;
import com.briroro.recorder.RateManager;
import com.briroro.recorder.ShareAppIndexResolver;
import com.briroro.recorder.ShareHelper;
import com.briroro.recorder.ShareHistoryStore;
import com.briroro.recorder.ShareIntents;
import com.briroro.recorder.ShareTarget;
import com.briroro.recorder.ShareTargetResolver;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.TimeFormatUtil;
import com.briroro.recorder.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the click listener for the back button and the video area; onClick tells them apart
 * by view id.
 */
public class VideoEditResultActivity extends BaseTrackedActivity implements View.OnClickListener {

    /**
     * Carries the result file path in both modes, not only for images.
     */
    private static final String EXTRA_IMAGE_PATH = "extra_path";
    private static final String EXTRA_SHOW_WATERMARK = "extra_watermark";
    private static final String EXTRA_VIDEO_INFO = "extra_video_info";

    private String videoPath;
    /**
     * Finishes the page when a delete or remove broadcast names the file shown here; broadcasts
     * for any other path are ignored.
     */
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.briroro.recorder.action.DELETE_VIDEO")) {
                String path = intent.getStringExtra("key_video_path");
                if (TextUtils.equals(path, videoPath)) {
                    finish();
                }
            } else if (TextUtils.equals(action, "com.briroro.recorder.action.REMOVE_IMAGE")) {
                String path = intent.getStringExtra("key_image_path");
                if (TextUtils.equals(path, videoPath)) {
                    finish();
                }
            }
        }
    };
    private boolean showWatermark;
    private CustomDialog shareDialog;
    private ImageView thumbView;
    private TextView durationView;
    private TextView titleView;
    private TextView sizeView;
    private CardView adContainer;
    private View videoArea;

    /**
     * Set only when a video (mode 0) is shared; triggerRateOnce reads it to choose between the
     * share broadcast and RateManager.
     */
    private boolean shareTriggered = false;
    /**
     * Guards triggerRateOnce so the rate step runs at most once per instance.
     */
    private boolean rateHandled = false;
    private AdMediator progressTracker;
    private PickerItem videoInfo;
    // 0 for a video result, 4 for a GIF result
    private int mode;

    /**
     * Video-mode overload: mode 0 with an empty PickerItem.
     */
    public static void start(Context context, String path, boolean showWatermark) {
        start(context, path, showWatermark, new PickerItem(), 0);
    }

    /**
     * Overload with no watermark flag, used to pass an explicit mode such as 4 for a GIF.
     */
    public static void start(Context context, String path, int mode) {
        start(context, path, false, new PickerItem(), mode);
    }

    /**
     * The "type" key is read back in checkVideoFile with 0, video mode, as its default.
     */
    public static void start(Context context, String path, boolean showWatermark, PickerItem videoInfo, int mode) {
        Intent intent = new Intent(context, VideoEditResultActivity.class);
        intent.putExtra("type", mode);
        intent.putExtra(EXTRA_IMAGE_PATH, path);
        intent.putExtra(EXTRA_SHOW_WATERMARK, showWatermark);
        intent.putExtra(EXTRA_VIDEO_INFO, videoInfo);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onShow, because it sets videoPath and mode, which onShow and the
        // background loaders read; on failure the page finishes before any layout or receiver is
        // set up.
        if (!checkVideoFile(this)) {
            finish();
            return;
        }
        setContentView(R.layout.fenix_video_edit_result);

        onShow();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.briroro.recorder.action.DELETE_VIDEO");
        filter.addAction("com.briroro.recorder.action.REMOVE_IMAGE");
        // Paired with the unregister in onDestroy; it is skipped when onCreate returns early.
        LocalBroadcaster.getInstance(this).registerReceiver(shareReceiver, filter);
    }

    /**
     * Returns false, after a toast, when the path is empty or does not name an existing regular
     * file (a directory fails isFile); fields are filled only on success.
     */
    private boolean checkVideoFile(Context context) {
        Intent intent = getIntent();
        String filePath = intent.getStringExtra(EXTRA_IMAGE_PATH);

        if (TextUtils.isEmpty(filePath)) {
            ToastUtils.showLongToast(context, R.string.fenix_video_not_found);
            return false;
        }

        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            ToastUtils.showLongToast(context, R.string.fenix_video_not_found);
            return false;
        }
        videoPath = filePath;
        mode = intent.getIntExtra("type", 0);
        showWatermark = intent.getBooleanExtra(EXTRA_SHOW_WATERMARK, false);
        videoInfo = intent.getParcelableExtra(EXTRA_VIDEO_INFO);
        return true;
    }

    /**
     * Fills "durationMs", "thumb", "title" and "size", the keys showMetadata reads. A
     * RuntimeException stops extraction but keeps entries already put: a null or non-numeric
     * duration makes parseInt throw NumberFormatException, so the map comes back empty.
     */
    private Map<String, Object> extractMetadata(String videoPath) {
        Map<String, Object> info = new HashMap<>(2);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);

            String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Durations above Integer.MAX_VALUE milliseconds, about 24.8 days, also throw here and
            // end extraction.
            info.put("durationMs", (long) Integer.parseInt(durationString));
            // Time 0 asks for a frame at the very start; the result may be null, which
            // showMetadata handles.
            Bitmap bmpThumbnail = retriever.getFrameAtTime(0);
            info.put("thumb", bmpThumbnail);
            // Title and size are added only when MetadataReader returns an item.
            PickerItem item = MetadataReader.readMetadata(this, videoPath);
            if (item != null) {
                info.put("title", item.getTitle());
                info.put("size", item.getSize());
            }
        } catch (RuntimeException ex) {
            // keep whatever was read so far
        } finally {
            // Released in finally so the retriever is freed on the failure path too.
            try {
                retriever.release();
            } catch (Exception ex) {
                // ignored
            }
        }
        return info;
    }

    /**
     * Calls onHide first to set the header. Mode 0 loads thumbnail, duration, title and size in
     * the background; mode 4 hides the play button and duration and fills title, size and
     * thumbnail from the file directly. Share targets load in every mode.
     */
    private void onShow() {
        onHide();

        videoArea = findViewById(R.id.video_area);
        thumbView = findViewById(R.id.video_thumb_view);
        durationView = findViewById(R.id.video_duration);
        titleView = findViewById(R.id.video_title);
        sizeView = findViewById(R.id.video_size);
        adContainer = findViewById(R.id.ad_container);
        ImageView playBtn = findViewById(R.id.play_btn);
        if (mode == 0) {
            loadMetadataInBackground();
        } else if (mode == 4) {
            playBtn.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);
            showVideoInfo();
        }
        videoArea.setOnClickListener(this);
        loadShareTargetsInBackground();

        BillingLogger.logAdsCannotShow("video_edit_activity");
    }

    /**
     * Sets the header title to the share string and hooks the back button to onClick.
     */
    private void onHide() {
        ((TextView) findViewById(R.id.fenix_title)).setText(R.string.fenix_common_share);
        findViewById(R.id.fenix_back).setOnClickListener(this);
    }

    private void loadMetadataInBackground() {
        ThreadUtils.runInBackground(this::loadMetadata);
    }

    /**
     * Runs off the UI thread; only the view updates in showMetadata go back to it.
     */
    private void loadMetadata() {
        Map<String, Object> info = extractMetadata(videoPath);
        runOnUiThread(() -> showMetadata(info));
    }

    /**
     * Any missing entry falls back: no thumb shows the placeholder, and a missing duration or size
     * shows as 0.
     */
    private void showMetadata(Map info) {
        Bitmap thumb = (Bitmap) info.get("thumb");
        Long durationMs = (Long) info.get("durationMs");
        if (durationMs == null) {
            durationMs = 0L;
        }
        if (thumb != null) {
            thumbView.setImageBitmap(thumb);
        } else {
            thumbView.setImageResource(R.drawable.fenix_local_video_placeholder);
        }

        durationView.setText(TimeFormatUtil.formatDuration(durationMs));
        // A missing title passes null, which TextView shows as empty text.
        titleView.setText((String) info.get("title"));
        Long size = (Long) info.get("size");
        if (size == null) {
            size = 0l;
        }
        sizeView.setText(getString(R.string.fenix_video_size, FormatUtils.formatFileSize(size)));
        // Cleared after use, which also drops this map's reference to the thumbnail bitmap.
        info.clear();
    }

    private void showVideoInfo() {
        File vidFile = new File(videoPath);
        String fileName = vidFile.getName();
        // Strips the extension at the last dot, for example "clip.gif" (length 8, last dot at 4)
        // gives "clip".
        String name = fileName.substring(0, Math.min(fileName.length(), fileName.lastIndexOf(".")));
        String size = FormatUtils.formatFileSize(vidFile.length());
        titleView.setText(name);
        sizeView.setText(getString(R.string.fenix_video_size, size));
        // DiskCacheStrategy.DATA keeps the loaded source data in Glide's disk cache.
        GlideHelper.requestManager(this).drawableRequest().load(videoPath).diskCacheStrategy(DiskCacheStrategy.DATA).into(thumbView);
    }

    private void loadShareTargetsInBackground() {
        ThreadUtils.runInBackground(this::loadShareTargets);
    }

    /**
     * Runs in the background; binding happens on the UI thread via showShareTargets.
     */
    private void loadShareTargets() {
        List<ShareTarget> shareTargets = queryShareTargets();
        runOnUiThread(() -> showShareTargets(shareTargets));
    }

    /**
     * The package query may finish after the page has closed, so binding is skipped once it is
     * finishing or destroyed.
     */
    private void showShareTargets(List<ShareTarget> targets) {
        if (!isFinishing() && !isDestroyed()) {
            bindShareTargets(targets);
        }
    }

    /**
     * Uses four slots: the first min(3, count) show targets and slot 3 is always "more", carrying
     * the full list. With two targets, slots 0 and 1 show apps, slot 2 stays invisible, and slot 3
     * is "more".
     */
    private void bindShareTargets(List<ShareTarget> shareTargets) {
        int actualCount = shareTargets.size();
        LinearLayout lineLayout = findViewById(R.id.share_content_line_1);
        addShareItemViews(lineLayout);
        int bindIconCount = Math.min(3, actualCount);
        for (int i = 0; i < bindIconCount; i++) {
            View child = lineLayout.getChildAt(i);
            child.setVisibility(View.VISIBLE);
            ShareViewHolder shareViewHolder = new ShareViewHolder(child);
            shareViewHolder.bind(shareTargets.get(i));
        }
        // "More" is shown even when no targets were found; its dialog is then empty.
        View moreIconParent = lineLayout.getChildAt(3);
        moreIconParent.setVisibility(View.VISIBLE);
        ShareViewHolder shareViewHolder = new ShareViewHolder(moreIconParent);
        shareViewHolder.bindMore(shareTargets);
    }

    /**
     * attachToRoot true appends each inflated item to the row, so indexes 0 to 3 match these items
     * only when the row starts empty. INVISIBLE, unlike GONE, keeps unused slots taking up space.
     */
    private void addShareItemViews(LinearLayout lineLayout) {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < 4; i++) {
            inflater.inflate(R.layout.fenix_video_edit_result_share_item_layout, lineLayout, true);
        }
        for (int i = 0; i < 4; i++) {
            lineLayout.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lists activities that accept ACTION_SEND for the mode's MIME type, each with label, app
     * name, icon, last-used time for that activity and mode, and a rank, then sorts them with
     * ShareTarget's own ordering.
     */
    private List<ShareTarget> queryShareTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // For modes other than 0 and 4 no type is set on the intent.
        if (mode == 0) {
            intent.setType("video/*");
        } else if (mode == 4) {
            intent.setType("image/gif");
        }
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        List<ShareTarget> shareTargets = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            ShareTarget info = new ShareTarget();
            info.packageName = resolveInfo.activityInfo.packageName;
            info.activityName = resolveInfo.activityInfo.name;
            info.label = resolveInfo.loadLabel(packageManager).toString();
            info.appName = PackageUtils.getAppLabel(this, resolveInfo.activityInfo.packageName);
            info.icon = resolveInfo.loadIcon(packageManager);
            // Reads the times that onTargetClicked records, keyed by activity name and mode.
            info.lastUsedTime = ShareHistoryStore.getInstance(this).getLastUsedTime(resolveInfo.activityInfo.name, mode);
            info.priority = resolveRank(info.packageName, info.activityName);
            shareTargets.add(info);
        }
        Collections.sort(shareTargets);
        return shareTargets;
    }

    /**
     * FeatureSwitch picks the rank source: a per-package index, or a lookup by package and
     * activity.
     */
    private int resolveRank(String pkg, String activity) {
        if (FeatureSwitch.isEnabled(this)) {
            return ShareAppIndexResolver.getShareAppIndex(getApplicationContext(), pkg);
        } else {
            return ShareTargetResolver.resolveShareTargetOne(pkg, activity);
        }
    }

    /**
     * Builds the dialog once, on the first call, with the list passed then; later calls reuse that
     * dialog and adapter. It spans the screen width, sits at the bottom, and closes on an outside
     * touch.
     */
    private void showSharePanel(List<ShareTarget> shareTargets) {
        if (shareDialog == null) {
            View container = LayoutInflater.from(this).inflate(R.layout.fenix_share_layout, null);
            RecyclerView recyclerView = container.findViewById(R.id.fenix_share_list_recycle_view);
            int padding = getResources().getDimensionPixelOffset(R.dimen.fenix_share_item_margin_bottom);
            recyclerView.addItemDecoration(new BottomSpacingDecoration(padding));
            // Four columns, matching the four slots of the inline row.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            ShareAdapter adapter = new ShareAdapter(shareTargets);
            recyclerView.setAdapter(adapter);
            shareDialog = new CustomDialog(this);
            shareDialog.setDialogWidth(DeviceInfo.getScreenWidth(this));
            shareDialog.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            shareDialog.setGravity(Gravity.BOTTOM);
            shareDialog.setAnimationStyle(R.style.fenix_bottom_dialog_anim);
            shareDialog.setOnDialogDismissListener(null);
            shareDialog.setCanceledOnTouchOutside(true);
            shareDialog.setDialogContentView(container);
        }

        shareDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * With a video share pending it clears the flag and broadcasts the "resultShare" rate trigger;
     * otherwise it asks RateManager with the code 252. Either way rateHandled blocks later calls.
     */
    private void triggerRateOnce() {
        if (rateHandled) {
            return;
        }
        if (shareTriggered) {
            shareTriggered = false;
            Intent intent  = new Intent("com.briroro.recorder.action.trigger_rate");
            intent.putExtra("reason", "resultShare");
            LocalBroadcaster.getInstance(this).sendBroadcast(intent);
        } else {
            RateManager.tryShowRateDialog(this, 252);
        }
        rateHandled = true;
    }

    /**
     * Clears any Glide request on the thumbnail. thumbView is null when checkVideoFile failed,
     * since onShow never ran.
     */
    @Override
    public void finish() {
        super.finish();
        if (thumbView != null) {
            Glide.with(this).clear(thumbView);
        }
    }

    /**
     * Dismissing the dialog first keeps its window from outliving the activity. The unregister is
     * wrapped because an early finish in onCreate skips registration.
     */
    @Override
    public void onDestroy() {
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        try {
            LocalBroadcaster.getInstance(this).unregisterReceiver(shareReceiver);
        } catch (Exception ex) {
            // receiver may not be registered
        }
        if (progressTracker != null) {
            progressTracker.release();
        }
        // Runs before super.onDestroy, so the rate step happens on every exit path, including
        // finish after a share.
        triggerRateOnce();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.fenix_back:
                finish();
                break;
            case R.id.video_area:
                // Video mode opens the file via ShareHelper; GIF mode opens a one-item preview at
                // index 0, started from the application context.
                if (mode == 0) {
                    ShareHelper.openVideo(this, videoPath, "editResult");
                } else  if (mode == 4) {
                    ArrayList<String> pathList = new ArrayList<>();
                    pathList.add(videoPath);
                    MediaPreviewBuilder.builder().setPathList(pathList).setCurrentItem(0)
                            .setFrom("videoEdit").start(getApplicationContext());
                }
                break;
            default:
        }
    }

    /**
     * Only the watermark flag reaches ShareIntents.logWatermarkState.
     */
    private void applyWatermarkSetting(String activityName, String videoPath, boolean showWatermark) {
        ShareIntents.logWatermarkState(showWatermark);
    }

    /**
     * Reports the runtime class name as the page name.
     */
    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * Backs the dialog grid with the same list reference given to showSharePanel.
     */
    class ShareAdapter extends RecyclerView.Adapter {

        private List<ShareTarget> shareTargets;

        public ShareAdapter(List<ShareTarget> shareTargets) {
            this.shareTargets = shareTargets;
        }

        @Override
        public int getItemCount() {
            return shareTargets.size();
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        /**
         * attachToRoot is false because RecyclerView attaches item views itself.
         */
        public ShareViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ShareViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fenix_share_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ShareViewHolder) holder, position);
        }

        public void bindItemHolder(ShareViewHolder holder, int position) {
            holder.bind(shareTargets.get(position));
        }
    }

    /**
     * Adds bottomMargin below every grid item and no spacing on the other sides.
     */
    class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

        private int bottomMargin;

        public BottomSpacingDecoration(int bottomMargin) {
            this.bottomMargin = bottomMargin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, bottomMargin);
        }
    }

    /**
     * Serves the dialog grid and, built by hand, the inline row slots, so both item layouts must
     * contain the three ids looked up here.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {

        View itemLayout;
        ImageView iconView;
        TextView labelView;

        public ShareViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.fenix_share_item_layout);
            iconView = itemView.findViewById(R.id.fenix_share_icon);
            labelView = itemView.findViewById(R.id.fenix_share_label);
        }

        public void bind(final ShareTarget shareTarget) {
            labelView.setText(shareTarget.label);
            iconView.setImageDrawable(shareTarget.icon);
            itemLayout.setOnClickListener((View) -> onTargetClicked(shareTarget, View));
        }

        /**
         * Video mode shares the video, logs the watermark state and sets shareTriggered; GIF mode
         * shares it as an image and leaves the flag unset. Both record the use with the current
         * time, which reorders targets next time, then finish the page.
         */
        private void onTargetClicked(ShareTarget target, View ShareTarget) {
            if (mode == 0) {
                ShareIntents.shareVideo(VideoEditResultActivity.this, target, videoPath);
                applyWatermarkSetting(target.packageName + "#" + target.activityName, videoPath, showWatermark);
                shareTriggered = true;
            } else if (mode == 4) {
                ShareIntents.shareImage(VideoEditResultActivity.this, target, videoPath);
            }

            ShareHistoryStore.getInstance(getApplicationContext()).recordUsage(target.activityName, mode, System.currentTimeMillis());

            finish();
        }

        /**
         * Turns the slot into the "more" entry, which opens the dialog with every target.
         */
        public void bindMore(final List<ShareTarget> shareTargets) {
            labelView.setText(R.string.fenix_scene_share_more_apps);
            iconView.setImageResource(R.drawable.fenix_icon_share_more);
            itemLayout.setOnClickListener((View) -> onMoreClicked(shareTargets, View));
        }

        /**
         * Because the dialog is cached, the list from the first call is the one shown.
         */
        private void onMoreClicked(List shareTargets, View shareMore) {
            showSharePanel(shareTargets);
        }
    }
}
