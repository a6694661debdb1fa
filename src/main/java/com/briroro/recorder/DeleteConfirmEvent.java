package com.briroro.recorder;

/** An image watermark item: the image file's path. */
public class DeleteConfirmEvent extends BaseItemInfo {
    public String path;

    @Override
    public String getType() {
        return "ImageItemInfo";
    }
}
