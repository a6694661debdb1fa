/*
 * Shows a bottom dialog with a four-column grid of the apps that accept ACTION_SEND for the
 * current content, and sends the content to the one tapped. A caller first stores the type, paths
 * and listener through one of the setters, then calls show(). show() does nothing for null or
 * empty paths; otherwise it loads targets on a background thread and builds the dialog back on the
 * UI thread. The adapter reads shareTargets directly. hiddenTargets holds apps folded behind a
 * "more" cell until that cell is tapped or the list is swiped up. The listener hears about each
 * share and about cancellation.
 */
package com.briroro.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.DialogActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {

    /**
     * Used for inflation, resources and the package manager; when it is not an Activity,
     * DialogActivity hosts the dialog instead.
     */
    private Context context;
    /**
     * Content kind, 0 to 4 as listed above loadTargetsByType; it picks both the loader and the
     * send path in shareToTarget.
     */
    private int shareType;
    private ShareListener listener;
    /**
     * Paths or text to share: video and text types use only the first entry, image and gif types
     * pass the whole list.
     */
    private List<String> sharePaths;
    /**
     * Targets the adapter shows, rebuilt by each loader; after a collapse its last entry is the
     * more item.
     */
    private List<ShareTarget> shareTargets;
    /**
     * Targets moved out of shareTargets by collapseOverflow and emptied again by expandOverflow.
     */
    private List<ShareTarget> hiddenTargets;
    /**
     * Read only by loadTextTargetsWithCopy, so it matters only for type 3.
     */
    private boolean showCopyLink;
    /**
     * When true, collapseOverflow keeps every target; it has to be set before show(), because the
     * background load reads it.
     */
    private boolean expanded = false;
    private ShareAdapter adapter;

    /**
     * Null until a dialog exists; in the DialogActivity case it arrives later through setDialog,
     * which is why every dismiss checks it.
     */
    private CustomDialog dialog;
    /**
     * Y of the first ACTION_MOVE in the current gesture.
     */
    private float touchStartY;


    public ShareDialog(Context context) {
        this.context = context;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Leaves showCopyLink at whatever value it already had.
     */
    public void setShareData(int type, ArrayList<String> sharePaths, ShareListener listener) {
        this.shareType = type;
        this.sharePaths = sharePaths;
        this.listener = listener;
    }

    /**
     * Sets the copy flag as well; the flag only has an effect when the type is 3.
     */
    public void setShareDataWithCopy(int videoType, ArrayList<String> sharePaths, ShareListener listener, boolean isShowCopyLink) {
        this.showCopyLink = isShowCopyLink;
        this.shareType = videoType;
        this.sharePaths = sharePaths;
        this.listener = listener;
    }

    /**
     * Wraps one path in a list and turns the copy item off.
     */
    public void setSharePath(int type, String sharePath, ShareListener listener) {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(sharePath);
        setShareDataWithCopy(type, arrayList, listener, false);
    }

    public void setSharePathWithCopy(int type, String sharePath, ShareListener listener, boolean showCopyLink) {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(sharePath);
        setShareDataWithCopy(type, arrayList, listener, showCopyLink);
    }

    /**
     * Shares every path the PickerItem returns.
     */
    public void setShareItems(int type, PickerItem shareItems, ShareListener listener) {
        setShareData(type, shareItems.getPaths(), listener);
    }

    /**
     * Same as setSharePath, so the copy item is off here too.
     */
    public void setSharePathOnly(int type, String sharePath, ShareListener listener) {
        setSharePath(type, sharePath, listener);
    }

    /**
     * With no paths set, nothing happens and the listener gets no callback. Otherwise the package
     * queries and icon loads run off the UI thread.
     */
    public void show() {
        if (sharePaths != null && sharePaths.size() > 0) {
            ThreadUtils.runInBackground(() -> ShareDialog.this.buildAndShow());
        }
    }

    private void buildAndShow() {
        // Targets must be loaded before the dialog is built, since the adapter reads shareTargets
        // as soon as it is attached.
        loadTargetsByType();
        ThreadUtils.runOnUiThread(() -> ShareDialog.this.showDialog());
    }

    private void showDialog() {
        View root = LayoutInflater.from(context).inflate(R.layout.fenix_share_layout, null);
        setupRecyclerView(root);

        // Full screen width plus bottom gravity lays the dialog along the lower edge as a sheet.
        int width = DeviceInfo.getScreenWidth(context);
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context)
                .setWidth(width)
                .setGravity(Gravity.BOTTOM)
                .setAnimationStyle(R.style.fenix_bottom_dialog_anim)
                .setTitle(null)
                .setView(root)
                .setCancelable(true)
                .setOnCancelListener((DialogInterface.OnCancelListener)
                        ShareDialog.this::onDialogCancelled);

        // An Activity context can show the dialog directly. Any other context goes through
        // DialogActivity, which hands the built dialog back through setDialog so that later taps
        // can dismiss it.
        if (context instanceof Activity) {
            dialog = builder.create();
            dialog.show();
        } else {
            DialogActivity.start(context, builder, true, false,
                    (CustomDialog dialog) -> ShareDialog.this.setDialog(dialog));
        }
    }

    /**
     * Cancel reaches the listener only here; a completed share reports onShared instead.
     */
    private void onDialogCancelled(DialogInterface d) {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * Callback from DialogActivity carrying the dialog it created.
     */
    private void setDialog(CustomDialog dialog) {
        this.dialog = dialog;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupRecyclerView(View root) {
        RecyclerView listView = ((RecyclerView) root.findViewById(R.id.fenix_share_list_recycle_view));
        // Four columns, so a collapsed list of eight cells (seven apps and the more item) fills
        // exactly two rows.
        RecyclerView.LayoutManager layoutManager =
                new GridLayoutManager(context, 4);
        listView.setLayoutManager(layoutManager);

        // Adds the item margin below every cell.
        listView.addItemDecoration(new ItemSpacingDecoration(context.getResources().getDimensionPixelOffset(R.dimen.fenix_share_item_margin_bottom)));

        // The handler returns false, so the RecyclerView still scrolls and delivers clicks.
        listView.setOnTouchListener((View view, MotionEvent event) -> ShareDialog.this.onListTouch(view, event));


        adapter = new ShareAdapter();
        listView.setAdapter(adapter);
    }


    // Swiping up on the list reveals the folded targets
    private boolean onListTouch(View view, MotionEvent event) {
        // No ACTION_DOWN is handled, so the start point is taken from the first ACTION_MOVE and
        // cleared again on ACTION_UP.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (!touchStarted) {
                    touchStarted = true;
                    touchStartY = event.getY();
                }
                float deltaY = event.getY();
                // Y grows downward, so start minus current is positive when the finger moves up;
                // start 300 and current 285 gives 15, which is more than 10 and expands.
                if ((touchStartY - deltaY) > 10) {
                    // After one expansion hiddenTargets is empty, so further moves in the same
                    // gesture do nothing.
                    if (hiddenTargets != null && hiddenTargets.size() > 0) {
                        expandOverflow();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the flag makes the next gesture record a fresh start point.
                touchStarted = false;
                touchStartY = 0;
                break;
        }
        return false;
    }


    /**
     * True once touchStartY holds the start of the current gesture.
     */
    private boolean touchStarted;

    // Types: 0 video, 1 image, 2 text, 3 text with copy link, 4 gif
    private void loadTargetsByType() {
        // Each loader replaces both target lists and ends with collapseOverflow.
        if (shareType == 1) {
            loadImageTargets();
        } else if (shareType == 0) {
            loadVideoTargets();
        } else if (shareType == 2) {
            loadTextTargets();
        } else if (shareType == 3) {
            loadTextTargetsWithCopy();
        } else if (shareType == 4) {
            loadGifTargets();
        }
    }

    // Keeps the first seven targets and folds the rest behind a "more" item
    private void collapseOverflow() {

        // Exactly eight targets fit two rows and stay as they are. With nine targets and not
        // expanded, indices 7 and 8 move to hiddenTargets, leaving seven apps plus the more item.
        if (!expanded&&shareTargets.size() > 8) {
            for (int i = 7; i < shareTargets.size(); i++) {
                hiddenTargets.add(shareTargets.get(i));
            }

            // ShareTarget has no equals override, so removeAll drops exactly the moved objects by
            // identity.
            shareTargets.removeAll(hiddenTargets);

            // The more item has no package or activity, so it must never reach shareToTarget; the
            // click handler routes it to expandOverflow.
            ShareTarget adMoreTarget = new ShareTarget();
            adMoreTarget.isMoreItem = true;
            // No label: its picture reads More.
            adMoreTarget.icon = context.getDrawable(R.drawable.fenix_share_dialog_item_more_selector);
            // Added last, which expandOverflow relies on when it removes the final entry.
            shareTargets.add(adMoreTarget);
        }
    }


    private void loadVideoTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("video/*");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        shareTargets = new ArrayList<>();
        hiddenTargets = new ArrayList<>();
        for (ResolveInfo info : matches) {
            ShareTarget st = new ShareTarget();
            st.packageName = info.activityInfo.packageName;
            st.activityName = info.activityInfo.name;
            st.label = info.loadLabel(pm).toString();
            st.appName = PackageUtils.getAppLabel(context, info.activityInfo.packageName);
            st.icon = info.loadIcon(pm);
            // History is keyed by activity name and share type, so the same app can rank
            // differently for video and for images.
            st.lastUsedTime = ShareHistoryStore.getInstance(context)
                    .getLastShareTime(info.activityInfo.name, shareType);
            st.priority = ShareDispatcher.getVideoPriority(context, st.packageName, st.activityName);
            shareTargets.add(st);

        }

        // ShareTarget order puts lower priority first, then the more recent lastUsedTime.
        Collections.sort(shareTargets);
        collapseOverflow();
    }

    private void loadImageTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        PackageManager pm =context.getApplicationContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        shareTargets = new ArrayList<>();
        hiddenTargets = new ArrayList<>();
        for (ResolveInfo info : matches) {
            ShareTarget st = new ShareTarget();
            st.packageName = info.activityInfo.packageName;
            st.activityName = info.activityInfo.name;
            st.label = info.loadLabel(pm).toString();
            st.appName = PackageUtils.getAppLabel(context, info.activityInfo.packageName);
            st.icon = info.loadIcon(pm);
            st.lastUsedTime = ShareHistoryStore.getInstance(context).getLastShareTime(
                    info.activityInfo.name, shareType);
            st.priority = ShareDispatcher.getImagePriority(context, st.packageName, st.activityName);
            shareTargets.add(st);

        }

        Collections.sort(shareTargets);
        collapseOverflow();
    }

    /**
     * Plain text targets get no history or priority and are not sorted, so they keep the order
     * PackageManager returns.
     */
    private void loadTextTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        shareTargets = new ArrayList<>();
        hiddenTargets = new ArrayList<>();
        for (ResolveInfo info : matches) {
            String pName = info.activityInfo.packageName;

            // These three packages are left out of type 2 only; loadTextTargetsWithCopy keeps
            // them.
            if (TextUtils.equals(pName, "com.facebook.katana")) {
                // Disabled TextIntent facebook shared
                continue;
            }
            if (TextUtils.equals(pName, "com.twitter.android")) {
                // Disabled TextIntent twitter shared
                continue;
            }
            if (TextUtils.equals(pName, "com.whatsapp")) {
                // Disabled TextIntent whatsApp shared
                continue;
            }
            ShareTarget st = new ShareTarget();
            st.packageName = pName;
            st.activityName = info.activityInfo.name;
            st.label = info.loadLabel(pm).toString();
            st.appName = PackageUtils.getAppLabel(context, pName);
            st.icon = info.loadIcon(pm);
            shareTargets.add(st);
        }
        collapseOverflow();
    }

    /**
     * Text targets ranked like the media lists, with an optional copy item put in front after the
     * sort.
     */
    private void loadTextTargetsWithCopy() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        shareTargets = new ArrayList<>();
        hiddenTargets = new ArrayList<>();
        for (ResolveInfo info : matches) {
            String pName = info.activityInfo.packageName;
            ShareTarget st = new ShareTarget();
            st.packageName = pName;
            st.activityName = info.activityInfo.name;
            st.label = info.loadLabel(pm).toString();
            st.appName = PackageUtils.getAppLabel(context, pName);
            st.icon = info.loadIcon(pm);
            st.lastUsedTime = ShareHistoryStore.getInstance(context).getLastShareTime(info.activityInfo.name, shareType);
            st.priority = ShareDispatcher.getTextPriority(context, st.packageName, st.activityName);
            shareTargets.add(st);
        }
        Collections.sort(shareTargets);

        if (shareTargets != null && showCopyLink) {
            ShareTarget st = new ShareTarget();
            // The click handler checks for this package value and copies the text instead of
            // launching an app.
            st.packageName = "share_item_copy_nam";
            st.activityName = "share_item_copy_nam";
            st.label = context.getResources().getString(R.string.fenix_copy_link);
            st.appName = "share_item_copy_nam";
            st.icon = context.getResources().getDrawable(R.drawable.fenix_copy_link_icon);
            // Inserted at index 0 after sorting, so it is always the first cell and counts toward
            // the eight-cell fold limit.
            shareTargets.add(0, st);
        }
        collapseOverflow();
    }

    private void loadGifTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/gif");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        shareTargets = new ArrayList<>();
        hiddenTargets = new ArrayList<>();
        for (ResolveInfo info : matches) {
            ShareTarget st = new ShareTarget();
            st.packageName = info.activityInfo.packageName;
            st.activityName = info.activityInfo.name;
            st.label = info.loadLabel(pm).toString();
            st.appName = PackageUtils.getAppLabel(context, info.activityInfo.packageName);
            st.icon = info.loadIcon(pm);
            st.lastUsedTime = ShareHistoryStore.getInstance(context).getLastShareTime(info.activityInfo.name, shareType);
            st.priority = ShareDispatcher.getGifPriority(context, st.packageName, st.activityName);
            shareTargets.add(st);
        }

        Collections.sort(shareTargets);
        collapseOverflow();
    }


    /**
     * Null-safe read of the flag, which is set only in collapseOverflow.
     */
    private boolean isMoreItem(ShareTarget target) {
        if (target == null) {
            return false;
        }

        return target.isMoreItem;
    }


    private void expandOverflow() {
        // Removes the final entry as the more item, which collapseOverflow guarantees; hidden
        // targets are then appended in their sorted order.
        if(hiddenTargets != null && hiddenTargets.size() > 0) {
            shareTargets.remove(shareTargets.size() - 1);
            shareTargets.addAll(hiddenTargets);
            hiddenTargets.clear();
            // Position 7 is where the more item was and now holds the first revealed target. The
            // remaining size - 8 targets are new: with 12 targets, 7 changes and 4 are inserted at 8.
            adapter.notifyItemChanged(7);
            adapter.notifyItemRangeInserted(8, shareTargets.size() - 8);
        }
    }

    /**
     * Sends to one target according to shareType, reports the share and closes the dialog. Only
     * types 0 and 1 produce attachInfo, and every type except 2 stores the share time that the
     * next sort uses.
     */
    private void shareToTarget(ShareTarget target) {
        int shareType = this.shareType;

        String attachInfo = null;

        if (shareType == 1) {
            ShareIntents.shareImages(context, target, this.sharePaths);
            attachInfo = ShareIntents.buildAttachmentInfo(this.sharePaths);
            ShareHistoryStore.getInstance(context)
                    .saveShareTime(target.activityName, this.shareType,
                            System.currentTimeMillis());
        } else if (shareType == 4) {
            ShareIntents.shareImages(context, target, this.sharePaths);
            ShareHistoryStore.getInstance(context).saveShareTime(target.activityName, this.shareType,
                    System.currentTimeMillis());
        } else if (shareType == 0) {
            // A video share sends only the first path.
            ShareIntents.shareVideo(context, target, this.sharePaths.get(0));
            attachInfo = ShareIntents.buildAttachmentInfo(this.sharePaths);
            ShareHistoryStore.getInstance(context).saveShareTime(target.activityName, this.shareType,
                    System.currentTimeMillis());
        } else if (shareType == 2) {
            // Text for types 2 and 3 can be rewritten per package by the listener's resolvePath,
            // which by default returns it unchanged.
            String shareStr = this.sharePaths.get(0);
            if (this.listener != null) {
                shareStr = this.listener.resolvePath(shareStr, target.packageName);
            }
            ShareIntents.shareText(context, target, shareStr);
        } else if (shareType == 3) {
            String shareStr = this.sharePaths.get(0);
            if (this.listener != null) {
                shareStr = this.listener.resolvePath(shareStr, target.packageName);
            }
            ShareIntents.shareText(context, target, shareStr);
            ShareHistoryStore.getInstance(context).saveShareTime(target.activityName, this.shareType,
                    System.currentTimeMillis());
        }

        if (this.listener != null) {
            // The component is reported as package + "#" + activity; attachInfo stays null for
            // types 2, 3 and 4.
            this.listener.onShared(target.packageName + "#" + target.activityName, attachInfo
                    , target.packageName);
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    /**
     * Caller callbacks: onShared after a send or a copy, onCancelled when the dialog is cancelled,
     * and resolvePath to adjust shared text per package.
     */
    public interface ShareListener {
        void onShared(String component, String attachInfo, String packageName);

        default String resolvePath(String shareText, String packageName) {
            return shareText;
        }

        void onCancelled();
    }

    /**
     * Holds the layout, icon and label views of one grid cell.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        ImageView iconView;
        TextView labelView;

        ShareViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(
                    R.id.fenix_share_item_layout);
            iconView = itemView.findViewById(
                    R.id.fenix_share_icon);
            labelView = itemView.findViewById(
                    R.id.fenix_share_label);
        }
    }


    /**
     * Raw-typed adapter that binds ShareViewHolder cells straight from the outer shareTargets
     * list.
     */
    class ShareAdapter extends RecyclerView.Adapter {

        private ShareAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ShareViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // shareTargets is already filled here, because the adapter is created only after
            // loading finishes.
            return ShareDialog.this.shareTargets.size();
        }


        public ShareViewHolder inflateViewHolder(ViewGroup parent,
                                                 int viewType) {
            View layout = LayoutInflater.from(
                    parent.getContext()).inflate(
                    R.layout.fenix_share_item_layout,
                    parent, false);
            ShareViewHolder holder = new ShareViewHolder(layout);
            return holder;
        }

        /**
         * Colors and labels the cell, sizes its icon, then sets the tap action for its target.
         */
        public void bindViewHolder(ShareViewHolder holder, int position) {
            ShareTarget target = ShareDialog.this.shareTargets.get(position);

            LinearLayout.LayoutParams iconlayout;
            // The more item keeps a fixed icon size and the primary text color. App icons fill
            // their slot (MATCH_PARENT).
            if (ShareDialog.this.isMoreItem(target)) {
                holder.labelView.setTextColor(ShareDialog.this.context.getResources().getColor(R.color.fenix_colorPrimary));
                int iconSize = ShareDialog.this.context.getResources().getDimensionPixelOffset(R.dimen.fenix_share_list_icon_size);
                iconlayout = new LinearLayout.LayoutParams(iconSize, iconSize);
            }else{
                holder.labelView.setTextColor(ShareDialog.this.context.getResources().getColor(R.color.fenix_share_item_app_label_color));
                iconlayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            holder.labelView.setText(target.label);
            holder.iconView.setLayoutParams(iconlayout);
            holder.iconView.setImageDrawable(target.icon);
            // The copy cell copies the first path to the clipboard, shows a toast, reports
            // onShared with null attachInfo and dismisses. The more cell expands the list, and any
            // other cell shares.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("share_item_copy_nam".equals(target.packageName)){
                        String url = sharePaths.get(0);
                        Logger.log("ShareDialog", "onClick: "+url);
                        AnalyticsUtil.copyToClipboard("Product-Link", url);
                        ToastUtils.showLongToast(R.string.copy_success);
                        if (ShareDialog.this.listener != null) {
                            ShareDialog.this.listener.onShared(target.packageName + "#" + target.activityName, null
                                    , target.packageName);
                            }
                        if (ShareDialog.this.dialog != null) {
                            ShareDialog.this.dialog.dismiss();
                        }

                    }

                    else if (ShareDialog.this.isMoreItem(target)) {
                        ShareDialog.this.expandOverflow();
                    } else {
                        ShareDialog.this.shareToTarget(target);
                    }
                }
            });
        }
    }

    /**
     * Gives every cell the same bottom gap and no offset on the other sides.
     */
    class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int bottomMargin = 0;

        public ItemSpacingDecoration(int bottom) {
            this.bottomMargin = bottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, this.bottomMargin);
        }
    }
}
