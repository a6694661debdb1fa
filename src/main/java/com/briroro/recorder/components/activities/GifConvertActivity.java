package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.widget.VideoView;

import com.briroro.recorder.AnimatedGifWriter;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.FileUtils;
import com.briroro.recorder.FrameExtractor;
import com.briroro.recorder.GifConvertTask;
import com.briroro.recorder.GifConverter;
import com.briroro.recorder.Logger;
import com.briroro.recorder.main.videos.gifconvert.GifConvertView;
import com.briroro.recorder.main.videos.ui.VideoEditProgressView;
import com.fenix.videoeditor.screenrecorder.R;

/**
 * The video-to-GIF screen: the video plays above GifConvertView's range bar (at most 20 s), and
 * convert hands the chosen range to GifConverter, which saves the GIF and opens the result screen.
 */
public class GifConvertActivity extends BaseTrackedActivity implements GifConvertView.GifConvertListener {
    private static final String TAG = "GifConvertActivity";
    private String path;
    private VideoView videoView;
    private GifConvertView convertView;
    private VideoEditProgressView progressView;

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, GifConvertActivity.class);
        intent.putExtra("path", path);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public String getPageName() {
        return "GifConvertActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_gif_convert_activity);
        path = getIntent().getStringExtra("path");
        videoView = findViewById(R.id.gif_convert_video);
        convertView = findViewById(R.id.gif_convert_view);
        progressView = findViewById(R.id.gif_convert_progress);
        long duration = FileUtils.getVideoDuration(path);
        convertView.setMax((int) duration);
        convertView.setVideoInfo(duration);
        convertView.setGifConvertOperation(this);
        videoView.setVideoPath(path);
    }

    @Override
    public void onConvert() {
        Pair<Long, Long> range = convertView.getRange();
        videoView.pause();
        GifConverter.convertToGif(this, path, new RangeConvertTask(range.first, range.second), progressView,
                new GifConverter.GifConvertCallback() {
                    @Override
                    public void onFinished() {
                        finish();
                    }

                    @Override
                    public void onFailed(String reason) {
                        Logger.w(TAG, "convert failed: " + reason);
                    }
                });
    }

    @Override
    public void onSeek(int position) {
        videoView.seekTo(position);
    }

    @Override
    public void onPreview() {
        videoView.seekTo(convertView.getRange().first.intValue());
        videoView.start();
    }

    /**
     * Takes a frame every 100 ms of [startMs, endMs], 320 px wide, into the GIF. Progress is in
     * percent; 100 of 100, the end that GifConverter waits for, comes only once the GIF is written.
     */
    static class RangeConvertTask implements GifConvertTask {
        private static final int FRAME_MS = 100;
        private final long startMs;
        private final long endMs;

        RangeConvertTask(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }

        @Override
        public void convert(String videoPath, String gifPath, ProgressListener listener) {
            FrameExtractor frames = new FrameExtractor();
            AnimatedGifWriter writer = new AnimatedGifWriter();
            int count = (int) Math.max(1, (endMs - startMs) / FRAME_MS);
            boolean opened = false;
            try {
                frames.setFrameWidth(320);
                frames.setDataSource(videoPath);
                writer.setDelay(FRAME_MS);
                writer.setRepeat(0);
                for (int i = 0; i < count; i++) {
                    Bitmap frame = frames.getFrameAt((startMs + (long) i * FRAME_MS) * 1000, true);
                    if (frame != null) {
                        if (!opened) {
                            writer.setSize(frame.getWidth(), frame.getHeight());
                            opened = writer.open(gifPath);
                        }
                        if (opened) {
                            writer.encode(frame);
                        }
                        frame.recycle();
                    }
                    listener.onProgress(Math.min(99, (i + 1) * 100 / count), 100);
                }
            } catch (Exception e) {
                Logger.w(TAG, "gif of " + videoPath + ": " + e);
                opened = false;
            } finally {
                if (!writer.close()) {
                    opened = false;
                }
                frames.release();
            }
            if (opened) {
                listener.onProgress(100, 100);
            }
        }
    }
}
