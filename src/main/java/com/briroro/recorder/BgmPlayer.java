/*
 * Plays the background music that covers a given timeline position, holding a BgmPlayer2 for the
 * current entry. updatePosition and seekTo both run syncMusic first, which finds the entry at that
 * time. If that entry differs from the loaded one under MusicUtils.isSameMusic, the old player is
 * stopped and a new one is created and prepared; otherwise only volume and looping are refreshed
 * in place. state gates start and pause, and stopPlayback resets the player, the state and the
 * current music together.
 */
package com.briroro.recorder;

import java.util.List;

public class BgmPlayer {
    private BgmPlayer2 mediaPlayer;
    /**
     * startPlayback runs only from PREPARED or PAUSED, so a new player must pass through syncMusic
     * first.
     */
    private PlayerState state = PlayerState.STOPED;
    private List<BgmInfo> musicList;
    private BgmPlayer2.ErrorListener errorListener;
    /**
     * A copy of the list entry, so a changed entry in the list can be told apart from what is
     * loaded.
     */
    private BgmInfo currentMusic;

    public void setMusicList(List<BgmInfo> musicList) {
        this.musicList = musicList;
        // Clearing this makes isSameMusic fail on the next sync, so the player is rebuilt even for
        // an unchanged entry.
        currentMusic = null;
    }

    private void syncMusic(int pos) {
        if (musicList == null || musicList.size() == 0) {
            stopPlayback();
            return;
        }
        BgmInfo targetMusic = findMusicAt(musicList, pos);
        // isSameMusic ignores volume and looping, so changes to only those take the else branch
        // and keep playing.
        if (!MusicUtils.isSameMusic(currentMusic, targetMusic)) {
            stopPlayback();
            // A gap in the timeline with no music leaves everything stopped.
            if (targetMusic == null || targetMusic.musicPath == null) {
                return;
            }
            currentMusic = targetMusic.copy();
            // stopPlayback has just set mediaPlayer to null, so this branch runs after every
            // switch of entry.
            if (mediaPlayer == null) {
                prepareMusic(currentMusic);
                applyMusicSettings(currentMusic);
                // On a failed prepare everything is reset, so the next call tries again from
                // scratch.
                if (!mediaPlayer.prepare()) {
                    stopPlayback();
                    return;
                }
                state = PlayerState.PREPARED;
            }
        } else {
            currentMusic.copyFrom(targetMusic);
            Logger.log("VideoEditBGMPlayer", "update music info..");
            applyMusicSettings(currentMusic);
        }
    }

    /**
     * Start is skipped unless state is PREPARED or PAUSED, so repeated calls while PLAYING only
     * resync.
     */
    public void updatePosition(int pos) {
        syncMusic(pos);
        startPlayback();
    }

    private BgmInfo findMusicAt(List<BgmInfo> musicList, int time) {
        return MusicUtils.findMusicAt(musicList, time);
    }

    private void applyMusicSettings(BgmInfo currentMusic) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(currentMusic.musicVolume / 2.0f);
            mediaPlayer.setLooping(currentMusic.looper);
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    private void prepareMusic(BgmInfo currentMusic) {
        mediaPlayer = new BgmPlayer2();
        mediaPlayer.setPath(currentMusic.musicPath);
        mediaPlayer.setErrorListener(new BgmPlayer2.ErrorListener() {
            @Override
            public void onError(BgmPlayer2 bgmPlayer2, Exception e) {
                if (errorListener != null) {
                    errorListener.onError(bgmPlayer2, e);
                }
            }
        });
        // The trimmed bounds are cut to int milliseconds.
        mediaPlayer.setRange((int) currentMusic.musicStartTime, (int) currentMusic.musicEndTime);
        // Stays IDLE until syncMusic's prepare succeeds and sets PREPARED.
        state = PlayerState.IDLE;

    }

    private void startPlayback() {
        if (mediaPlayer == null || (state != PlayerState.PREPARED && state != PlayerState.PAUSED)) {
            Logger.log("VideoEditBGMPlayer", "BGMPlayer state is not PREPARED!");
            return;
        }
        mediaPlayer.start();
        state = PlayerState.PLAYING;
    }

    public void pausePlayback() {
        if (mediaPlayer == null || state != PlayerState.PLAYING) {
            Logger.log("VideoEditBGMPlayer", "Failed to pause,BGMPlayer state is not PLAYING!");
            return;
        }
        mediaPlayer.pause();
        state = PlayerState.PAUSED;
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        state = PlayerState.STOPED;
        mediaPlayer = null;
        currentMusic = null;
    }

    /**
     * Example: time 5000 within an entry whose positionLeft is 3000 seeks to 2000. Playback
     * resumes only if state was PLAYING; a freshly synced player stays PREPARED and paused at the
     * target.
     */
    public void seekTo(int time) {
        syncMusic(time);
        if (currentMusic == null || mediaPlayer == null) {
            stopPlayback();
            return;
        }
        // Position inside the music track
        int target = (int) (time - currentMusic.positionLeft);
        mediaPlayer.pause();
        mediaPlayer.seekTo(target);
        if (isPlaying()) {
            mediaPlayer.start();
        }

    }

    public void setErrorListener(BgmPlayer2.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    enum PlayerState {
        IDLE, PREPARED, PLAYING, PAUSED, STOPED, ERROR,
    }
}
