/*
 * Shows the merge clips as thumbnails and, when showAddItem is set, an add tile at position
 * mediaList.size(). The adapter works on the caller's clip list directly: drag callbacks from
 * MergeItemTouchListener swap entries in that list. Adding and deleting are only reported through
 * MergeMediaListener; this class never adds or removes entries itself. The selection is kept as a
 * clip id and redrawn by a full rebind. Before a picked file is accepted, checkMergeFileSize
 * compares the projected merge size with a 4 GB cap and with free storage.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MergeMediaAdapter extends RecyclerView.Adapter implements MergeItemTouchListener {
    private Context context;
    /**
     * The list is the caller's own list, stored by reference, so swaps in onItemMove change it for
     * the caller too.
     */
    private List<MediaClip> mediaList;
    /**
     * Clip id of the highlighted row. It starts at 0, so a clip whose id is 0 shows as selected
     * until setSelectedId is called.
     */
    private long selectedId;
    private boolean showAddItem = true;
    private MergeMediaListener listener;

    public interface MergeMediaListener {
        void onMediaAdded(ArrayList<MediaItem> result);

        void onMediaDeleted(boolean isSelected, MediaClip mediaClip);

        void onMediaClicked(MediaClip mediaClip);

        void onMediaSelected(MediaClip mediaClip);

        /**
         * Fired when a drag ends, when the add tile is clicked and when a delete dialog opens,
         * each time before the edit itself.
         */
        void onEditStarted();
    }

    public MergeMediaAdapter(Context context, List<MediaClip> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    public void setShowAddItem(boolean showAddItem) {
        this.showAddItem = showAddItem;
    }

    public void setSelectedId(long id) {
        this.selectedId = id;
        // A full rebind is used because both the old and the new highlighted rows need redrawing
        // and their positions are not tracked.
        notifyDataSetChanged();
    }

    public void setListener(MergeMediaListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Type 1 is the add tile and type 2 is a clip row, as chosen by getItemViewType.
        if (type == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fenix_mege_video_and_image_add_item_layout, viewGroup, false);
            return new AddMediaViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fenix_mege_video_and_image_item_layout, viewGroup, false);
            return new MediaViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int type = getItemViewType(i);
        // The add tile has nothing to bind; its click handler is set in its constructor.
        if (type == 2) {
            MediaViewHolder holder = (MediaViewHolder) viewHolder;
            holder.bind(mediaList.get(i));
        }
    }

    @Override
    public int getItemCount() {
        // Example: 4 clips with the add tile shown give 5 rows, with the add tile at position 4.
        return mediaList.size() + (showAddItem ? 1 : 0);
    }

    /**
     * The editor turns stable ids on: a clip row's id is its clip id, the add row's is -1.
     */
    @Override
    public long getItemId(int position) {
        return position < mediaList.size() ? mediaList.get(position).getClipId() : -1;
    }

    @Override
    public int getItemViewType(int position) {
        // The add tile is only the row right after the last clip; with showAddItem false, every
        // position is a clip.
        if (showAddItem && position == mediaList.size()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public boolean canDragItem(int position) {
        // Rejects out-of-range positions, including the add tile at mediaList.size(), and also
        // intro or outro clips, so those rows cannot be picked up.
        return position >= 0 && position < mediaList.size()
                && getItemViewType(position) != 1
                && !mediaList.get(position).isIntroOrOutro();
    }

    @Override
    public void onDragEnd(int position) {
        // NO_POSITION means the drag ended with no adapter position; no edit is reported then.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (listener != null) {
            listener.onEditStarted();
        }
        // The drag event is reported only when the drag ends at a real position.
        MergeEventReporter.reportItemDragClick();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) {
            return false;
        }
        // Both ends must be clip rows, so a move onto the add tile at mediaList.size() fails here.
        if (fromPosition < 0 || fromPosition >= mediaList.size()) {
            return false;
        }
        if (toPosition < 0 || toPosition >= mediaList.size()) {
            return false;
        }
        // Only the target is checked for intro or outro here; dragging such a clip is already
        // refused by canDragItem.
        boolean itemMovable = getItemViewType(fromPosition) != 1
                && !mediaList.get(toPosition).isIntroOrOutro();
        if (itemMovable) {
            // Swaps the two entries. A one-step drag from 1 to 2 in [A, B, C] gives [A, C, B],
            // which matches what notifyItemMoved tells the view.
            Collections.swap(mediaList, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            // True reports that the list changed; false leaves the rows unchanged.
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onItemSelected(int position) {
        // NO_POSITION means no position, so no selection is reported.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position >= 0 && position < mediaList.size()) {
            MediaClip currentItem = mediaList.get(position);
            if (listener != null) {
                listener.onMediaSelected(currentItem);
            }
        }
    }

    /**
     * The add tile: a click opens a multi-select MediaPicker whose picks are handed to
     * onMediaAdded.
     */
    class AddMediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View addIconView;

        AddMediaViewHolder(View itemView) {
            super(itemView);
            addIconView = itemView.findViewById(R.id.merge_media_add_icon);
            addIconView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onEditStarted();
            }
            // Each pick goes through checkMergeFileSize, which returns true, after a warning
            // toast, when the projected merge would be too large or would not fit in storage.
            new MediaPicker.Builder(context)
                    .setSourceType(2)
                    .setMediaType(2)
                    .setPickMode(getPickerMode())
                    .setMultiSelect(true)
                    .setSelectionChecker((MediaPicker.SelectionChecker) MergeMediaAdapter.this::checkMergeFileSize)
                    .setResultListener(result -> {
                        onPickerResult(result);
                    })
                    .start();
            MergeEventReporter.reportItemAddClick();
        }

        private void onPickerResult(ArrayList<MediaItem> result) {
            if (listener != null) {
                listener.onMediaAdded(result);
            }
        }

        /**
         * Counts clips that are not intro or outro. For example, a list holding only an intro
         * counts 0, so the picker gets mode 2.
         */
        private int getPickerMode() {
            int videoCount = 0;
            for (MediaClip mediaItem : mediaList) {
                if (!mediaItem.isIntroOrOutro()) {
                    videoCount += 1;
                }
            }
            if (videoCount > 0) { // at least one non intro/outro clip is already in the list
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * A clip row: shows a thumbnail, a type icon, a duration and a selection frame, and handles
     * taps to select or delete.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DragStateListener {
        private ImageView thumbView;
        private ImageView typeIcon;
        private ImageView deleteButton;
        private TextView durationView;
        private MediaClip boundMedia;
        private View selectedView;
        private View dragBackground;

        private MediaViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.merge_media_thumb);
            thumbView.setOnClickListener(this);
            selectedView = itemView.findViewById(R.id.merge_media_thumb_selected_view);
            dragBackground = itemView.findViewById(R.id.merge_media_thumb_draggable_bg);
            typeIcon = itemView.findViewById(R.id.merge_media_icon);
            deleteButton = itemView.findViewById(R.id.merge_media_delete);
            deleteButton.setOnClickListener(this);
            durationView = itemView.findViewById(R.id.merge_media_duration);
        }

        private String resolveMediaPath(IntroOutroInfo mask) {
            // An intro or outro clip without a mask gets a null path, and that null is then handed
            // to Glide.
            if (mask == null) {
                return null;
            }
            // type 4369 uses the orientation-specific template path
            if (mask.pictureType == 4369) {
                return mask.isVertical ? mask.vTemplatePath : mask.hTemplatePath;
            } else {
                return mask.localSelectedBitmapPath;
            }
        }

        private void bind(MediaClip clip) {
            this.boundMedia = clip;
            // Intro and outro clips take their image from the mask instead of their own path.
            String path = clip.getPath();
            if (clip.isIntroOrOutro()) {
                path = resolveMediaPath(clip.mask);
            }
            // frameOf expects microseconds, so range.start is multiplied by 1000; a start of 2500
            // becomes 2,500,000. A clip with no range uses time 0.
            long thumbTimeUs = clip.range != null ? clip.range.start * 1000 : 0L;
            RequestOptions options = RequestOptions.frameOf(thumbTimeUs)
                    .centerCrop().signature(new ObjectCacheKey(path + thumbTimeUs));
            Glide.with(context).load(path).apply(options).into(thumbView);
            // The highlight depends only on the clip id, so it follows the clip when rows move.
            if (selectedId == clip.getClipId()) {
                selectedView.setVisibility(View.VISIBLE);
            } else {
                selectedView.setVisibility(View.GONE);
            }
            long duration = 0;
            // Video duration comes from TimelineMath.measureLength, and image and intro durations
            // from getTimelinePosition. The branches are checked in that order, and a clip
            // matching none of them shows a duration of 0.
            if (clip.isVideo()) {
                typeIcon.setImageResource(R.drawable.fenix_video_white_icon);
                duration = TimelineMath.measureLength(0, clip);
            } else if (clip.isImage()) {
                typeIcon.setImageResource(R.drawable.fenix_image_white_icon);
                duration = clip.getTimelinePosition();
            } else if (clip.isIntroOrOutro()) {
                typeIcon.setImageResource(R.drawable.fenix_merge_icon_intro_and_outro);
                duration = clip.getTimelinePosition();
            }
            durationView.setText(TimeFormatUtil.formatDuration(duration));
        }

        @Override
        public void onDragStarted() {
            dragBackground.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDragEnded() {
            dragBackground.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (v == thumbView) {
                // Selecting rebinds every row before the listener hears of the click.
                setSelectedId(boundMedia.getClipId());
                if (listener != null) {
                    listener.onMediaClicked(boundMedia);
                }
                MergeEventReporter.reportItemSelectClick();
            } else if (v == deleteButton) {
                showDeleteDialog();
            }
        }

        private void showDeleteDialog() {
            // onEditStarted fires as soon as the dialog opens, even if the user then cancels.
            if (listener != null) {
                listener.onEditStarted();
            }
            View contentView = LayoutInflater.from(context)
                    .inflate(R.layout.fenix_emoji_dialog_layout, null);
            ImageView contentIcon = contentView.findViewById(R.id.emoji_icon);
            contentIcon.setImageResource(R.drawable.fenix_delete_dialog_icon);
            TextView contentTitle = contentView.findViewById(R.id.emoji_title);
            contentTitle.setVisibility(View.GONE);
            TextView contentText = contentView.findViewById(R.id.emoji_message);
            contentText.setText(R.string.fenix_dialog_delete_title);
            // Only the positive button acts; the cancel button has a null listener and just closes
            // the dialog.
            new CustomDialog.CustomDialogBuilder(context)
                    .setTitle(null)
                    .setView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.fenix_common_delete, (dialog, which) -> onDeleteConfirmed(dialog, which))
                    .setNegativeButton(R.string.fenix_common_cancel, null).show();
            // This event is reported when the dialog opens; confirming the delete reports a second
            // one.
            MergeEventReporter.reportItemDeleteClick(boundMedia.mediaType);
        }

        private void onDeleteConfirmed(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            if (listener != null) {
                MergeMediaListener mediaListener = listener;
                MediaClip deletedClip = boundMedia;
                // The flag tells the owner whether the deleted clip was the highlighted one.
                mediaListener.onMediaDeleted(deletedClip != null && deletedClip.clipId
                        == selectedId, boundMedia);
            }
            MergeEventReporter.reportItemDeleteConfirmClick(boundMedia.mediaType);
        }
    }

    /**
     * Returns true to refuse the item after showing a toast, and false to accept it. When
     * enableCheck is false or result is null, the item is accepted without any check.
     */
    public boolean checkMergeFileSize(List<MediaItem> result, MediaItem item, boolean enableCheck) {
        if (!enableCheck) {
            return false;
        }
        if (result == null) {
            return false;
        }
        // The projected size is the new item, plus every clip already in the merge, plus every
        // file already in result; empty paths are skipped.
        long mergeFileSize = 0;
        mergeFileSize += new File(item.getPath()).length();
        for (MediaClip clip : mediaList) {
            if (!TextUtils.isEmpty(clip.getPath())) {
                mergeFileSize += new File(clip.getPath()).length();
            }
        }
        for (MediaItem mediaItem : result) {
            if (!TextUtils.isEmpty(mediaItem.getPath())) {
                mergeFileSize += new File(mediaItem.getPath()).length();
            }
        }
        // Reserve 20 MB of extra space for the merge.
        mergeFileSize += (20 * 1024 * 1024);
        Logger.log("MergeVideoAndImageAdapter", "select merge video and size (KB):" + mergeFileSize / 1024);
        // Output file must stay below 4 GB.
        if (mergeFileSize > 4294967295L) {
            ToastUtils.showLongToast(R.string.fenix_cut_video_max_file_size_tip);
            return true;
        } else {
            long totalSpace = StoragePaths.getTotalSpace();
            long availableSpace = StoragePaths.getAvailableSpace();
            // A total space of 0 is treated as no usable storage, and so is free space below the
            // projected size.
            if ((totalSpace == 0) || (availableSpace < mergeFileSize)) {
                ToastUtils.showLongToast(R.string.fenix_cut_video_no_space);
                return true;
            } else {
                return false;
            }
        }
    }
}
