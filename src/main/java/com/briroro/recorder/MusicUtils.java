/*
 * Static helpers BgmPlayer uses to pick the music entry at a timeline time and to decide whether a
 * new entry needs the player rebuilt.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import java.util.List;

public class MusicUtils {
    /**
     * Returns the first entry, in list order, whose inclusive span holds the time, or null. With
     * spans [0,1000] and [1000,2000], time 1000 returns the first.
     */
    public static BgmInfo findMusicAt(List<BgmInfo> musicList, int time) {
        for (BgmInfo music : musicList) {
            if (isInRange(music, time)) {
                return music;
            }
        }
        return null;
    }

    public static boolean isInRange(BgmInfo music, int time) {
        if (music == null) {
            return false;
        }
        return time >= music.positionLeft && time <= music.positionRight;
    }

    /**
     * Either side null gives false; volume, looping, timeline positions and trackIndex are not
     * compared.
     */
    public static boolean isSameMusic(BgmInfo currentMusic, BgmInfo targetMusic) {
        return currentMusic != null
                && targetMusic != null
                && currentMusic.id == targetMusic.id
                && TextUtils.equals(currentMusic.musicPath, targetMusic.musicPath)
                && TextUtils.equals(currentMusic.musicName, targetMusic.musicName)
                && currentMusic.musicStartTime == targetMusic.musicStartTime
                && currentMusic.musicEndTime == targetMusic.musicEndTime;
    }

}
