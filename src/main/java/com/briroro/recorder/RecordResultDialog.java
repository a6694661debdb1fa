package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Post-recording dialog for one saved file, either a video (type 0) or a picture (type 1). It
 * wraps a CustomDialog rather than extending it, and show() and dismiss() delegate to that dialog.
 */
public class RecordResultDialog implements View.OnClickListener, AdMediator.AdListener {
    private static final String TAG = "RecordResultDialog";
    private static final int RECORD_TYPE_VIDEO = 0;
    private static final int RECORD_TYPE_PIC = 1;
    private CustomDialog dialog;
    private Context context;
    private String path;
    private int recordType = 0;
    private LinearLayout shareList;
    private View shareDivider;
    private ImageView thumbView;
    private FrameLayout extraInfoPanel;
    private AdMediator dialogListener;
    
    /**
     * Throws IllegalArgumentException for a null or empty path or for any type other than 0 or 1,
     * so the later branches on recordType need no fallback case.
     */
    public RecordResultDialog(Context context, String path, int recordType) {
        super();
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path is empty");
        }
        if (recordType != RECORD_TYPE_VIDEO && recordType != RECORD_TYPE_PIC) {
            throw new IllegalArgumentException("error record type");
        }
        this.context = context;
        this.path = path;
        this.recordType = recordType;
        dialog = new CustomDialog(context);
        View dialogView = createView(context);
        dialog.setView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentSize(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentMargin(0);
        // Read only after setView, because the inflated view has no parent until it is attached to
        // the dialog. The bottom margin is cleared only when that parent lays out as a
        // LinearLayout.
        ViewGroup.LayoutParams layoutParam = ((View) dialogView.getParent()).getLayoutParams();

        if (layoutParam instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParam).bottomMargin = 0;
        }

