/*
 * Holds one selectable frame overlay: a thumbnail URL, a download URL and a local file path for
 * each of the three aspect ratios, a premium flag, and two UI flags. The frame tool builds its
 * grid from these items and stores the chosen one on a clip's chromaKey. The renderer then picks
 * one of the three file paths by the timeline's frame type. Equality covers identity and URLs
 * only, so an item with downloaded files still equals the same item before download.
 */
package com.briroro.recorder;

import android.text.TextUtils;

public class FrameItem {

    public long id;
    public String thumbPicUrl;   //Thumbnail URL
    public String landscapeUrl;  //URL for 16:9 resolution
    public String squareUrl;     //URL for 1:1 resolution
    public String portraitUrl;   //URL for 9:16 resolution
    public boolean premium;      //Premium resource
    /**
     * Marks the synthetic "no frame" entry that the tool view puts first in its grid; its id stays
     * at the default 0 and its URLs stay null.
     */
    public boolean isCancelItem;
    public String squareFilePath;     //File for 1:1
    public String portraitFilePath;   //File for 9:16
    public String landscapeFilePath;  //File for 16:9
    /**
     * Set while this item's files are downloading, so the grid shows a progress bar on its cell.
     */
    public boolean downloading;

    @Override
    public boolean equals(Object obj) {
        // Also false for null, since instanceof fails on null.
        if (!(obj instanceof FrameItem)) return false;
        FrameItem item1 = (FrameItem) obj;
        // Compares id, the cancel marker and the four URLs; file paths, premium and downloading
        // are ignored, so two items that differ only in those fields compare equal.
        return item1.id == id
                && item1.isCancelItem == isCancelItem
                && TextUtils.equals(item1.thumbPicUrl, thumbPicUrl)
                && TextUtils.equals(item1.squareUrl, squareUrl)
                && TextUtils.equals(item1.landscapeUrl, landscapeUrl)
                && TextUtils.equals(item1.portraitUrl, portraitUrl);
    }

    /**
     * Copies identity, URLs and file paths; premium and downloading keep this object's own values.
     * A null argument leaves this item unchanged.
     */
    public void copyFrom(FrameItem item) {
        if (item == null) return;
        id                  = item.id;
        isCancelItem        = item.isCancelItem;
        thumbPicUrl         = item.thumbPicUrl;
        squareUrl           = item.squareUrl;
        portraitUrl         = item.portraitUrl;
        landscapeUrl        = item.landscapeUrl;
        squareFilePath      = item.squareFilePath;
        portraitFilePath    = item.portraitFilePath;
        landscapeFilePath   = item.landscapeFilePath;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump with one "name:value" per line, covering every field except
        // premium and downloading.
        return "id:" + id
                + "\nisCancelItem:" + isCancelItem
                + "\nthumbPicUrl:" + thumbPicUrl
                + "\nsquareUrl:" + squareUrl
                + "\nportraitUrl:" + portraitUrl
                + "\nlandscapeUrl:" + landscapeUrl
                + "\nsquareFilePath:" + squareFilePath
                + "\nportraitFilePath:" + portraitFilePath
                + "\nlandscapeFilePath:" + landscapeFilePath;
    }
}
