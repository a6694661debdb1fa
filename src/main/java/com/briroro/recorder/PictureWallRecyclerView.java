/*
 * Horizontal RecyclerView whose built-in adapter takes its data from a WallDecoration. With no
 * decoration it shows nothing; otherwise it shows the decoration's items framed by one empty
 * spacer at each end. Spacers are view type 1 and are half the view's width. Thumbnails are view
 * type 2: each starts as a fixed-size placeholder image and is filled in by the decoration's
 * bindItem. setDecoration swaps the data source and refreshes the whole list.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

public class PictureWallRecyclerView extends ScrollLockRecyclerView {
    private RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Logger.log("PictureWallRecyclerView", "viewType:" + viewType);
            // Each spacer gets half of the view's current width, so at scroll offset zero the
            // first thumbnail begins at the middle of the view.
            int targetHeight = getWidth();
            if (viewType == 1) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(targetHeight / 2, ViewGroup.LayoutParams.MATCH_PARENT));
                return new SpacerViewHolder(view);
            } else {
                ImageView imageView = new ImageView(getContext());
                int imageWidth = (getContext().getResources()
                        .getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_frame_width));
                int imageHeight = (getContext().getResources()
                        .getDimensionPixelSize(R.dimen.fenix_edit_video_snippet_bg_height));
                // Placeholder size comes from dimension resources; bindItem may later replace the
                // width per item.
                imageView.setLayoutParams(new RecyclerView.LayoutParams(imageWidth, imageHeight));
                imageView.setImageResource(R.drawable.fenix_local_video_placeholder);
                return new WallViewHolder(imageView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Spacers carry no data, so only type 2 positions reach the decoration.
            if (getItemViewType(position) == 2) {
                if (holder instanceof WallViewHolder && decoration != null) {
                    decoration.bindItem((WallViewHolder) holder, position);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (decoration == null) {
                return 1;
            }
            // Example: with 3 thumbnails the count is 5; positions 0 and 4 are spacers and
            // positions 1 to 3 are thumbnails.
            if (position == 0 || position == getItemCount() - 1) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getItemCount() {
            if (decoration == null) {
                return 0;
            }
            return decoration.getItemCount() + 2;
        }
    };
    private WallDecoration decoration;

    public PictureWallRecyclerView(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));

        setAdapter(adapter);
    }

    public void setDecoration(WallDecoration decoration) {
        this.decoration = decoration;
        adapter.notifyDataSetChanged();
    }

    public abstract static class WallDecoration {
        private List<ThumbnailLoader.ThumbnailItem> items;

        public WallDecoration(List<ThumbnailLoader.ThumbnailItem> items) {
            this.items = items;
        }

        public abstract void bindItem(WallViewHolder holder, int pos);

        /**
         * @return number of thumbnail items; the adapter adds an empty
         * spacer at each end, so its total count is this plus 2
         */
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    /**
     * Holder for one thumbnail; its clip fields are copied from a ThumbnailItem at bind time and
     * read later by the loader's background thread.
     */
    public static class WallViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public long clipStart;
        public String type;
        public String source;
        public long clipPosition;
        /**
         * Id of this holder's latest thumbnail request, or -1 before any; the loader removes the
         * older pending request when a new one arrives.
         */
        public int requestId = -1;

        public WallViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    static class SpacerViewHolder extends RecyclerView.ViewHolder {
        private SpacerViewHolder(View view) {
            super(view);
        }
    }
}
