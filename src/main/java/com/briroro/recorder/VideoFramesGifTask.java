package com.briroro.recorder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * The video-to-GIF conversion of GifConvertView's range: frames taken from the video every
 * 1000 / fps ms between start and end (ms), scaled to at most maxWidth wide and written by
 * AnimatedGifWriter. Progress counts frames; the last report has current equal to all.
 */
public class VideoFramesGifTask implements GifConvertTask {
    private final long startMs;
    private final long endMs;
    private final int fps;
    private final int maxWidth;

    public VideoFramesGifTask(long startMs, long endMs, int fps, int maxWidth) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.fps = fps;
        this.maxWidth = maxWidth;
    }

    @Override
    public void convert(String videoPath, String gifPath, ProgressListener listener) {
        int delay = 1000 / fps;
        int all = (int) Math.max(1, (endMs - startMs) / delay);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AnimatedGifWriter writer = new AnimatedGifWriter();
        try {
            retriever.setDataSource(videoPath);
            writer.setRepeat(0);
            writer.setDelay(delay);
            if (!writer.open(gifPath)) {
                return;
            }
            int written = 0;
            for (int i = 0; i < all; i++) {
                Bitmap frame = retriever.getFrameAtTime((startMs + (long) i * delay) * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    continue;
                }
                if (written == 0) {
                    int width = Math.min(maxWidth, frame.getWidth());
                    writer.setSize(width, Math.max(1, frame.getHeight() * width / frame.getWidth()));
                }
                writer.encode(frame);
                written++;
                listener.onProgress(Math.min(i + 1, all - 1), all);
            }
            writer.close();
            // A video that gave no frame has no GIF, so the end is not reported.
            if (written > 0) {
                listener.onProgress(all, all);
            }
        } catch (RuntimeException | GifEncodeException e) {
            Logger.debug("gfcnvrthlpr", "convert failed: " + e);
        } finally {
            writer.close();
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
