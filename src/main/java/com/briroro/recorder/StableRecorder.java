/*
 * Records the screen with MediaRecorder. A VirtualDisplay created from the MediaProjection draws
 * into the recorder's input surface. H.264 video, plus optional mono AAC from the microphone, is
 * written to a temporary .rec file. Callers set the path and the audio flag, call prepare, then
 * call start. stop releases everything and, if no error occurred, renames the temp file to the
 * output path and reports onStop. While running, a MessagePoller task reports elapsed time through
 * onTick every second; pause and resume work only on API 24 and later.
 */
package com.briroro.recorder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public class StableRecorder {
    private MediaProjection projection;
    private int width;
    private int height;
    private int densityDpi;
    private int bitrate;
    private int frameRate;
    private String outputPath;
    private boolean audioEnabled = false;
    private String tempPath;
    private MediaRecorder mediaRecorder;
    private StableRecorderListener listener;
    private Surface surface;
    private VirtualDisplay virtualDisplay;
    private long elapsedMs = 0;
    private MessagePoller ticker = new MessagePoller();
    /**
     * Posted with delay 0 at start, so the first onTick reports 0 ms. Each run then sets the delay
     * back to 1000 ms, reports the current count and adds 1000, so ticks read 0, 1000, 2000 and so
     * on. Returning true once running is false ends the polling.
     */
    private MessagePoller.PollTask tickTask = new MessagePoller.PollTask(1000, 200) {
        @Override
        public boolean shouldStop(Object payload) {
            setDelay(1000);
            if (running) {
                if (listener != null) {
                    listener.onTick(elapsedMs);
                }
                elapsedMs += 1000;
                return false;
            }
            return true;
        }
    };
    /**
     * Set only after a successful start; stop uses it to decide whether to rename the file and
     * report.
     */
    private boolean running = false;
    private volatile boolean paused;
    /**
     * Once set, later errors are not reported and stop skips the rename.
     */
    private boolean failed = false;
    private final Object pauseLock = new Object();

    public StableRecorder(MediaProjection projection, int width, int height, int densityDpi, int bitrate, int frameRate) {
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /**
     * Throws IllegalStateException when no output path is set. If the surface cannot be obtained,
     * it waits 300 ms, lowers the frame rate by one and builds the recorder again. Lowering 30 to
     * 29 also changes the temp file name. A second failure is not caught.
     */
    public boolean prepare() throws IOException, InterruptedException {
        if (TextUtils.isEmpty(outputPath)) {
            throw new IllegalStateException("You must set path first!");
        }
        setupMediaRecorder();
        try {
            surface = mediaRecorder.getSurface();
        } catch (Exception ignored) {
        }
        if (surface == null) {
            Thread.sleep(300);
            frameRate--;
            setupMediaRecorder();
            surface = mediaRecorder.getSurface();
        }
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                handleError(new RuntimeException("MediaRecorder error " + what + " " + extra));
            }
        });
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Reaching a max duration or max file size is treated as an error, which also
                // prevents the rename at stop.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    handleError(new RuntimeException("MediaRecorder reach max duration."));
                }
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    handleError(new RuntimeException("MediaRecorder reach max file size."));
                }
            }
        });
        return true;
    }

    /**
     * Releases any previous recorder, then configures the new one in the order MediaRecorder
     * requires: sources, output format, encoders and their settings, output file, then prepare.
     * Audio uses 128 kbps, 44.1 kHz, one channel.
     */
    private void setupMediaRecorder() throws IOException {
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        if (audioEnabled) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (audioEnabled) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioChannels(1);
        }
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        mediaRecorder.setVideoFrameRate(frameRate);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncodingBitRate(bitrate);
        // The temp path is rebuilt on each setup, so it follows the current frame rate; a stale
        // file at that path is deleted first.
        tempPath = buildTempPath(outputPath);
        File file = new File(tempPath);
        FileUtils.makeDirs(file.getParent());
        FileUtils.deleteFile(file);
        mediaRecorder.setOutputFile(tempPath);

        mediaRecorder.prepare();
    }

    /**
     * Builds the temp file in a ".recording" folder beside the output. For "/sdcard/Movies/a.mp4"
     * at 720x1568 and 30 fps with audio, the result is
     * "/sdcard/Movies/.recording/a_basic_vi_720_1568_30_au_44100_1.rec".
     */
    private String buildTempPath(String outputPath) {
        StringBuilder infoBuilder = new StringBuilder("");
        infoBuilder.append("_basic");

        infoBuilder.append("_vi_");
        infoBuilder.append(width);
        infoBuilder.append("_");
        infoBuilder.append(height);
        infoBuilder.append("_");
        infoBuilder.append(frameRate);
        if (audioEnabled) {
            infoBuilder.append("_au_");
            infoBuilder.append(44100);
            infoBuilder.append("_");
            infoBuilder.append(1);
        }

        File entry = new File(outputPath);
        String tmpDirPath = entry.getParent() + File.separator + ".recording";
        FileUtils.makeDirs(tmpDirPath);

        String name = entry.getName();
        // Drops the last four characters of the name, such as ".mp4"; a name shorter than four
        // characters throws StringIndexOutOfBoundsException.
        String fileName = name.substring(0, name.length() - 4) + infoBuilder + ".rec";
        return tmpDirPath + File.separator + fileName;
    }

    /**
     * Throws if prepare has not run, and does nothing when already running.
     */
    public void start() {
        if (mediaRecorder == null) {
            throw new IllegalStateException("You must prepare first!");
        }
        if (!running) {
            elapsedMs = 0;
            synchronized (pauseLock) {
                paused = false;
            }
            // The virtual display mirrors the screen into the recorder's surface, which is the
            // frame source.
            virtualDisplay = projection.createVirtualDisplay("ScreenSharingDemo",
                    width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, null, null);

            try {
                mediaRecorder.start();
                // A start that leaves no temp file on disk counts as a failure.
                if (!FileUtils.exists(tempPath)) {
                    Logger.i("duSmRec", "record start, file not exist");
                    throw new Exception("error_file_not_exist");
                }
            } catch (Exception e) {
                // running stays false, so a later stop releases resources without renaming the
                // file or reporting.
                handleError(new Exception("MediaRecorder start failed", e));
                return;
            }
            // Listeners get onStart before running is set and before the first tick.
            if (listener != null) {
                listener.onStart(this);
            }
            running = true;
            tickTask.setDelay(0L);
            ticker.post(tickTask);
        }
    }

    /**
     * The tick task is removed first so no tick follows the stop. The recorder, display and
     * surface are then released, and the file is finalized only if a recording had started.
     */
    public void stop() {
        ticker.remove(tickTask);
        if (mediaRecorder != null) {
            try {
                // A stop failure is reported only for a started recording; handleError sets
                // failed, which skips the rename below.
                mediaRecorder.stop();
            } catch (Exception e) {
                if (running) {
                    handleError(new Exception("MediaRecorder stop failed", e));
                }
            }
            mediaRecorder.release();
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
        }

        if (surface != null) {
            surface.release();
        }
        if (running) {
            running = false;
            if (TextUtils.isEmpty(outputPath) || TextUtils.isEmpty(tempPath)) {
                return;
            }
            // Any file already at the output path is deleted, even when the recording failed.
            FileUtils.deleteFile(new File(outputPath));
            if (failed) {
                return;
            }
            boolean renamed = FileUtils.renameFile(tempPath, outputPath);
            if (renamed) {
                if (listener != null) {
                    listener.onStop(this);
                }
                FileUtils.deleteFile(new File(tempPath));
            } else {
                // The message records whether the temp file still exists, to tell a missing file
                // from a failed rename.
                handleError(new IOException("MediaRecorder error" + " renameFile failed."
                        + " <tmp file" + "(" + tempPath + ")"
                        + (!new File(tempPath).exists() ? " not" : "")
                        + " exists>"));
            }
        }
    }

    public void pause() {
        // MediaRecorder.pause and resume exist only from API 24; on older versions both methods do
        // nothing and isPaused stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            synchronized (pauseLock) {
                paused = true;
            }
            if (mediaRecorder != null) {
                mediaRecorder.pause();
                if (listener != null) {
                    listener.onPause(this);
                }
            }
            // Removing the tick task freezes the elapsed count until resume posts it again.
            ticker.remove(tickTask);
        }
    }

    public void resume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mediaRecorder != null) {
                mediaRecorder.resume();
                if (listener != null) {
                    listener.onResume(this);
                }
            }
            ticker.post(tickTask);
            synchronized (pauseLock) {
                paused = false;
            }
        }
    }

    public boolean isPaused() {
        synchronized (pauseLock) {
            return paused;
        }
    }

    /**
     * Only the first error is reported. Afterwards a temp file shorter than 5120 bytes is deleted,
     * while a larger one is kept.
     */
    private void handleError(Exception e) {
        if (!failed) {
            failed = true;
            if (listener != null) {
                listener.onError(this, e);
            }
            if (!TextUtils.isEmpty(tempPath)) {
                File tmp = new File(tempPath);
                if (tmp.length() < 5120L) {
                    FileUtils.deleteFile(tmp);
                }
            }
        }
    }

    public void setListener(StableRecorderListener listener) {
        this.listener = listener;
    }

    public static interface StableRecorderListener {
        void onStart(StableRecorder recorder);

        void onStop(StableRecorder recorder);

        void onPause(StableRecorder recorder);

        void onResume(StableRecorder recorder);

        void onError(StableRecorder recorder, Exception e);

        void onTick(long msTime);
    }
}
