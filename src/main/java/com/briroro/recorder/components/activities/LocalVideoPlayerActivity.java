package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.module.player.FenixVideoPlayer;
import com.fenix.videoeditor.screenrecorder.R;

/**
 * Plays one local video in FenixVideoPlayer: it starts once prepared, and its controller's button
 * pauses and resumes it and its bar seeks.
 */
public class LocalVideoPlayerActivity extends BaseTrackedActivity {
    private FenixVideoPlayer player;

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, LocalVideoPlayerActivity.class);
        intent.putExtra("path", path);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_local_video_player);
        player = findViewById(R.id.local_player);
        // cancelFade starts playback, applyStatusBarMargin pauses it.
        player.setOnPreparedListener(mp -> player.cancelFade());
        player.setOnPauseClickListener(v -> {
            if (player.isPlaying()) {
                player.applyStatusBarMargin();
            } else {
                player.cancelFade();
            }
        });
        player.setVideoPath(getIntent().getStringExtra("path"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player.isPlaying()) {
            player.applyStatusBarMargin();
        }
    }

    @Override
    protected void onDestroy() {
        player.stopPlayback();
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }
}
