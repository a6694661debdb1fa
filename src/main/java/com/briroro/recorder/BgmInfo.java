/*
 * Holds one background-music placement: the source file, the trimmed section of that file
 * (musicStartTime to musicEndTime), the timeline span it covers (positionLeft to positionRight),
 * its volume, looping flag and track index. copy builds a new instance through copyFrom, so a
 * holder can keep a snapshot that later edits to the list entry do not change.
 */
package com.briroro.recorder;

import android.text.TextUtils;

public class BgmInfo {

    public long id;
    public String musicPath;
    public String musicName;
    public long musicStartTime;
    public long musicEndTime;
    /**
     * Inclusive timeline bounds: MusicUtils.isInRange matches time t when positionLeft <= t <=
     * positionRight, and BgmPlayer.seekTo subtracts positionLeft to find the offset to seek to.
     */
    public long positionLeft;
    public long positionRight;
    /**
     * BgmPlayer passes half of this to the audio player, so 1.0 plays at 0.5.
     */
    public float musicVolume;
    public boolean looper;
    public int trackIndex;

    public void copyFrom(BgmInfo info) {
        id = info.id;
        musicPath = info.musicPath;
        musicName = info.musicName;
        musicStartTime = info.musicStartTime;
        musicEndTime = info.musicEndTime;
        positionLeft = info.positionLeft;
        positionRight = info.positionRight;
        musicVolume = info.musicVolume;
        looper = info.looper;
        trackIndex = info.trackIndex;
    }

    public BgmInfo copy() {
        BgmInfo info = new BgmInfo();
        info.copyFrom(this);
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BgmInfo)) {
            return false;
        }

        BgmInfo bgmInfo = (BgmInfo) o;

        // Compares every field except id; volume goes through ListUtils.floatEquals instead of ==.
        return TextUtils.equals(musicPath, bgmInfo.musicPath)
                && TextUtils.equals(musicName, bgmInfo.musicName)
                && musicStartTime == bgmInfo.musicStartTime
                && musicEndTime == bgmInfo.musicEndTime
                && positionLeft == bgmInfo.positionLeft
                && positionRight == bgmInfo.positionRight
                && ListUtils.floatEquals(musicVolume, bgmInfo.musicVolume)
                && looper == bgmInfo.looper
                && trackIndex == bgmInfo.trackIndex;
    }

    @Override
    public String toString() {
        return "id:" + id + "\n"
                + "musicPath:" + musicPath + "\n"
                + "musicName:" + musicName + "\n"
                + "musicStartTime:" + musicStartTime + "\n"
                + "musicEndTime:" + musicEndTime + "\n"
                + "positionLeft:" + positionLeft + "\n"
                + "positionRight:" + positionRight + "\n"
                + "musicVolume:" + musicVolume + "\n"
                + "looper:" + looper + "\n"
                + "trackIndex:" + trackIndex + "\n";
    }

}
