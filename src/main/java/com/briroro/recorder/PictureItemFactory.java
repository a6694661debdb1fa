package com.briroro.recorder;

import java.io.File;

/**
 * Makes the pictures tab's item for a stored picture. The kind comes from the names the app saves
 * under: ".gif" for GIFs, "_rmedited" for edited and stitched pictures, the rest are originals.
 */
public class PictureItemFactory {

    public static PictureItem create(MediaFile media) {
        String path = media.getPath();
        String name = new File(path).getName().toLowerCase();
        PictureItem.PictureType type;
        if (name.endsWith(".gif")) {
            type = PictureItem.PictureType.GIF;
        } else if (name.contains("_rmedited")) {
            type = PictureItem.PictureType.EDIT;
        } else {
            type = PictureItem.PictureType.ORIGIN;
        }
        return new PictureItem(path, type, new File(path).lastModified());
    }
}
