package com.briroro.recorder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * A local music row: play state, name, duration and the add button.
 */
public class MusicItemViewHolder extends RecyclerView.ViewHolder {
    private final ImageView playState;
    private final TextView name;
    private final TextView duration;
    private final View add;
    private MusicSelectListener listener;
    private MusicItem item;
    private int position;
    private int groupIndex;

    public MusicItemViewHolder(View itemView) {
        super(itemView);
        playState = itemView.findViewById(R.id.music_play_state);
        name = itemView.findViewById(R.id.music_name);
        duration = itemView.findViewById(R.id.music_duration);
        add = itemView.findViewById(R.id.music_add);
        itemView.setOnClickListener(v -> {
            if (listener != null && item != null) {
                listener.onPlayMusic(false, groupIndex, position, item);
            }
        });
        add.setOnClickListener(v -> {
            if (listener != null && item != null) {
                listener.onAddMusic(false, groupIndex, position, item);
            }
        });
    }

    public void bind(MusicItem item, int position, int groupIndex) {
        this.item = item;
        this.position = position;
        this.groupIndex = groupIndex;
        name.setText(item.getName());
        duration.setText(TimeFormatUtil.formatDuration(item.getDuration()));
        playState.setImageResource(item.getPlayState() == MusicItem.PlayState.PLAYING
                ? R.drawable.fenix_bgm_pause_selector : R.drawable.fenix_bgm_play_selector);
    }

    public void setMusicSelectListener(MusicSelectListener listener) {
        this.listener = listener;
    }
}
