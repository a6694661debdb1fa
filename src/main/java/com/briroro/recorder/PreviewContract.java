/*
 * Contract for a preview view: prepare, start, stop and destroyView drive its life, getView
 * exposes it, and the remaining hooks default to doing nothing.
 */
package com.briroro.recorder;

import android.content.Intent;
import android.view.View;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public interface PreviewContract {
    void prepare();

    void start();

    void stop();

    void destroyView();

    /**
     * Default wiring sets the output mode and render mode on the player before handing it the
     * timeline.
     */
    default void attachPlayer(MergeMediaPlayer player, int outputMode,
                              int renderMode, Timeline timeline) {
        player.setTranslationMode(outputMode);
        player.setRenderMode(renderMode);
        player.setDataSource(timeline);
    }

    default void handleActivityResult(int requestCode, Intent data) {
    }

    View getView();

    default void onItemChanged(MediaClip mediaClip) {
    }

    default void setPaused(boolean paused) {
    }

    default void onSeekChanged(int position) {
    }

    default void onDestroy() {
    }

    default void onResume() {
    }

    default void onPause() {
    }
}
