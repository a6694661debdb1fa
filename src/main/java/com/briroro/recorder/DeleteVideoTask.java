/*
 * Ends the given video's stream through YouTubeApi.stopStreaming as an ApiCallTask, so failures
 * are reported and rethrown.
 */
package com.briroro.recorder;

import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.io.IOException;

public class DeleteVideoTask extends ApiCallTask {
    private String videoId;

    @Override
    public Object doRequest() throws YouTubeJsonResponseException, IOException {
        return deleteVideo();
    }

    public DeleteVideoTask(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Returns true whenever stopStreaming returns normally. A failure surfaces only as an
     * exception, never as false.
     */
    public Boolean deleteVideo() throws YouTubeJsonResponseException, IOException {
        YouTubeApi.stopStreaming(videoId);
        return true;
    }
}
