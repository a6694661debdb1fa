/*
 * Drives BgmPlayer from the merged-video player. Timeline changes load the timeline's titles as
 * the music list, and position callbacks pass the current position while the video is playing.
 * Status callbacks pause the music, or re-seek it to lastPosition when the video starts playing.
 * hasMusic is refreshed from the list before each decision, and audio errors move to the UI
 * thread, where a toast is shown, the music stops and the video pauses.
 */
package com.briroro.recorder;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.List;

public class MergeBgmController extends MergePlayerController {
    private final BgmPlayer bgmPlayer = new BgmPlayer();
    /**
     * The last position forwarded; playing status seeks the music back to it.
     */
    private long lastPosition;
    private List<BgmInfo> musicList;
    /**
     * Until a list is loaded, refreshPlayState does nothing and hasMusic stays false.
     */
    private boolean listLoaded;
    private boolean hasMusic;

    public MergeBgmController(MergeMediaPlayer player) {
        super(player);
        bgmPlayer.setErrorListener(this::onAudioError);
        this.player.addStatusListener(this::onPlayerStatus);
    }

    private void onAudioError(BgmPlayer2 audioPlayer, Exception e) {
        // The error reaction touches UI and both players, so it is posted to the UI thread.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(R.string.fenix_play_audio_error);
                bgmPlayer.stopPlayback();
                player.pause();

            }
        });

    }

    private void onPlayerStatus(int status) {
        refreshPlayState();
        if (ready && hasMusic) {
            // Paused and normal pause the music, playing resyncs it to the last position
            if (status == MergeRender.STATUS_PAUSED || status == MergeRender.STATUS_NORMAL) {
                bgmPlayer.pausePlayback();
            } else if (status == MergeRender.STATUS_PLAYING) {
                bgmPlayer.seekTo((int) lastPosition);
            }
        }
    }


    @Override
    public void onTimelineChanged(Timeline timeline) {
        loadMusicList(timeline);
    }

    @Override
    public void onPositionChanged(Timeline timeline, long currentPosition) {
        if (!isReady()) {
            return;
        }
        refreshPlayState();
        // Repeated reports of the same position are ignored.
        if (lastPosition == currentPosition) {
            return;
        }
        lastPosition = currentPosition;
        if (hasMusic && player.getStatus() == MergeRender.STATUS_PLAYING) {
            bgmPlayer.updatePosition((int) lastPosition);
        }
    }

    private void loadMusicList(Timeline timeline) {
        // When not ready, music is stopped and the list is left unchanged.
        if (!ready) {
            bgmPlayer.stopPlayback();
            return;
        }
        listLoaded = true;
        musicList = timeline.titles;
        refreshPlayState();
        bgmPlayer.setMusicList(musicList);
    }

    private void refreshPlayState() {
        if (!listLoaded) {
            return;
        }
        // An empty list pauses any music and turns off the hasMusic paths in both callbacks.
        if (musicList.isEmpty()) {
            bgmPlayer.pausePlayback();
            hasMusic = false;
        } else {
            hasMusic = true;
        }
    }
}
