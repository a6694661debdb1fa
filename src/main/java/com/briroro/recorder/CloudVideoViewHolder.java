/*
 * Binds one cloud video card in the video list and handles taps on the card, share and delete.
 * bind must run first, because it stores the CloudVideoCardData that every handler reads, and it
 * styles the card as disabled while the adapter is in select mode. A card tap dispatches the
 * card's action and reports the click. Share sends the title and action as text. Delete writes
 * false under the same MD5-of-toString key that CloudVideoCardLoader checks, then passes the
 * adapter position to the delete listener.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class CloudVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private Context context;
    private VideoListAdapter adapter;

    private View cardContainer;
    private ImageView thumb;
    private View thumbCover;
    private TextView title;
    private ImageView shareButton;
    private ImageView deleteButton;
    private View itemCover;
    private View itemFrame;
    /**
     * Set by bind. It stays null until the first bind, and the handlers return early while it is
     * null.
     */
    private CloudVideoCardLoader.CloudVideoCardData cardData;
    /**
     * Optional. Without it, delete still persists the hidden flag but nothing is told about the
     * position.
     */
    private VideoListAdapter.CloudItemListener deleteListener;

    /**
     * One holder serves as the click listener for all three views, and onClick tells them apart by
     * identity.
     */
    public CloudVideoViewHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);
        context = itemView.getContext();
        this.adapter = adapter;

        cardContainer = itemView.findViewById(R.id.fenix_video_container);
        thumb = itemView.findViewById(R.id.video_thumb_view);
        thumbCover = itemView.findViewById(R.id.video_thumb_cover);
        title = itemView.findViewById(R.id.video_title);
        shareButton = itemView.findViewById(R.id.video_share);
        deleteButton = itemView.findViewById(R.id.video_delete);
        itemCover = itemView.findViewById(R.id.video_item_cover);
        itemFrame = itemView.findViewById(R.id.video_item_frame);

        cardContainer.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == cardContainer) {
            onCardClick();
        } else if (v == shareButton) {
            onShareClick();
        } else if (v == deleteButton) {
            onDeleteClick();
        }
    }

    private void onCardClick() {
        // Card taps are ignored while the adapter is in select mode.
        if (adapter.isSelectMode()) {
            return;
        }
        // Without bound data or an action there is nothing to open.
        if (cardData == null || cardData.action== null) {
            return;
        }
        ReferrerDispatcher.getInstance().dispatch(context, cardData.action);
        HomeStatsReporter.reportLocalVideoClick(cardData.action);
        // An install placement tagged "vid_banner" is recorded only when the card names an app id.
        if (!TextUtils.isEmpty(cardData.installAppId)) {
            InstallReporter.recordPlacement(context, "vid_banner",
                    cardData.installAppId);
        }
    }

    /**
     * There is no select-mode check here, because bind disables the share button in select mode.
     */
    private void onShareClick() {
        if (cardData == null || cardData.action == null) {
            return;
        }
        // The shared text is the title and the action joined by one space, for example title T and
        // action A give "T A".
        String url = cardData.title + " " + cardData.action;
        ShareHelper.shareText(context, url, new ShareDialog.ShareListener() {
            @Override
            public void onShared(String from, String shareTo, String extra) {
                ShareAnalytics.logShareIconClick(5, from, shareTo, "cloud_video");
            }

            @Override
            public String resolvePath(String content, String packageName) {
                // Messenger only gets the link itself
                String url = "com.facebook.orca".equals(packageName)
                        ? cardData.action : content;
                return url;
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Delete does not check select mode itself; bind disables the delete button in that mode
     * instead.
     */
    private void onDeleteClick() {
        if (cardData == null) {
            return;
        }

        // -1 is RecyclerView's NO_POSITION, returned when the holder has no current adapter
        // position, such as during a removal. Nothing is written in that case.
        int pos = getAdapterPosition();
        if (pos == -1) {
            return;
        }

        // The flag is stored before the listener runs, so the loader skips this card on its next
        // load even when no listener is set.
        String md5 = SignatureUtil.hashMd5(cardData.toString());
        AppSettings.getInstance(context).setCardVisible(md5, false);
        // Only the position is passed on; what happens to the row is left to the listener.
        if (null != deleteListener) {
            deleteListener.onItemClicked(pos);
        }
    }

    public void bind(ListItem item, int position) {
        // The cast is unchecked, so the item must carry CloudVideoCardData, as the
        // TYPE_CLOUD_VIDEO items built by CloudVideoCardLoader do.
        cardData = (CloudVideoCardLoader.CloudVideoCardData) item.getData();

        if (cardData.canDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        // The same placeholder covers both loading and a failed thumbUrl.
        ImageLoader.requestManager(context).load(cardData.thumbUrl)
                .placeholder(R.drawable.fenix_local_video_placeholder)
                .error(R.drawable.fenix_local_video_placeholder)
                .into(thumb);
        title.setText(cardData.title);

        // Select mode greys the item, shows the thumbnail cover, hides the frame and disables
        // title, share and delete. The else branch restores every one of these, because a recycled
        // holder keeps whatever state the previous bind left.
        if(adapter.isSelectMode()) {
            itemCover.setBackgroundColor(context.getResources().getColor(R.color.fenix_cloud_video_item_disabled_color));
            thumbCover.setVisibility(View.VISIBLE);
            itemFrame.setVisibility(View.GONE);
            title.setEnabled(false);
            shareButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
        else {
            itemCover.setBackgroundResource(R.drawable.fenix_common_btn_cover_selector);
            thumbCover.setVisibility(View.GONE);
            itemFrame.setVisibility(View.VISIBLE);
            title.setEnabled(true);
            shareButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }

        // This runs on every bind, including rebinds of the same item.
        HomeStatsReporter.reportBannerVideoShown(item, cardData.action);
    }

    public void setDeleteListener(VideoListAdapter.CloudItemListener listener) {
        this.deleteListener = listener;
    }
}
