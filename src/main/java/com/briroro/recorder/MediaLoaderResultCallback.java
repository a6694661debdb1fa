package com.briroro.recorder;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

/**
 * MediaResultCallback.
 */
public final class MediaLoaderResultCallback implements MediaLoader.MediaResultCallback {
    private final boolean[] selectedImages;
    private final ArrayList images;
    private final boolean[] selectedVideos;
    private final MediaLoader.MediaResultCallback callback;
    private final FragmentActivity fragment;

    /**
     * Stores references, not copies, so later changes the caller makes to the arrays or list are
     * seen when the result arrives.
     */
    public MediaLoaderResultCallback(boolean[] selectedImages, ArrayList images, boolean[] selectedVideos, MediaLoader.MediaResultCallback callback, FragmentActivity fragment) {
        this.selectedImages = selectedImages;
        this.images = images;
        this.selectedVideos = selectedVideos;
        this.callback = callback;
        this.fragment = fragment;
    }

    @Override
    public final void onResultCallback(ArrayList result) {
        // Forwards all captured state plus the loaded result to MediaLoader.onImagesLoaded.
        MediaLoader.onImagesLoaded(this.selectedImages, this.images, this.selectedVideos, this.callback, this.fragment, result);
    }
}
