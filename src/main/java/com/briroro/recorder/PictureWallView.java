package com.briroro.recorder;

import android.content.Context;

/**
 * The wall that shows the picture overlays over the video.
 */
public class PictureWallView extends DecorWallView<PictureWallItem> {
    public PictureWallView(Context context) {
        super(context);
    }

    public void setCloseHandleDrawables(int normal, int pressed) {
        setHandle(0, normal, pressed);
    }

    public void setTimeEditHandleDrawables(int normal, int pressed) {
        setHandle(1, normal, pressed);
    }

    public void setScaleHandleDrawables(int normal, int pressed) {
        setHandle(2, normal, pressed);
    }
}
