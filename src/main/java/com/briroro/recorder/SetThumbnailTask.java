/*
 * Uploads the locally stored thumbnail image for one video, as an ApiCallTask so that upload
 * failures are reported and rethrown.
 */
package com.briroro.recorder;

import java.io.IOException;

public class SetThumbnailTask extends ApiCallTask {
    private String videoId;

    @Override
    protected Object doRequest() throws IOException {
        return uploadThumbnail();
    }

    public SetThumbnailTask(String videoId) {
        this.videoId = videoId;
    }

    protected Boolean uploadThumbnail() throws IOException {
        String thumbnailPath = StoragePaths.Thumbnail.getPath();

        // Returns false with nothing sent when no thumbnail path is stored. It returns true once
        // the upload call returns.
        if (thumbnailPath == null) {
            return false;
        }
        String base64Image = BitmapUtils.encodeImage(thumbnailPath);

        YoutubeReporter.reportSet("thumbnails", "setThumbnails");
        YouTubeApi.uploadThumbnail(videoId, base64Image, thumbnailPath);
        return true;
    }

}
