package com.briroro.recorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The grid of MediaPickerActivity: loads the device's videos (DATA_TYPE 0) or pictures (any other
 * type) through MediaLoader, groups them by folder, and hands taps to the picker's listeners. With
 * MAX_COUNT 1 a tap chooses the item; otherwise it checks or unchecks it.
 */
public class PickerFragment extends Fragment {

    public interface FolderLoadListener<T> {
        /** null when the media could not be read (no storage permission). */
        void onFoldersLoaded(List<MediaFolder<T>> folders);
    }

    public interface FolderSelectListener {
        void onFolderSelected(int position, MediaFolder folder);
    }

    private final SelectionManager selectionManager = new SelectionManager();
    private FolderLoadListener folderLoadListener;
    private SelectionManager.OnItemCheckListener onItemCheckListener;
    private SelectionManager.OnSingleSelectListener onSingleSelectListener;
    private SelectionManager.OnPreviewListener onPreviewListener;
    private RecyclerView recyclerView;
    private int maxCount;

    public void setFolderLoadListener(FolderLoadListener listener) {
        folderLoadListener = listener;
    }

    public void setOnItemCheckListener(SelectionManager.OnItemCheckListener listener) {
        onItemCheckListener = listener;
    }

    public void setOnSingleSelectListener(SelectionManager.OnSingleSelectListener listener) {
        onSingleSelectListener = listener;
    }

    public void setOnPreviewListener(SelectionManager.OnPreviewListener listener) {
        onPreviewListener = listener;
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), 3));
        return recyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        maxCount = args.getInt("MAX_COUNT", 9);
        final int dataType = args.getInt("DATA_TYPE", 0);
        final boolean showGif = args.getBoolean("SHOW_GIF", true);
        MediaLoader.MediaResultCallback callback = new MediaLoader.MediaResultCallback() {
            @Override
            public void onResultCallback(ArrayList<MediaItem> list) {
                onMediaLoaded(list, dataType, showGif);
            }
        };
        if (dataType == 0) {
            MediaLoader.loadVideos(getActivity(), callback);
        } else {
            MediaLoader.loadImages(getActivity(), callback);
        }
    }

    private void onMediaLoaded(ArrayList<MediaItem> list, int dataType, boolean showGif) {
        if (!isAdded()) {
            return;
        }
        if (list == null) {
            if (folderLoadListener != null) {
                folderLoadListener.onFoldersLoaded(null);
            }
            return;
        }
        MediaFolder<MediaInfo> all = new MediaFolder<>(getString(dataType == 0
                ? R.string.fenix_all_videos : R.string.fenix_all_images));
        LinkedHashMap<String, MediaFolder<MediaInfo>> buckets = new LinkedHashMap<>();
        for (MediaItem row : list) {
            if (!showGif && "image/gif".equals(row.getMimeType())) {
                continue;
            }
            MediaInfo info = dataType == 0 ? new VideoItem() : new ImageItem();
            info.setId(row.getId());
            info.setPath(row.getPath());
            info.setDisplayName(row.getTitle());
            info.setDimension(row.getWidth(), row.getHeight());
            info.setDuration(row.getDuration());
            info.setDateAdded(row.getDateAdded());
            selectionManager.add(row, info);
            all.getItems().add(info);
            MediaFolder<MediaInfo> folder = buckets.get(row.getBucket());
            if (folder == null) {
                folder = new MediaFolder<>(row.getBucket());
                buckets.put(row.getBucket(), folder);
            }
            folder.getItems().add(info);
        }
        List<MediaFolder<MediaInfo>> folders = new ArrayList<>();
        folders.add(all);
        folders.addAll(buckets.values());
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        MediaGridAdapter adapter = new MediaGridAdapter(getContext(), selectionManager.getShownRows(),
                new Dimension(size, size), maxCount == 1, maxCount);
        adapter.setOnItemCheckListener(new MediaGridAdapter.OnItemCheckListener() {
            @Override
            public boolean onItemCheck(ArrayList<MediaItem> selectedItems, MediaItem item, boolean select) {
                return onItemTapped(selectedItems, item, select);
            }
        });
        selectionManager.setAdapter(adapter);
        selectionManager.show(all.getItems());
        recyclerView.setAdapter(adapter);
        if (getArguments() != null && getArguments().getBoolean("PREVIEW_ENABLED", false)) {
            // With preview on, a tap on a picture opens it; its check box still picks it.
            recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(final View view) {
                    view.findViewById(R.id.picker_video_thumb).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = recyclerView.getChildAdapterPosition(view);
                            if (onPreviewListener != null && position != RecyclerView.NO_POSITION) {
                                onPreviewListener.onPreviewRequested(v, position);
                            }
                        }
                    });
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            });
        }
        if (folderLoadListener != null) {
            folderLoadListener.onFoldersLoaded(folders);
        }
    }

    private boolean onItemTapped(ArrayList<MediaItem> selectedItems, MediaItem row, boolean select) {
        MediaInfo info = selectionManager.toInfo(row);
        if (maxCount == 1) {
            int position = selectionManager.getShownRows().indexOf(row);
            return onSingleSelectListener == null || onSingleSelectListener.onSingleItemChosen(position, info);
        }
        return onItemCheckListener == null
                || onItemCheckListener.onItemChecking(info.getPath(), !select, selectionManager.toInfos(selectedItems));
    }

    public void onFolderSelected(int position, MediaFolder folder) {
        selectionManager.show(folder.getItems());
        selectionManager.notifySelectionChanged();
    }

    /** The picker's grid as the factory makes it, taking the folder the activity's popup picks. */
    public static class Grid extends PickerFragment implements FolderSelectListener {
    }
}
