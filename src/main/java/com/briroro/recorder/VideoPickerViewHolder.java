/*
 * Grid cell for one video in the picker. The constructor sizes the thumbnail and sends taps on it
 * or on the selection badge to the shared listener. bind loads the thumbnail, always shows the
 * duration and title, and shows the 1-based selection number unless the badge is hidden.
 */
package com.briroro.recorder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class VideoPickerViewHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener {
    /**
     * Replaced on each bind, so clicks report the item the recycled holder currently shows.
     */
    private MediaItem mediaItem;

    private TextView selectView;
    private ImageView thumbView;
    private TextView durationView;
    private TextView nameView;
    private MediaGridAdapter.SelectionListener selectionListener;

    public VideoPickerViewHolder(View itemView, Dimension thumbSize, MediaGridAdapter.SelectionListener listener) {
        super(itemView);
        selectionListener = listener;

        thumbView = itemView.findViewById(R.id.picker_video_thumb);
        ViewGroup.LayoutParams lp = thumbView.getLayoutParams();
        lp.width = thumbSize.getWidth();
        lp.height = thumbSize.getHeight();
        thumbView.setLayoutParams(lp);

        selectView = itemView.findViewById(R.id.picker_video_select);
        durationView = itemView.findViewById(R.id.picker_video_duration);
        nameView = itemView.findViewById(R.id.picker_video_name);
        thumbView.setOnClickListener(this);
        selectView.setOnClickListener(this);
    }

    public void bind(MediaItem mediaItem, boolean hideSelectView) {
        this.mediaItem = mediaItem;

        // Unlike the image cell, no asBitmap step is applied before loading.
        GlideHelper.requestManager(itemView.getContext())
                .load(mediaItem.getPath())
                .centerCrop()
                .placeholder(R.drawable.fenix_local_video_placeholder)
                .error(R.drawable.fenix_local_video_placeholder)
                .into(thumbView);
        durationView.setText(TimeFormatUtil.formatDuration(mediaItem.getDuration()));
        nameView.setText(mediaItem.getTitle());

        if (hideSelectView) {
            selectView.setVisibility(View.GONE);
        } else {
            selectView.setVisibility(View.VISIBLE);
            // -1 means unselected; index 2 shows "3", the third pick.
            int idx = selectionListener.getSelectedIndex(mediaItem);
            boolean checked = idx != -1;
            if (checked) {
                selectView.setText(String.valueOf(idx + 1));
            } else {
                // Cleared so a recycled holder does not keep the previous item's number.
                selectView.setText("");
            }
            selectView.setSelected(checked);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == selectView || v == thumbView) {
            selectionListener.onItemClick(mediaItem);
        }
    }
}