        BillingLogger.logAdsCannotShow("record_result_dialog");
    }

    /**
     * Wires the click handlers and starts the thumbnail and share-target loads. The share query
     * starts here, before show() is called, and updateShareUi drops its result if the dialog is
     * not showing when the result arrives.
     */
    private View createView(Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.fenix_record_result_dialog, null);

        // find views according to their ids
        View playBtn = dialogView.findViewById(R.id.play_btn);
        playBtn.setOnClickListener(this);

        View closeBtn = dialogView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);

        View deleteBtn = dialogView.findViewById(R.id.delete_btn);
        deleteBtn.setOnClickListener(this);

        View editBtn = dialogView.findViewById(R.id.edit_btn);

        View shareBtn = dialogView.findViewById(R.id.share_btn);

        extraInfoPanel = dialogView.findViewById(R.id.extra_info_panel);

        shareList = dialogView.findViewById(R.id.share_list);

        shareDivider = dialogView.findViewById(R.id.share_divide);

        thumbView = dialogView.findViewById(R.id.video_thumb_view);
        thumbView.setOnClickListener(this);

        TextView titleTv = dialogView.findViewById(R.id.title_tv);
        // Edit and share get listeners only for videos. For pictures they are hidden and have no
        // listener, so a picture never reaches onEditClicked.
        if (recordType == RECORD_TYPE_VIDEO) {
            loadThumbnailAsync();

            editBtn.setVisibility(View.VISIBLE);
            editBtn.setOnClickListener(this);
            shareBtn.setVisibility(View.VISIBLE);
            shareBtn.setOnClickListener(this);

            titleTv.setText(R.string.fenix_recorder_rsl_noti_title);
        } else if (recordType == RECORD_TYPE_PIC) {
            loadThumbnail();

            editBtn.setVisibility(View.GONE);
            shareBtn.setVisibility(View.GONE);

            titleTv.setText(R.string.fenix_gid_saved);
        }
        loadShareTargetsAsync();
        return dialogView;
    }

    /**
     * Takes the frame at time 0 on a background thread, then posts the bitmap back, because the
     * ImageView may only be touched on the UI thread.
     */
    private void loadThumbnailAsync() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumb = FileUtils.getVideoFrame(path, 0L);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbView.setImageBitmap(thumb);
                    }
                });
            }
        });
    }

    /**
     * Pictures load through Glide, which runs asynchronously on its own. DATA caches the original
     * file bytes rather than transformed results.
     */
    private void loadThumbnail() {
        GlideHelper.requestManager(context).load(path).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)).into(thumbView);
    }

    private void loadShareTargetsAsync() {
        ThreadUtils.runInBackground(this::loadShareTargets);
    }

    /**
     * Runs on a background thread so the package-manager queries stay off the UI thread. Only the
     * view update is posted back.
     */
    private void loadShareTargets() {
        final List<ShareTarget> ts = queryShareTargets();
        ThreadUtils.runOnUiThread(() -> updateShareUi(ts));
    }

    private void updateShareUi(List<ShareTarget> ts) {
        // The query can finish after the dialog was dismissed or before it was shown. In that case
        // no icons are added and the share row keeps its layout visibility.
        if (!dialog.isShowing()) {
            return;
        }
        addShareItems(ts);
        onInitDone();
        // For videos the row stays hidden even though icons were added; videos share through the
        // separate share button. For pictures the row appears only if at least one target
        // resolved.
        if (recordType == RECORD_TYPE_VIDEO) {
            setShareVisible(false);
        } else if (recordType == RECORD_TYPE_PIC) {
            setShareVisible(ts.size() > 0);
        }
    }

    private void addShareItems(List<ShareTarget> ts) {
        // Region decides the matching key. International builds match on package name and other
        // builds match on activity class name, the same split getShareIconIndex uses for ranking.
        if (FeatureSwitch.isInternational(context)) {
            addInternationalShareItems(ts);
        } else {
            addDomesticShareItems(ts);
        }
    }

    private void addInternationalShareItems(List<ShareTarget> ts) {
        for (final ShareTarget t: ts) {
            ImageView iv = createShareIcon();
            String pkgName = t.packageName;
            String label = t.label;

            // A bundled icon is used only when both package and label match. Any other target,
            // including an activity of the same package with a different label, shows its system
            // icon.
            if ("com.google.android.youtube".equals(pkgName) && "YouTube".equals(label)) {
                iv.setImageResource(R.drawable.fenix_icon_youtube_selector);
            } else if ("com.whatsapp".equals(pkgName) && "WhatsApp".equals(label)) {
                iv.setImageResource(R.drawable.fenix_icon_whatsapp_selector);
            } else if ("com.facebook.katana".equals(pkgName) && "Facebook".equals(label)) {
                iv.setImageResource(R.drawable.fenix_icon_facebook_selector);
            } else {
                // The "more" entry gets side padding and FIT_CENTER instead of the CENTER_INSIDE
                // that createShareIcon sets.
                if (t.isMoreItem) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
                    final int padding = context.getResources().getDimensionPixelOffset(R.dimen.fenix_rec_result_share_more_icon_padding);
                    iv.setLayoutParams(lp);
                    iv.setPadding(padding, 0, padding, 0);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                iv.setImageDrawable(t.icon);
            }

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInternationalShareClick(t, v);
                }
            });
            shareList.addView(iv);
        }
    }

    /**
     * The "more" entry opens the full share dialog. Any other entry shares straight to that
     * activity.
     */
    private void onInternationalShareClick(ShareTarget t, View v) {
        if (t.isMoreItem) {
            onShareClicked();
        } else {
            shareTo(t);
        }
    }

    /**
     * Same layout rules as the international row, but icons are matched on activity class name
     * alone.
     */
    private void addDomesticShareItems(List<ShareTarget> ts) {
        for (final ShareTarget t: ts) {
            ImageView iv = createShareIcon();
            String activityName = t.activityName;
            if ("com.tencent.mm.ui.tools.ShareImgUI".equals(activityName)) {
                iv.setImageResource(R.drawable.fenix_icon_wechat_selector);
            } else if ("com.tencent.mobileqq.activity.JumpActivity".equals(activityName)) {
                iv.setImageResource(R.drawable.fenix_icon_qq_selector);
            } else if ("com.sina.weibo.composerinde.ComposerDispatchActivity".equals(activityName)) {
                iv.setImageResource(R.drawable.fenix_icon_weibo_selector);
            } else {
                if (t.isMoreItem) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
                    final int padding = context.getResources().getDimensionPixelOffset(R.dimen.fenix_rec_result_share_more_icon_padding);
                    iv.setLayoutParams(lp);
                    iv.setPadding(padding, 0, padding, 0);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                iv.setImageDrawable(t.icon);
            }

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDomesticShareClick(t, v);
                }
            });
            shareList.addView(iv);
        }
    }

    private void onDomesticShareClick(ShareTarget t, View v) {
        if (t.isMoreItem) {
            onShareClicked();
        } else {
            shareTo(t);
        }
    }

    private void setShareVisible(boolean visible) {
        shareDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        shareList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private ImageView createShareIcon() {
        // Width 0 with weight 1 gives each icon an equal share of the row width at a fixed height,
        // so up to four entries spread evenly.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, context.getResources().getDimensionPixelOffset(R.dimen.fenix_rec_result_share_icon_size));
        lp.weight = 1;
        lp.leftMargin = lp.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.fenix_rec_result_share_icon_margin);
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(lp);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return iv;
    }

    private List<ShareTarget> queryShareTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (recordType == RECORD_TYPE_VIDEO) {
            intent.setType("video/*");
        } else if (recordType == RECORD_TYPE_PIC) {
            intent.setType("image/*");
        }
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        List<ShareTarget> shareTargets = new ArrayList<>();
        for (ResolveInfo ri: resolveInfoList) {
            ShareTarget shareTarget = new ShareTarget();
            shareTarget.packageName = ri.activityInfo.packageName;
            shareTarget.activityName = ri.activityInfo.name;
            shareTarget.label = ri.loadLabel(pm).toString();
            shareTarget.appName = PackageUtils.getAppLabel(context, ri.activityInfo.packageName);
            shareTarget.icon = ri.loadIcon(pm);
            // Read by activity class name with slot 0 for videos or slot 4 for pictures, the same
            // key and slot that shareTo writes.
            shareTarget.lastUsedTime = ShareHistoryStore.getInstance(context).getLastShareTime(ri.activityInfo.name, recordType == RECORD_TYPE_PIC ? 4 : 0);
            shareTarget.priority = getShareIconIndex(shareTarget);
            shareTargets.add(shareTarget);
        }
        Collections.sort(shareTargets);
        if (shareTargets.size() > 4) {
            List<ShareTarget> ret = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                ret.add(shareTargets.get(i));
            }
            ret.add(createMoreTarget());
            return ret;
        }
        return shareTargets;
    }

    private int getShareIconIndex(ShareTarget shareTarget) {
        if (FeatureSwitch.isInternational(context)) {
            return getShareIndexByPackage(shareTarget.packageName);
        } else {
            return getShareIndexByActivity(shareTarget.activityName);
        }
    }

    /**
     * Known packages get fixed ranks 0 to 3. Every other package shares rank 4.
     */
    private int getShareIndexByPackage(String packageName) {
        switch (packageName) {
            case "com.google.android.youtube":
                return 0;
            case "com.whatsapp":
                return 1;
            case "com.facebook.katana":
                return 2;
            case "com.twitter.android":
                return 3;
            default:
                break;
        }

        return 4;
    }

    /**
     * Activity-keyed ranking with three known entries at 0 to 2. All others share rank 3.
     */
    private int getShareIndexByActivity(String activityName) {
        switch (activityName) {
            case "com.tencent.mm.ui.tools.ShareImgUI":
                return 0;
            case "com.tencent.mobileqq.activity.JumpActivity":
                return 1;
            case "com.sina.weibo.composerinde.ComposerDispatchActivity":
                return 2;
            default:
                break;
        }
        return 3;
    }

    /**
     * Placeholder with no package or activity name. It is recognised only by isMoreItem, so the
     * click handlers test that flag before calling shareTo.
     */
    private ShareTarget createMoreTarget() {
        ShareTarget ret = new ShareTarget();
        ret.isMoreItem = true;
        ret.label = context.getString(R.string.fenix_feed_video_more);
        ret.appName = "";
        ret.icon = context.getDrawable(R.drawable.fenix_share_dialog_item_more_selector);
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_btn:
            case R.id.video_thumb_view:
                onPlayClicked();
                break;
            case R.id.close_btn:
                onCloseClicked();
                break;
            case R.id.edit_btn:
                onEditClicked();
                break;
            case R.id.share_btn:
                onShareClicked();
                break;
            case R.id.delete_btn:
                onDeleteClicked();
                break;
            default:
                break;
        }
    }

    /**
     * The rating prompt is turned off before every action that leaves the dialog. Pictures open a
     * one-item preview started from the application context.
     */
    private void onPlayClicked() {
        RateManager.setRateEnabled(false);
        if (recordType == RECORD_TYPE_VIDEO) {
            ShareHelper.playVideo(context, path, "dialog");
        } else if (recordType == RECORD_TYPE_PIC) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            MediaPreviewBuilder.builder().setPathList(paths).setCurrentItem(0).setFrom("videoEdit").start(FenixRecorderApplication.getAppContext());
        }
        dismiss();
    }

    private void onCloseClicked() {
        dialog.cancel();
    }

    /**
     * Stores the share time under the activity class name so queryShareTargets can read it back as
     * lastUsedTime. Videos use slot 0 and pictures use slot 4.
     */
    private void shareTo(ShareTarget t) {
        if (recordType == RECORD_TYPE_VIDEO) {
            ShareIntents.shareVideo(context, t, path);
            ShareHistoryStore historyStore = ShareHistoryStore.getInstance(context);
            historyStore.saveShareTime(t.activityName, 0, System.currentTimeMillis());
            ShareIntents.buildAttachmentInfo(MediaFileTable.getFileInfo(path));
        } else if (recordType == RECORD_TYPE_PIC) {
            ShareIntents.shareImage(context, t, path);
            ShareHistoryStore.getInstance(context).saveShareTime(t.activityName, 4, System.currentTimeMillis());
        }
    }

    private void onShareClicked() {
        if (recordType == RECORD_TYPE_VIDEO) {
            // Ignores a repeat tap inside the guard's window, so a double tap opens only one share
            // dialog.
            if (ClickGuard.isFastClick()) {
                return;
            }
            ShareHelper.showShareDialog(context, path, new ShareDialog.ShareListener() {
                @Override
                public void onShared(String packageName, String activityName, String type) {
                    RateManager.setRateEnabled(false);
                    ShareIntents.buildAttachmentInfo(MediaFileTable.getFileInfo(path));
                    ShareAnalytics.logShareIconClick(1, packageName, activityName, "recode_result_dialog");
                }

                @Override
                public void onCancelled() {

                }
            });
        } else if (recordType == RECORD_TYPE_PIC) {
            // Picture path: bails out silently on a null context or empty path, and shows a toast
            // if the file no longer exists. Otherwise it opens an expanded share dialog on the
            // application context.
            RateManager.setRateEnabled(false);
            if (context == null) {
                return;
            }
            if (TextUtils.isEmpty(path)) {
                return;
            }
            if (!FileUtils.exists(path)) {
                ToastUtils.showLongToast(R.string.fenix_picture_not_found);
                return;
            }
            ShareDialog shareDialog = new ShareDialog(context.getApplicationContext());
            shareDialog.setExpanded(true);
            shareDialog.setSharePath(4, path, new ShareDialog.ShareListener() {
                @Override
                public void onShared(String packageName, String activityName, String type) {
                    ShareAnalytics.logShareIconClick(3, packageName, activityName, "recode_result_dialog");
                }

                @Override
                public void onCancelled() {

                }
            });
            shareDialog.show();
        }
    }

    private void onEditClicked() {
        RateManager.setRateEnabled(false);
        // The dialog closes at once. The permission answer arrives later through onEditResult,
        // which still uses the stored context and path.
        PermissionHelper.requestPermissions(context, this::onEditResult, "result_dialog_edit",
                Permissions.PermissionGroups.storage);
        dismiss();
    }

    private void onEditResult(boolean result) {
        // Editing starts only when storage permission was granted. A denial does nothing further.
        if (result) {
            ShareHelper.editVideo(context, path, "record_result_dialog");
        }
    }

    private void onDeleteClicked() {
        RateManager.setRateEnabled(false);
        // Both deletions pass a null callback. Pictures go through a one-element list.
        if (recordType == RECORD_TYPE_VIDEO) {
            ShareHelper.deleteVideo(context.getApplicationContext(), path, null);
        } else if (recordType == RECORD_TYPE_PIC) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            ShareHelper.deleteImages(context.getApplicationContext(), paths, null);
        }
        dismiss();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Posted to the UI thread so it can be called from any thread. It also detaches from
     * dialogListener when one is set.
     */
    public void dismiss() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Logger.log(TAG, "dismiss");
                if (dialogListener != null) {
                    dialogListener.removeListener(RecordResultDialog.this);
                }
            }
        });
    }

    /**
     * Posted to the UI thread like dismiss(), so it can be called from a background thread.
     */
    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setOnDismissListener(listener);
            }
        });
    }

    private void onInitDone() {
    }

    @Override
    public void onAdStatus(int status) {
        Logger.log(TAG, "AdEventListener.onAdFailed()");
    }

}
