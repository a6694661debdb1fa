package com.briroro.recorder;

import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The selection of a picker fragment: the media loaded (as the picker hands them back, VideoItem
 * or ImageItem), the ones its grid shows now and, in tap order, the ones chosen. The grid works on
 * the MediaItem rows the queries read; each stands for one loaded medium.
 */
public class SelectionManager {

    public interface OnItemCheckListener {
        /** checked is the state before the tap; return false to keep it. */
        boolean onItemChecking(String id, boolean checked, List<MediaInfo> checkedMedias);
    }

    public interface OnSingleSelectListener {
        boolean onSingleItemChosen(int position, MediaInfo item);
    }

    public interface OnPreviewListener {
        void onPreviewRequested(View view, int index);
    }

    private final List<MediaInfo> allItems = new ArrayList<>();
    private final IdentityHashMap<MediaItem, MediaInfo> infos = new IdentityHashMap<>();
    private final IdentityHashMap<MediaInfo, MediaItem> rows = new IdentityHashMap<>();
    private final ArrayList<MediaItem> shown = new ArrayList<>();
    private MediaGridAdapter adapter;

    void add(MediaItem row, MediaInfo info) {
        allItems.add(info);
        infos.put(row, info);
        rows.put(info, row);
    }

    ArrayList<MediaItem> getShownRows() {
        return shown;
    }

    /** The grid shows these media next, in this order. */
    void show(List<MediaInfo> media) {
        shown.clear();
        for (MediaInfo info : media) {
            shown.add(rows.get(info));
        }
    }

    void setAdapter(MediaGridAdapter adapter) {
        this.adapter = adapter;
    }

    MediaInfo toInfo(MediaItem row) {
        return infos.get(row);
    }

    /** The media the grid shows, in grid order. */
    public List<MediaInfo> getItems() {
        return toInfos(shown);
    }

    public List<MediaInfo> getSelectedItems() {
        return adapter == null ? new ArrayList<MediaInfo>() : toInfos(adapter.getSelectedItems());
    }

    public int getSelectedCount() {
        return adapter == null ? 0 : adapter.getSelectedItems().size();
    }

    public void clearSelection() {
        if (adapter != null) {
            adapter.getSelectedItems().clear();
        }
    }

    public MediaInfo findByPath(String path) {
        for (MediaInfo info : allItems) {
            if (TextUtils.equals(info.getPath(), path)) {
                return info;
            }
        }
        return null;
    }

    public void addSelected(MediaInfo item) {
        MediaItem row = rows.get(item);
        if (adapter != null && row != null && !adapter.getSelectedItems().contains(row)) {
            adapter.getSelectedItems().add(row);
        }
    }

    public void notifySelectionChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    List<MediaInfo> toInfos(List<MediaItem> list) {
        List<MediaInfo> result = new ArrayList<>();
        for (MediaItem row : list) {
            result.add(infos.get(row));
        }
        return result;
    }
}
