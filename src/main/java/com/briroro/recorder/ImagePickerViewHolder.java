/*
 * Grid cell for one picker entry. The constructor sizes the thumbnail and sends taps on it or on
 * the selection badge to the shared selection listener. bind fills the cell for whichever item the
 * recycled holder now shows, drawing a duration only for videos and a 1-based selection number.
 */
package com.briroro.recorder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class ImagePickerViewHolder
        extends RecyclerView.ViewHolder
        implements android.view.View.OnClickListener {
    /**
     * Set on every bind, so a click reports the item currently shown rather than one the holder
     * showed earlier.
     */
    private MediaItem mediaItem;

    private TextView selectView;
    private ImageView thumbView;
    private TextView durationView;
    private TextView nameView;
    private MediaGridAdapter.SelectionListener selectionListener;
    
    public ImagePickerViewHolder(View itemView, Dimension thumbSize, MediaGridAdapter.SelectionListener selectionListener) {
        super(itemView);
        this.selectionListener = selectionListener;
        thumbView = itemView.findViewById(R.id.picker_video_thumb);
        // Applied once per holder; bind never resizes the thumbnail.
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

        GlideHelper.requestManager(itemView.getContext()).asBitmap()
                .load(mediaItem.getPath())
                .centerCrop()
                .placeholder(R.drawable.fenix_picker_image_placeholder)
                .error(R.drawable.fenix_picker_image_placeholder)
                .into(thumbView);
        if (mediaItem.isVideo()) {
            durationView.setText(TimeFormatUtil.formatDuration(mediaItem.getDuration()));
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
        }
        nameView.setText(mediaItem.getTitle());

        if (hideSelectView) {
            selectView.setVisibility(View.GONE);
        } else {
            selectView.setVisibility(View.VISIBLE);
            // getSelectedIndex returns -1 for an unselected item. Otherwise the badge shows its
            // 0-based index plus one, so the first pick reads "1".
            int idx = selectionListener.getSelectedIndex(mediaItem);
            boolean checked = idx != -1;
            if (checked) {
                selectView.setText(String.valueOf(idx + 1));
            } else {
                // Clearing the text matters because a recycled holder may still show the number of
                // the item it held before.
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
