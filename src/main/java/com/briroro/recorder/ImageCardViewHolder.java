/*
 * Binds one cloud image card in the video list and handles taps on the card and its delete button.
 * bind stores the CloudImageCardLoader.ImageCardData that both handlers read. It also switches the
 * card between a normal look and a covered, disabled look according to the adapter's select mode.
 * A card tap dispatches the card's action and reports the click. Delete stores false in
 * AppSettings under the MD5 of the data's toString and passes the adapter position to the delete
 * listener.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;

public class ImageCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private Context context;
    private VideoListAdapter adapter;

    private View cardContainer;
    private ImageView image;
    private View cover;
    private ImageView deleteButton;
    private View itemCover;
    /**
     * Set by bind; both handlers return early while it is still null.
     */
    private CloudImageCardLoader.ImageCardData cardData;
    private VideoListAdapter.CloudItemListener deleteListener;

    public ImageCardViewHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);
        context = itemView.getContext();
        this.adapter = adapter;
        cardContainer = itemView.findViewById(R.id.image_card_container);
        image = itemView.findViewById(R.id.image_card_image);
        cover = itemView.findViewById(R.id.image_cover);
        deleteButton = itemView.findViewById(R.id.image_card_delete);
        itemCover = itemView.findViewById(R.id.image_item_cover);

        cardContainer.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == cardContainer) {
            onCardClick();
        } else if (v == deleteButton) {
            onDeleteClick();
        }
    }

    private void onCardClick() {
        // Card taps are ignored while the adapter is in select mode.
        if (adapter.isSelectMode()) {
            return;
        }
        if (cardData == null) {
            return;
        }
        // Dispatches the action and reports the click. When the card names an app id, it also
        // records a "pic_banner" install placement.
        ReferrerDispatcher.getInstance().dispatch(context, cardData.action);
        HomeStatsReporter.reportLocalImageClick(cardData.action);
        if (!TextUtils.isEmpty(cardData.installAppId)) {
            InstallReporter.recordPlacement(context, "pic_banner",
                    cardData.installAppId);
        }
    }

    private void onDeleteClick() {
        // Delete is refused in select mode here as well, on top of bind disabling the button.
        if (adapter.isSelectMode()) {
            return;
        }
        if (cardData == null) {
            return;
        }

        int pos = getAdapterPosition();
        // -1 is RecyclerView's NO_POSITION, seen when the holder has no current adapter position.
        // Nothing is written then.
        if (pos == -1) {
            return;
        }

        // The hash of toString is the per-card key. The flag is stored before the listener runs,
        // so the hidden state persists even when no listener is set.
        String md5 = SignatureUtil.hashMd5(cardData.toString());
        AppSettings.getInstance(context).setCardVisible(md5, false);
        if (null != deleteListener) {
            deleteListener.onItemClicked(pos);
        }
    }

    public void bind(ListItem item, int position) {
        // The unchecked cast requires ImageCardData. The delete button is visible only when
        // canDelete is true.
        cardData = (CloudImageCardLoader.ImageCardData) item.getData();

        if (cardData.canDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        // The same placeholder covers both loading and a failed thumbUrl.
        ImageLoader.requestManager(context).load(cardData.thumbUrl)
                .placeholder(R.drawable.fenix_cloud_image_placeholder)
                .error(R.drawable.fenix_cloud_image_placeholder)
                .into(image);

        // Both branches set the cover, the background and the delete enabled state, so a recycled
        // holder does not keep the other mode's look.
        if(adapter.isSelectMode()) {
            cover.setVisibility(View.VISIBLE);
            itemCover.setBackgroundColor(context.getResources().getColor(R.color.fenix_cloud_video_item_disabled_color));
            deleteButton.setEnabled(false);
        }
        else {
            cover.setVisibility(View.GONE);
            itemCover.setBackgroundResource(R.drawable.fenix_common_btn_cover_selector);
            deleteButton.setEnabled(true);
        }

        // Reported on every bind, including rebinds of the same item.
        HomeStatsReporter.reportBannerImageShown(item, cardData.action);
    }

    /**
     * Optional. Without it, delete only writes the visibility flag.
     */
    public void setDeleteListener(VideoListAdapter.CloudItemListener listener) {
        this.deleteListener = listener;
    }
}
