/*
 * Lists CameraFrame items like CameraFrameAdapter, but picks a portrait or horizontal item layout
 * when each row is created. Both layouts must supply the four view ids that the holder looks up.
 * setFrames replaces the list, each bind loads the image by frameType and sets the badges, and
 * image taps go to the item's own listener.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class TransparentFrameAdapter extends RecyclerView.Adapter {

    private List<CameraFrame> frames = new ArrayList<>();

    public void setFrames(List<CameraFrame> items) {
        // The items are copied, so the caller's list can change without affecting this adapter
        // until the next setFrames.
        frames.clear();
        frames.addAll(items);
        notifyDataSetChanged();
    }

    public TransparentFrameViewHolder createFrameViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Orientation is checked only when a holder is created; existing holders keep the layout
        // they were inflated with.
        if (DeviceInfo.isPortrait(parent.getContext())) {
            view = inflater.inflate(R.layout.fenix_camera_frame_transparent_recyclerview_item, parent, false);
        } else {
            view = inflater.inflate(R.layout.fenix_camera_frame_transparent_recyclerview_horizontal_item, parent, false);
        }
        return new TransparentFrameViewHolder(view);
    }


    public void bindFrameViewHolder(TransparentFrameViewHolder viewHolder, int position) {
        viewHolder.bind(frames.get(position), position);
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFrameViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder w, int pos) {
        // The cast holds because onCreateViewHolder only returns TransparentFrameViewHolder.
        bindFrameViewHolder((TransparentFrameViewHolder) w, pos);
    }

    static class TransparentFrameViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private ImageView imageView;
        private ImageView vipBadge;
        private ImageView selectedBadge;
        private View loadingView;

        public TransparentFrameViewHolder(View itemView) {
            super(itemView);
            // Keeps the application context rather than the hosting Activity.
            context = itemView.getContext().getApplicationContext();
            imageView = itemView.findViewById(R.id.camera_frame_image_view);
            vipBadge = itemView.findViewById(R.id.camera_frame_image_vip);
            selectedBadge = itemView.findViewById(R.id.camera_frame_image_selected);
            loadingView = itemView.findViewById(R.id.camera_frame_image_loading);
        }

        public void bind(CameraFrame item, int position) {
            // Types 1 and 2 load a drawable resource id and type 3 a file path. Other types leave
            // the previous image in a recycled row.
            if (item.frameType == 1) {
                GlideHelper.requestManager(context).load(Integer.valueOf(item.imageResId)).into(imageView);
            } else if (item.frameType == 2) {
                GlideHelper.requestManager(context).load(Integer.valueOf(item.imageResId)).into(imageView);
            } else if (item.frameType == 3) {
                GlideHelper.requestManager(context).load(item.imagePath).into(imageView);
            }

            // Setting each badge both ways clears state left over from a recycled row.
            loadingView.setVisibility(item.loading ? View.VISIBLE : View.GONE);
            selectedBadge.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            vipBadge.setVisibility(item.premium ? View.VISIBLE : View.GONE);

            // The listener gets the position this row was bound at.
            imageView.setOnClickListener(view -> dispatchClick(item, position,view));
        }

        private static void dispatchClick(CameraFrame item, int pos, View v){
            // Items with no listener ignore taps.
            if (item.listener != null){
                item.listener.onItemClick(item, pos);
            }
        }
    }



}
