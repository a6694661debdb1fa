package com.briroro.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;

/**
 * The picker's online page. No online music catalogue is served here, so its list holds no
 * folders and shows only the rows the adapter has (none).
 */
public class OnlineMusicFragment extends BaseTrackedFragment {
    /** Set once the user accepts playing or downloading over mobile data. */
    public static boolean allowMobileNetwork = false;
    private final OnlineAdapter adapter = new OnlineAdapter();
    private MusicSelectListener musicSelectListener;

    public void setMusicSelectListener(MusicSelectListener listener) {
        this.musicSelectListener = listener;
    }

    public OnlineAdapter getAdapter() {
        return adapter;
    }

    /** Shows this page's title in the picker, as the local page does. */
    public void sendTitle() {
        Intent intent = new Intent("android.support.v4.action.SET_TITLE");
        intent.putExtra(Intent.EXTRA_TITLE, isAdded() ? getString(R.string.fenix_online_music) : null);
        LocalBroadcaster.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    public static class OnlineAdapter extends GroupedAdapter<RecyclerView.ViewHolder> {
        OnlineAdapter() {
            folders = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MusicItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fenix_picker_audio_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((MusicItemViewHolder) holder).bind((MusicItem) folders.get(groupIndex).getItems().get(position), position, groupIndex);
        }

        @Override
        public int getItemCount() {
            return folders.isEmpty() ? 0 : folders.get(groupIndex).getItems().size();
        }

        public int indexOfItem(MusicItem item) {
            return folders.isEmpty() ? -1 : folders.get(0).getItems().indexOf(item);
        }

        public int indexInFolder(MusicItem item) {
            return folders.isEmpty() ? -1 : folders.get(item.getFolderIndex()).getItems().indexOf(item);
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }
}
