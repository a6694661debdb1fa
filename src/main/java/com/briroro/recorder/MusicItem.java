package com.briroro.recorder;

import android.os.Parcel;

/**
 * A track of the music picker: an audio MediaInfo with its folder, album, preview play state and,
 * for an online track, its download state and progress. The picker returns it as a parcel under
 * "SELECTED_MEDIAS".
 */
public class MusicItem extends MediaInfo {

    public enum PlayState {
        STOPPED, PREPARED, PLAYING, ERROR
    }

    public enum DownloadState {
        COMPLETED, PREPARED, DOWNLOADING
    }

    private int folderIndex;
    private int albumId;
    private PlayState playState = PlayState.STOPPED;
    private DownloadState downloadState = DownloadState.COMPLETED;
    private int progress;
    private boolean downloaded;

    public MusicItem() {
        setMediaType(MediaType.AUDIO);
    }

    protected MusicItem(Parcel in) {
        super(in);
        folderIndex = in.readInt();
        albumId = in.readInt();
        playState = PlayState.values()[in.readInt()];
        downloadState = DownloadState.values()[in.readInt()];
        progress = in.readInt();
        downloaded = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(folderIndex);
        dest.writeInt(albumId);
        dest.writeInt(playState.ordinal());
        dest.writeInt(downloadState.ordinal());
        dest.writeInt(progress);
        dest.writeInt(downloaded ? 1 : 0);
    }

    public static final Creator<MusicItem> CREATOR = new Creator<MusicItem>() {
        @Override
        public MusicItem createFromParcel(Parcel in) {
            return new MusicItem(in);
        }

        @Override
        public MusicItem[] newArray(int size) {
            return new MusicItem[size];
        }
    };

    public int getFolderIndex() {
        return folderIndex;
    }

    public void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public void setPlayState(PlayState playState) {
        this.playState = playState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
