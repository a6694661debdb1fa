package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Pair;
import android.widget.VideoView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.GifConverter;
import com.briroro.recorder.GifReport;
import com.briroro.recorder.VideoFramesGifTask;
import com.briroro.recorder.main.videos.gifconvert.GifConvertView;
import com.briroro.recorder.main.videos.ui.VideoEditProgressView;

/**
 * The video-to-GIF screen the tools tab opens: the video above GifConvertView's range bar; convert
 * turns the chosen range (at most 20 s) into a GIF through GifConverter, which then opens the
 * result screen.
 */
public class VideoToGifActivity extends BaseTrackedActivity implements GifConvertView.GifConvertListener {
    private String path;
    private VideoView videoView;
    private GifConvertView convertView;
    private VideoEditProgressView progressView;

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, VideoToGifActivity.class);
        intent.putExtra("path", path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra("path");
        if (path == null) {
            finish();
            return;
        }
        setContentView(R.layout.library_video_to_gif);
        videoView = findViewById(R.id.library_gif_video);
        convertView = findViewById(R.id.library_gif_convert_view);
        progressView = findViewById(R.id.library_gif_progress);
        videoView.setVideoPath(path);
        long duration = readDuration(path);
        convertView.setMax((int) duration);
        convertView.setVideoInfo(duration);
        convertView.setGifConvertOperation(this);
    }

    private static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onConvert() {
        GifReport.reportSaveClick();
        Pair<Long, Long> range = convertView.getRange();
        videoView.pause();
        GifConverter.convertToGif(this, path, new VideoFramesGifTask(range.first, range.second, 10, 480),
                progressView, new GifConverter.GifConvertCallback() {
                    @Override
                    public void onFinished() {
                        GifReport.reportConvertSuccess();
                        finish();
                    }

                    @Override
                    public void onFailed(String reason) {
                        GifReport.reportConvertFail(reason);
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

    @Override
    public String getActivityName2() {
        return getClass().getName();
    }
}
