/*
 * Holds one picture overlay's placement on the wall and its time span as a plain mutable record.
 * PictureWallController writes centerX, centerY and width as fractions of the wall's size, and
 * aspectRatio as width over height. PictureWallPlayerListener compares startTime and endTime with
 * the playback position.
 */
package com.briroro.recorder;

import android.text.TextUtils;

public class PictureInfo {
    public long itemId;
    public float centerX;
    public float centerY;
    public float rotate;
    public float width;
    public float aspectRatio; // width / height
    public String path;
    public String pictureName;
    public int trackIndex;
    public long startTime;
    public long endTime;

    /**
     * Overwrites every field, itemId included, so the target becomes a field-for-field copy of
     * info.
     */
    public void copyFrom(PictureInfo info) {
        itemId = info.itemId;
        centerX = info.centerX;
        centerY = info.centerY;
        width = info.width;
        aspectRatio = info.aspectRatio;
        rotate = info.rotate;
        path = info.path;
        pictureName = info.pictureName;
        trackIndex = info.trackIndex;
        startTime = info.startTime;
        endTime = info.endTime;
    }

    @Override
    public boolean equals(Object obj) {
        // itemId is not compared, so two records that differ only in id are equal. Float fields go
        // through ListUtils.floatEquals, and strings through TextUtils.equals, which treats two
        // nulls as equal.
        if (obj == null || !(obj instanceof PictureInfo)) {
            return false;
        }
        PictureInfo info = (PictureInfo) obj;
        return ListUtils.floatEquals(centerX, info.centerX)
                && ListUtils.floatEquals(centerY, info.centerY)
                && ListUtils.floatEquals(rotate, info.rotate)
                && ListUtils.floatEquals(width, info.width)
                && ListUtils.floatEquals(aspectRatio, info.aspectRatio)
                && TextUtils.equals(path, info.path)
                && TextUtils.equals(pictureName, info.pictureName)
                && trackIndex == info.trackIndex
                && startTime == info.startTime
                && endTime == info.endTime;
    }

    /**
     * Float fields are left out because equals compares them through ListUtils.floatEquals.
     */
    @Override
    public int hashCode() {
        // Hashes only fields that equals compares exactly. A null path or name counts as 0, and
        // each long is folded to an int by XORing its high and low halves.
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (pictureName != null ? pictureName.hashCode() : 0);
        result = 31 * result + trackIndex;
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Writes one name:value pair per line, with itemId under the label id.
        StringBuilder sb = new StringBuilder();
        sb.append("id:").append(itemId).append("\n");
        sb.append("centerX:").append(centerX).append("\n");
        sb.append("centerY:").append(centerY).append("\n");
        sb.append("width:").append(width).append("\n");
        sb.append("aspectRatio:").append(aspectRatio).append("\n");
        sb.append("rotate:").append(rotate).append("\n");
        sb.append("path:").append(path).append("\n");
        sb.append("pictureName:").append(pictureName).append("\n");
        sb.append("trackIndex:").append(trackIndex).append("\n");
        sb.append("startTime:").append(startTime).append("\n");
        sb.append("endTime:").append(endTime).append("\n");
        return sb.toString();
    }
}
