/*
 * Joins a list of video, audio and image sources, one after another, into a single muxed output
 * file on a background thread. start checks its arguments, records a Handler for the calling
 * thread (or the main thread if it has no looper) and launches a StitchTask. The task probes every
 * source to choose the output size, bitrate, frame rate and AVC profile, checks free storage, and
 * builds one MediaPipeline. It then feeds the sources in order, waiting for each one to drain
 * before adding the next. Each buffer is retimed onto a continuous timeline and written to a
 * MuxerWrapper, whose listener reports progress and the final outcome. Every callback goes through
 * synchronized notify methods that drop events from a replaced task and post to the Handler.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stitches video, image and audio sources into a single output file on a
 * background thread.
 */
public class VideoStitcher {

    /**
     * Each new task receives a copy of this list, so changing it later does not affect a job that
     * is already running.
     */
    private final List<StickerRange> overlays = new ArrayList<>();
    private final List<TimelineEffect> audioSources =
            new ArrayList<>();

    /**
     * No setter shown here changes this value, and any value of 0 or less turns off the height cap
     * that probeSources applies.
     */
    private int maxHeight = -1;
    /**
     * -1 means unset: the task uses the width and height only when both are positive, and the
     * bitrate only when it is positive.
     */
    private int outputWidth = -1, outputHeight = -1, bitrate = -1;
    /**
     * Blocks a second concurrent start. cancel clears it, and so do the finish, cancel and error
     * notifications of the current task.
     */
    private boolean started = false;
    private StitchTask task;
    /**
     * Every listener callback is posted here, so callbacks run on the thread that called start, or
     * on the main thread if that thread had no looper.
     */
    private Handler handler;
    private StitchListener listener;

    /**
     * The caller's list is copied into the field rather than kept, and a null or empty argument
     * just clears the overlays.
     */
    public synchronized void setOverlays(List<StickerRange> overlays) {
        this.overlays.clear();
        if (overlays != null && !overlays.isEmpty()) {
            this.overlays.addAll(overlays);
        }
    }

    /**
     * A null argument clears the audio sources; an empty list leaves them empty.
     */
    public synchronized void setAudioSources(List<TimelineEffect> audioSources) {
        this.audioSources.clear();
        if (audioSources != null) {
            this.audioSources.addAll(audioSources);
        }
    }

    public void setOutputSize(int videoWidth, int videoHeight) {
        this.outputWidth = videoWidth;
        this.outputHeight = videoHeight;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Starts stitching/editing job.
     *
     * @param destPath Destination path of output, can not null or empty.
     * @param config   Source list, and other edit options.
     * @return Return 0 if success, others is failed.
     */
    public int start(String destPath,
                     StitchConfig config) {
        // Code 3 is used only for a missing config, unlike 1 for a bad source and 2 for a job
        // already running. The config values are stored in the stitcher's fields, so they carry
        // over to later calls of start that pass a plain list.
        if (config == null) {
            return 3;
        }
        setOverlays(config.overlays);
        setAudioSources(config.audioSources);
        setOutputSize(config.outputWidth, config.outputHeight);
        setBitrate(config.bitrate);
        return start(destPath, config.sources);
    }

    /**
     * Starts stitching source job.
     *
     * @param destPath Destination path of output, can not null or empty.
     * @param source   The source to be stitching.
     * @return Return 0 if success, others is failed.
     */
    public int start(String destPath,
                     StitchSource source) {
        // Wraps the single source in a one-element list; a null source fails later, when
        // validateSources reads its type.
        List<StitchSource> sources =
                new ArrayList<>(1);
        sources.add(source);
        return start(destPath, sources);
    }

    /**
     * Starts stitching/editing job.
     *
     * @param destPath Destination path of output, can not null or empty.
     * @param sources  Source list to be stitching.
     * @return Return 0 if success, others is failed.
     */
    public int start(String destPath,
                     List<StitchSource> sources) {
        // An empty path or empty source list is a programming error, so it throws instead of
        // returning a status code.
        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException("[start] destPath cannot be empty");
        }

        if (sources == null || sources.isEmpty()) {
            throw new IllegalArgumentException("[start] sources cannot be empty");
        }

        // Validation runs before the started check, so invalid sources return 1 even while another
        // job is running.
        if (!validateSources(sources)) {
            Logger.e("dvsr",
                    "[start] source error");
            return 1;
        }

        // While a job is running, a new start returns 2 and leaves the current job untouched.
        if (started) {
            Logger.e("dvsr",
                    "[start] has started");
            return 2;
        }
        started = true;

        Looper myLooper = Looper.myLooper();
        if (myLooper != null) {
            handler = new Handler(myLooper);
        } else {
            handler = new Handler(Looper.getMainLooper());
        }

        // Any existing file at the destination is removed before the new job writes there.
        FileUtils.deleteFile(new File(destPath));
        // Cancels any task still referenced. Once this.task points to the new task, isCurrentTask
        // drops the old task's later notifications.
        if (task != null) {
            task.cancel();
        }
        task = new StitchTask(destPath, sources, overlays, audioSources);
        task.setMaxHeight(maxHeight);
        task.setOutputSize(outputWidth, outputHeight);
        task.setBitrate(bitrate);
        // Returns 0 as soon as the thread is launched; success or failure of the job itself
        // arrives only through the listener.
        new Thread(task, "StitchTask").start();
        return 0;
    }

    /**
     * Cancel current stitching.
     */
    public void cancel() {
        // Does nothing when no job is running, so calling it repeatedly has no further effect.
        if (!started) {
            return;
        }
        Logger.i("dvsr", "cancel");
        // Clears task as well as started. Because isCurrentTask treats a null field as current,
        // the cancelled task's own onCancel notification still reaches the listener.
        started = false;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public synchronized void setListener(StitchListener listener) {
        this.listener = listener;
    }

    /**
     * Only video sources are checked for an existing file path, and audio sources only for a
     * non-null object. Images pass unchecked. A video source whose object is not a String throws
     * ClassCastException here.
     */
    private boolean validateSources(List<StitchSource> sources) {
        for (StitchSource source : sources) {
            if (source.isVideo()) {
                String src = (String) source.source;
                if (TextUtils.isEmpty(src) || !new File(src).exists()) {
                    return false;
                }
            }
            if (source.isAudio()) {
                if (source.source == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * A null field counts as current, so a task that was cleared by cancel or by its own terminal
     * notification can still report. Only a task replaced by a newer start is ignored.
     */
    private synchronized boolean isCurrentTask(StitchTask task) {
        return this.task == null || this.task == task;
    }

    /**
     * The listener is read under the lock and captured in a final variable, so the posted Runnable
     * uses the listener that was set at notification time.
     */
    private synchronized void notifyStarted(StitchTask task) {
        if (isCurrentTask(task) && listener != null) {
            final StitchListener cb = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onStart();
                }
            });
        }
    }

    /**
     * Forwards each value as given; the muxer listener has already removed duplicate percentages.
     */
    private synchronized void notifyProgress(StitchTask task, int percent) {
        if (isCurrentTask(task) && listener != null) {
            final StitchListener cb = listener;
            final int progress = percent;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onProgress(progress);
                }
            });
        }
    }

    /**
     * The terminal notifications (finish, cancel, error) reset started and task first, so start
     * can be called again as soon as the job ends, even before the posted callback runs.
     */
    private synchronized void notifyFinished(StitchTask task, final String destPath,
                                             final long duration) {
        if (isCurrentTask(task)) {
            started = false;
            this.task = null;
            if (listener != null) {
                final StitchListener cb = listener;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFinish(destPath, duration);
                    }
                });
            }
        }
    }

    /**
     * Same reset as notifyFinished, then reports onCancel.
     */
    private synchronized void notifyCancelled(StitchTask task) {
        if (isCurrentTask(task)) {
            started = false;
            this.task = null;
            if (listener != null) {
                final StitchListener cb = listener;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onCancel();
                    }
                });
            }
        }
    }

    /**
     * Same reset as notifyFinished, then reports the exception that ended the job.
     */
    private synchronized void notifyError(StitchTask task, final Exception error) {
        if (isCurrentTask(task)) {
            started = false;
            this.task = null;
            if (listener != null) {
                final StitchListener cb = listener;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onError(error);
                    }
                });
            }
        }
    }

    /**
     * All methods are called on the Handler thread captured in start, never on the worker or
     * pipeline threads.
     */
    public interface StitchListener {
        void onStart();

        void onProgress(int percent);

        void onError(final Exception error);

        void onFinish(String destPath, long duration);

        void onCancel();
    }

    /**
     * A single input. type picks how source is read: 1 is video with a String file path, 16 is
     * audio, and 256 is image, which addSource expects as a StillImage.
     */
    public static class StitchSource<T> {
        public T source;
        /**
         * Trim bounds in microseconds, where -1 means unset. probeSources clamps them in place for
         * video sources, so the caller's object is changed.
         */
        public long trimStart, trimEnd;
        public float speed;
        public int rotation, type = 1, width, height;
        public RectF cropRect;
        public List<SpeedConfig> layers;
        public FilterType scaleMode;
        public boolean reversed, visible, audible;
        public TimedItem filter;
        public ScaleTypeUtil.ScaleType scaleType;
        public List<MosaicConfig> effects;


        /**
         * Sets only the source and type, with no trim, normal speed, no crop, and visible and
         * audible true.
         */
        public StitchSource(T source, int type) {
            this.source = source;
            this.type = type;
            trimStart = -1;
            trimEnd = -1;
            speed = 1;
            rotation = 0;
            cropRect = null;
            layers = null;
            scaleMode = FilterType.NONE;
            visible = true;
            audible = true;
            scaleType = ScaleTypeUtil.ScaleType.UNKNOWN;
        }

        /**
         * type is not set here, so it keeps its default of 1 and these sources count as video. The
         * muted argument is stored in reversed, which addSource later copies to videoParams.muted.
         */
        public StitchSource(T source, long startUs, long endUs, float speedMultiplier,
                            int rotationDegrees, RectF cropRectF, boolean
                                    muted, FilterType cropType, List<SpeedConfig> speeds,
                            List<MosaicConfig> effects) {
            this.source = source;
            trimStart = startUs;
            trimEnd = endUs;
            speed = speedMultiplier;
            rotation = rotationDegrees;
            scaleMode = cropType;
            cropRect = cropRectF;
            reversed = muted;
            layers = speeds;
            this.effects = effects;
            visible = true;
            audible = true;
            scaleType = ScaleTypeUtil.ScaleType.UNKNOWN;
        }

        /**
         * The three type checks compare against distinct codes, so at most one of them is true for
         * a source.
         */
        public boolean isVideo() {
            return type == 1;
        }

        public boolean isAudio() {
            return type == 16;
        }

        public boolean isImage() {
            return type == 256;
        }
    }

    /**
     * A bundle of arguments for start(String, StitchConfig). The -1 defaults mean unset, in the
     * same way as the stitcher's own fields.
     */
    public static class StitchConfig {
        public List<StickerRange> overlays;
        public List<TimelineEffect> audioSources;
        public List<StitchSource> sources;
        public int outputWidth = -1, outputHeight = -1, bitrate = -1;
    }

    /**
     * One stitching job. run executes on its own thread, while the pipeline and muxer listeners
     * change the task's flags from their callbacks. The drained and engineDone flags are set under
     * this object's monitor, and run polls them with short timed waits.
     */
    class StitchTask implements Runnable {
        private final List<StitchSource> sources;
        /**
         * Cleared by signalStop and by the muxer's onStopped. Each wait loop in run exits once it
         * is false.
         */
        private boolean running = true;
        /**
         * audioDrained and videoDrained track only the current source and are reset in addSource.
         * hasAudio is set by probeSources and possibly by prepareOverlays.
         */
        private boolean cancelled = false, audioDrained = false, videoDrained = false,
                hasAudio;
        /**
         * Set when the pipeline reports onCanceled, which run waits for after calling
         * stopEncoding.
         */
        private boolean engineDone = false;
        private int maxHeight = -1, targetWidth = -1, targetHeight = -1, targetBitrate = -1;
        private List<StickerRange> overlays;
        private AudioFilter overlayMixer;
        private FilterConfig audioMixer;
        /**
         * Receives pipeline events: drain and cancel flags for run's wait loops, output formats
         * for starting the muxer, and encoded buffers to write.
         */
        private MediaPipeline.PipelineListener engineListener = new
                MediaPipeline.PipelineListener() {
                    @Override
                    public void onDrained(MediaPipeline pipeline, boolean isAudio) {
                        // Sets the flag under the task's monitor but sends no notify; the 10 ms
                        // timed waits in run pick up the change.
                        synchronized (StitchTask.this) {
                            if (isAudio) {
                                audioDrained = true;
                            } else {
                                videoDrained = true;
                            }
                        }
                    }

                    @Override
                    public void onCanceled(MediaPipeline pipeline, boolean forVideo) {
                        synchronized (StitchTask.this) {
                            // Marks the pipeline as finished, which ends the final wait in run.
                            engineDone = true;
                        }
                    }

                    @Override
                    public void onError(MediaPipeline pipeline, Exception ex, boolean fromDecoder) {
                        // Any pipeline error ends the whole job through fail.
                        fail(ex);
                    }

                    @Override
                    public void onFormatsReady(MediaPipeline pipeline, MediaFormat audioFormat,
                                               MediaFormat videoFormat) {
                        // Formats may be reported again for later sources, but tracks can only be
                        // added once, before the muxer starts, so later reports are ignored.
                        if (muxer.isStarted()) {
                            return;
                        }
                        try {
                            if (audioFormat != null) {
                                muxer.addTrack(new TrackFormat(audioFormat));
                            }
                            if (videoFormat != null) {
                                // Rotation is applied during processing, and probeSources has
                                // already swapped the dimensions for 90 and 270, so the output
                                // track is written with rotation 0.
                                if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                                    videoFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
                                }
                                muxer.addTrack(new TrackFormat(videoFormat));
                            }
                            // prepare and start run only after every track is added. An exception
                            // from any step fails the job.
                            muxer.prepare();
                            muxer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            fail(e);
                        }
                    }

                    @Override
                    public void onBufferReady(MediaPipeline pipeline, FrameBuffer buffer, boolean forVideo) {
                        // After a failure, buffers are released without being written so the muxer
                        // gets no more samples.
                        if (failed) {
                            buffer.release();
                            return;
                        }

                        // The buffer's time is replaced by its position on the joined timeline
                        // before the muxer writes it.
                        buffer.timeUs = adjustTimestamp(buffer.timeUs, forVideo);
                        buffer.info.presentationTimeUs = buffer.timeUs;
                        muxer.writeSample(forVideo, buffer);
                    }

                    @Override
                    public void onEndOfStream(MediaPipeline pipeline, boolean isAudio) {

                    }
                };
        private VideoProcessor.ProcessFormat videoParams;
        private AudioProcessor.AudioProcessFormat audioParams;
        private long totalDuration = 0;
        private String destPath;
        private MediaPipeline engine;
        private StillImage stillImage;
        private ScaleTypeUtil.ScaleType defaultScaleType = ScaleTypeUtil
                .ScaleType.FIT_CENTER;
        private long videoOffset = 0, audioOffset = 0, lastVideoPts, lastAudioPts;
        private boolean failed = false;
        /**
         * Receives muxer events: stop and cancel outcomes become listener notifications, and write
         * progress becomes percentages.
         */
        private MuxerWrapper.Listener muxerListener =
                new MuxerWrapper.Listener() {
                    // Holds the last reported percentage, not a time, so that each value is sent
                    // only once.
                    private int lastTime = 0;
                    private long vpts = 0, apts = 0;

                    @Override
                    public void onStopped(String path, long duration, Exception ex) {
                        // Outcomes: a muxer error goes to fail; a clean stop after cancel deletes
                        // the file and reports onCancel; a clean stop otherwise reports onFinish.
                        // If the job had already failed, only the file is deleted, because fail
                        // has already reported the error.
                        running = false;
                        if (ex != null) {
                            fail(ex);
                        } else if (!failed) {
                            if (cancelled) {
                                FileUtils.deleteFile(
                                        new File(destPath));
                                notifyCancelled(StitchTask.this);
                            } else {
                                notifyFinished(StitchTask.this, destPath,
                                        duration);
                            }
                        } else {
                            FileUtils.deleteFile(
                                    new File(destPath));
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // Without an earlier failure this reports onCancel. In both branches the
                        // partial file is deleted.
                        if (!failed) {
                            FileUtils.deleteFile(
                                    new File(destPath));
                            notifyCancelled(StitchTask.this);
                        } else {
                            FileUtils.deleteFile(
                                    new File(destPath));
                        }
                    }

                    @Override
                    public void onPrepared() {
                    }

                    @Override
                    public void onPaused() {
                    }

                    @Override
                    public void onResumed() {
                    }

                    @Override
                    public void onEndOfStream() {
                        // Sends 100 at end of stream unless it was the last value sent, so the
                        // listener always ends on 100.
                        if (lastTime < 100) {
                            notifyProgress(StitchTask.this, 100);
                            lastTime = 100;
                        }
                    }

                    @Override
                    public void onProgress(long time, boolean vc) {
                        // vc marks a video timestamp. With audio, progress uses the mean of the
                        // latest video and audio times. For example, if totalDuration is 10000,
                        // video is at 6000 and audio at 4000, the mean 5000 gives 50. A
                        // totalDuration of 0 gives infinity, which is clamped to 100, or NaN at
                        // time 0, which casts to 0.
                        if (vc) {
                            vpts = time;
                        } else {
                            apts = time;
                        }

                        long progressTime = time;
                        if (hasAudio) {
                            progressTime = (vpts + apts) / 2;
                        }
                        int percent = (int) ((float) progressTime
                                / totalDuration * 100);
                        if (percent > 100) {
                            percent = 100;
                        }
                        // Only changes are sent, so repeated buffers with the same rounded
                        // percentage post no callbacks.
                        if (percent != lastTime) {
                            notifyProgress(StitchTask.this, percent);
                            lastTime = percent;
                        }
                    }
                };
        private MuxerWrapper muxer;

        /**
         * Copies the source and overlay lists, so prepareOverlays can remove entries without
         * touching the stitcher's list. An audio mixer is built only for a non-empty audio list.
         */
        public StitchTask(String destPath, List<StitchSource> sources,
                          List<StickerRange> overlays,
                          List<TimelineEffect> audioMixerSource) {
            this.destPath = destPath;
            this.sources = new ArrayList<>(sources.size());
            this.sources.addAll(sources);
            if (overlays != null && !overlays.isEmpty()) {
                this.overlays = new ArrayList<>(overlays.size());
                this.overlays.addAll(overlays);
            }
            if (audioMixerSource != null && !audioMixerSource.isEmpty()) {
                this.audioMixer = new FilterConfig(audioMixerSource);
            }
        }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        public void setOutputSize(int width, int height) {
            this.targetWidth = width;
            this.targetHeight = height;
        }

        public void setBitrate(int bitrate) {
            this.targetBitrate = bitrate;
        }

        /**
         * notifyAll wakes run's timed waits at once instead of after the next 10 ms timeout.
         */
        public synchronized void signalStop() {
            running = false;
            this.notifyAll();
        }

        /**
         * cancelled is set before the stop signal, so the muxer's onStopped, which checks it,
         * reports a cancel rather than a finish.
         */
        public void cancel() {
            cancelled = true;
            signalStop();
        }

        /**
         * failed is set first, so onBufferReady stops writing and the muxer callbacks only delete
         * the file. cancel then ends run's loops, and notifyError reports the exception once.
         */
        private void fail(Exception ex) {
            Logger.e("dvsr", "handleError ");
            failed = true;
            FileUtils.deleteFile(new File(destPath));
            cancel();
            notifyError(this, ex);
        }

        @Override
        public void run() {
            // Order: notify start, probe the sources, create the muxer, prepare overlays, build
            // the pipeline, add each source and wait for it to drain, then stop encoding and wait
            // for the pipeline to finish.
            notifyStarted(this);

            try {
                // Unsupported files, out-of-space and size-limit problems come back as a returned
                // exception rather than a thrown one, and all of them go to fail.
                Exception error = probeSources(sources);
                if (error == null) {
                    muxer = new MuxerWrapper(muxerListener);
                    muxer.setOutputPath(destPath);
                    // Must run before the pipeline is built, because it can raise the audio sample
                    // rate, channel count and hasAudio that the pipeline is constructed with.
                    prepareOverlays();
                    engine = new MediaPipeline(videoParams, audioParams,
                            audioMixer,
                            overlayMixer, hasAudio);
                    engine.setListener(engineListener);
                    // Sources are processed strictly in order; each must drain both tracks before
                    // the next is added. A stop or failure ends the loop early.
                    for (StitchSource source : sources) {
                        if (!running) {
                            break;
                        }
                        Logger.i("dvsr", "stitch --- 1");
                        addSource(source);

                        synchronized (this) {
                            // The 10 ms timeout lets the loop notice flags that were set without a
                            // notify. A stop ends the loop even if a track has not drained.
                            while (running && (!audioDrained || !videoDrained)) {
                                wait(10);
                            }
                        }
                        Logger.i("dvsr", "stitch --- 2 " + running + " " + audioDrained + " " + videoDrained);
                    }

                    // After the last source, this waits for the pipeline's onCanceled or for a
                    // stop.
                    engine.stopEncoding();
                    // The pipeline's onCanceled sets engineDone after stopEncoding; a stop or
                    // failure ends the wait early.
                    synchronized (this) {//decoderFinished or error occur
                        while (running && !engineDone) {
                            wait(10);
                        }
                    }
                    Logger.i("dvsr", "stitch finished");
                } else {
                    fail(error);
                }
            } catch (InterruptedException ex) {
                //doNothing
            } catch (Exception e) {
                fail(e);
            }

            // If no failure occurred but the muxer never started, nothing was written. The file is
            // removed and the job is reported as cancelled.
            if (!failed && muxer != null && !muxer.isStarted()) {
                FileUtils.deleteFile(new File(destPath));
                notifyCancelled(this);
            }

            // Runs on every path out of run, including an interrupt.
            release();
        }

        /**
         * The pipeline listener is removed first so no buffers or formats arrive while the
         * components are being torn down.
         */
        private void release() {
            if (engine != null) {
                engine.setListener(null);
                engine.release();
            }
            if (overlayMixer != null) {
                overlayMixer.release();
            }
            if (muxer != null) {
                muxer.release();
            }
            if (audioMixer != null) {
                audioMixer.release();
            }
        }

        private void addSource(StitchSource src) throws IOException {
            // An image does not start the pipeline. Its StillImage receives the pipeline's current
            // frame and becomes the overlay for the next non-image source. With no frame, or a
            // non-StillImage object, no overlay is carried forward.
            if (src.isImage()) {
                if (src.source instanceof StillImage) {
                    StillImage imageInfo = (StillImage) src.source;
                    Bitmap frameBitmap = (engine != null
                            ? engine.getCurrentFrame() : null);
                    if (frameBitmap != null) {
                        imageInfo.image = frameBitmap;
                        stillImage = imageInfo;
                    } else {
                        stillImage = null;
                    }
                } else {
                    stillImage = null;
                }
                return;
            }

            // Resetting to -1 makes adjustTimestamp skip the delta for the first buffer of the new
            // source, so that buffer lands exactly on the new offset.
            lastVideoPts = -1;
            lastAudioPts = -1;

            // The next source starts after the later of the two tracks, plus one frame. For
            // example, video at 5,000,000 us, audio at 4,980,000 us and 25 fps give 5,000,000 +
            // 40,000 = 5,040,000 for both tracks. The first source stays at 0.
            audioOffset = Math.max(audioOffset, videoOffset);
            if (audioOffset > 0) {
                audioOffset = audioOffset + 1000000 / videoParams.frameRate;
            }
            videoOffset = audioOffset;

            // The previous source's processors are released before the shared parameter objects
            // are reconfigured.
            if (engine != null) {
                engine.releaseProcessors();
            }

            // Per-source settings are written into the same videoParams and audioParams objects
            // that the pipeline was built with, replacing the values from the previous source.
            videoParams.speed = src.isVideo() ? 1 : 16;
            videoParams.startUs = src.trimStart;
            videoParams.endUs = src.trimEnd;
            videoParams.rotation = src.rotation;
            videoParams.cropRect = src.cropRect;
            videoParams.muted = src.reversed;
            videoParams.speeds = src.layers;
            videoParams.sourceSpec = src.filter;
            videoParams.effects = src.effects;
            videoParams.cropType = src.scaleMode;
            videoParams.overlay = stillImage;
            // A source with an UNKNOWN scale type falls back to FIT_CENTER.
            if (src.scaleType != ScaleTypeUtil.ScaleType.UNKNOWN) {
                videoParams.scaleType = src.scaleType;
            } else {
                videoParams.scaleType = defaultScaleType;
            }
            videoParams.source = src.source;

            audioParams.rangeStart = src.trimStart;
            audioParams.rangeEnd = src.trimEnd;
            audioParams.volume = src.speed;
            audioParams.speeds = src.layers;

            // An image overlay applies to only one source, so it is cleared once it has been
            // handed to videoParams.
            stillImage = null;

            // Only video sources pass a file path. For others the path is null, and the source
            // object reaches the pipeline through videoParams.source.
            String path = null;
            if (src.isVideo()) {
                path = (String) src.source;
            }
            engine.setup(path, videoParams, audioParams);
            engine.seekTo(audioOffset);
            // Cleared before start: a short source may drain before start returns, and its
            // drain must not be lost.
            synchronized (this) {
                audioDrained = false;
                videoDrained = false;
            }
            // A track the source does not have is marked drained, so run does not wait forever for
            // it.
            boolean nonError = engine.start();
            if (nonError) {
                synchronized (this) {
                    audioDrained |= !engine.hasAudioTrack();
                    videoDrained |= !engine.hasVideoTrack();
                }
            }

            Logger.i("dvsr", "startOK:" + nonError + " " + audioDrained +
                    " " + videoDrained);
            // A pipeline that reported neither track fails the job.
            if (!nonError || (!engine.hasAudioTrack() && !engine.hasVideoTrack())) {
                fail(new RuntimeException("An error data: " +
                        src.source));
            }
        }

        /**
         * Removes stickers that are null, have volume 0 or less, have an invalid range, or have no
         * audio format. The audio sample rate and channel count are raised to the largest values
         * among the remaining stickers, with channel counts above 2 ignored. For example, a 44100
         * Hz mono base and a 48000 Hz stereo sticker give 48000 Hz stereo. If the mixer fails to
         * prepare, it is dropped.
         */
        private void prepareOverlays() {
            if (overlays == null || overlays.isEmpty()) {
                return;
            }

            int maxSampleRate = audioParams.sampleRate,
                    maxChannelCount = audioParams.channelCount;
            List<StickerRange> needRemoved = new ArrayList<>();
            for (StickerRange sticker : overlays) {
                if (sticker == null || sticker.volume <= 0 ||
                        !RangeUtils.isValid(sticker.sourceRange) ||
                        !RangeUtils.isValid(sticker.targetRange)) {
                    needRemoved.add(sticker);
                    continue;
                }

                MediaFormat[] formats = VideoCodecHelper.getTrackFormats(
                        sticker.path);
                // Index 0 of getTrackFormats is the audio format, as in probeSources, where index
                // 1 is the video format.
                MediaFormat format = formats[0];
                if (format == null) {
                    needRemoved.add(sticker);
                    continue;
                }
                int sampleRate = MediaFormatUtils.getIntOrDefault(
                        format, MediaFormat.KEY_SAMPLE_RATE, 0);
                int channelCount = MediaFormatUtils.getIntOrDefault(
                        format, MediaFormat.KEY_CHANNEL_COUNT, 0);

                if (sampleRate > maxSampleRate) {
                    maxSampleRate = sampleRate;
                }
                if (channelCount > maxChannelCount && channelCount <= 2) {
                    maxChannelCount = channelCount;
                }
            }
            // Removal happens after the loop, because removing from the list while iterating over
            // it would throw ConcurrentModificationException.
            overlays.removeAll(needRemoved);

            // The raised audio format is applied only if at least one sticker survived.
            if (!overlays.isEmpty()) {
                audioParams.sampleRate = maxSampleRate;
                audioParams.channelCount = maxChannelCount;
                overlayMixer = new AudioFilter(overlays, audioParams.sampleRate,
                        audioParams.channelCount);
                boolean ok = overlayMixer.prepare();
                if (ok) {
                    hasAudio = true;
                } else {
                    overlayMixer = null;
                }
            }
        }

        /**
         * Totals the output duration and takes the output settings from the video source with the
         * longest mapped duration. The chosen size is then adjusted for filters, the target size,
         * the height cap and the encoder. videoParams, audioParams and totalDuration are set as
         * side effects, and the result is a storage or size error, or null.
         */
        private Exception probeSources(List<StitchSource>
                                               sources) throws IOException {
            hasAudio = false;
            // Defaults of 8,000,000 bps, 16000 Hz mono and 25 fps stand when no video source
            // supplies its own values.
            long durationUs = 0, longestDurationUs = -1, longestVideoUs = -1, layeredUs = -1;
            int width = 0, height = 0, longestWidth = 0, longestHeight = 0, bitRate = 8000000,
                    sampleRate = 16000, channelCount = 1, profile = -1, level = -1, frameRate = 25;
            SpsInfo info = null;
            StitchSource longestUs = sources.get(0), _longestDur = null;
            Mp4Parser parser = new Mp4Parser();
            boolean videoAbsent = true;

            for (StitchSource src : sources) {
                // Audio sources add their trim length to the total. The longest one provides the
                // width and height used when there is no video. Image sources add no duration.
                if (src.isAudio()) {
                    long actualDur = Math.abs(src.trimEnd - src.trimStart);
                    if (actualDur > longestDurationUs) {
                        _longestDur = src;
                        longestWidth = src.width;
                        longestHeight = src.height;
                        longestDurationUs = actualDur;
                    }
                    durationUs += actualDur;
                    continue;
                } else if (src.isImage()) {
                    continue;
                }
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                String path = (String) src.source;
                try {
                    MediaFormat[] formats = VideoCodecHelper.getTrackFormats(path);
                    MediaFormat audioFormat = formats[0];
                    MediaFormat videoFormat = formats[1];
                    // A video source with no video track ends the probe with an unsupported-file
                    // error.
                    if (videoFormat == null) {
                        return new ExceptionUtil.UnsupportedFileException(
                                "The source doesn't has video track. " +
                                        path);
                    }

                    boolean hasAudio = audioFormat != null;
                    // The local hasAudio shadows the field. The job's hasAudio is set only for an
                    // audio track with a positive speed.
                    if (hasAudio && src.speed > 0) {
                        this.hasAudio = true;
                    }

                    r.setDataSource(path);
                    // Converts the duration from milliseconds to microseconds. Missing metadata
                    // makes parseInt throw, which is reported below as a corrupt file.
                    long srcDurationUs = Integer.parseInt(r.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION)) *
                            1000L;
                    int oldWidth = width, oldHeight = height, oldBitRate = bitRate,
                            oldFrameRate = frameRate;
                    // Clamps the trim. For a 10 s source, a trimStart of -1 becomes 0, and a
                    // trimEnd of 12,000,000 becomes 10,000,000. A trimEnd of -1 stays -1, so the
                    // full duration is used.
                    src.trimStart = Math.max(src.trimStart, 0);
                    if (src.trimEnd > srcDurationUs || (src.trimEnd >= 0 &&
                            src.trimEnd < src.trimStart)) {
                        src.trimEnd = srcDurationUs;
                    }

                    if (src.trimEnd >= 0) {
                        srcDurationUs = src.trimEnd;
                    }
                    // The duration after speed mapping is what is added to the total and what
                    // decides the longest source.
                    layeredUs = new SpeedHelper(src.layers)
                            .computeMappedDuration(src.trimStart, srcDurationUs);
                    durationUs += layeredUs;

                    // Saves the previous values so they can be restored if this source is not the
                    // longest.
                    SpsInfo oldInfo = info;
                    info = SpsParser.parse(videoFormat);
                    int oldProfile = profile, oldLevel = level;
                    if (info != null) {
                        profile = AvcUtils.toProfile(info.profileIdc);
                        level = AvcUtils.toLevel(info.levelIdc);
                    } else {
                        profile = -1;
                        level = -1;
                    }
                    Logger.i("dvsr", "profile:" + profile +
                            " level:" + level);
                    width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                    height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    // Only the longest source sets the output dimensions, frame rate, bitrate and
                    // audio format. Other sources restore the saved values in the else branch.
                    if (layeredUs > longestVideoUs) {
                        longestUs = src;
                        longestVideoUs = layeredUs;

                        Mp4TrackInfo trackInfo = null;
                        try {
                            parser.open(path);
                            trackInfo = parser.getVideoTrack();
                        } catch (Exception ex) {
                        }
                        frameRate = MediaFormatUtils.getIntOrDefault(videoFormat,
                                MediaFormat.KEY_FRAME_RATE, -1);
                        if (trackInfo != null) {
                            // Frame rate fallback: samples times one million divided by the track
                            // duration. For example, 750 samples over 30,000,000 us gives 25.
                            if (frameRate <= 0 && trackInfo.durationUs > 0) {
                                frameRate = (int) (1000000L * trackInfo.sampleTable.sampleCount /
                                        trackInfo.durationUs);
                            }

                            // Bitrate comes from the track format first, then the retriever's
                            // metadata, and finally the previous value.
                            if (trackInfo.format.bitrate > 0) {
                                bitRate = trackInfo.format.bitrate;
                            } else {
                                bitRate = -1;
                            }
                        } else {
                            bitRate = -1;
                        }

                        if (bitRate <= 0) {
                            String metadata = r.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_BITRATE);
                            if (metadata != null) {
                                bitRate = Integer.parseInt(metadata);
                            } else {
                                bitRate = -1;
                            }
                        }

                        if (bitRate <= 0) {
                            bitRate = oldBitRate;
                        }
                        if (frameRate <= 0) {
                            frameRate = oldFrameRate;
                        }
                        //时长最长的一个视频的宽高=输出视频的宽高
                        if (videoFormat.containsKey(MediaFormat.KEY_ROTATION) &&
                                (videoFormat.getInteger(MediaFormat.KEY_ROTATION)
                                        == 90 ||
                                        videoFormat.getInteger(MediaFormat
                                                .KEY_ROTATION) == 270)) {
                            // A container rotation of 90 or 270 swaps the dimensions, so 1920x1080
                            // becomes 1080x1920.
                            int temp = width;
                            width = height;
                            height = temp;
                        }
                        // The source's own rotation swaps them again, so a container rotation of
                        // 90 together with a source rotation of 270 gives back 1920x1080.
                        if (src.rotation == 90 || src.rotation == 270) {
                            int temp = width;
                            width = height;
                            height = temp;
                        }
                        // Only the longest video's audio format sets the output sample rate and
                        // channel count.
                        if (hasAudio) {
                            sampleRate = MediaFormatUtils.getIntOrDefault(audioFormat,
                                    MediaFormat.KEY_SAMPLE_RATE, 0);
                            channelCount = MediaFormatUtils.getIntOrDefault(
                                    audioFormat, MediaFormat.KEY_CHANNEL_COUNT, 0);
                        }
                    } else {
                        // Not the longest source: its width, height, profile, level and SPS info
                        // are replaced by the saved values.
                        width = oldWidth;
                        height = oldHeight;
                        bitRate = oldBitRate;
                        profile = oldProfile;
                        level = oldLevel;
                        info = oldInfo;
                    }
                } catch (Exception ex) {
                    // Any exception while reading the file ends the probe with a corrupt-file
                    // error. The retriever is still released in finally.
                    return new ExceptionUtil.UnsupportedFileException(
                            "The source is a corrupt video file. " +
                                    path, ex);
                } finally {
                    try {
                        r.release();
                    } catch (RuntimeException ex) {
                        //ignore
                    }
                }

                // Marks that at least one video source was probed.
                videoAbsent = false;
            }
            // A bitrate below 3,000,000 bps gets 1,000,000 added, so 2,000,000 becomes 3,000,000
            // and the 8,000,000 default is unchanged.
            if (bitRate < 3000000) {
                bitRate = bitRate + 1000000;
            }

            if (longestUs.cropRect != null) {
                width = (int) (longestUs.cropRect.width() *
                        (longestUs.reversed ? width : 1));
                height = (int) (longestUs.cropRect.height() *
                        (longestUs.reversed ? height : 1));
            }

            // With no video, the size comes from the longest audio source, or 720x1280 if it has
            // no positive size.
            if (videoAbsent) {
                if (longestWidth > 0 && longestHeight > 0) {
                    width = longestWidth;
                    height = longestHeight;
                } else {
                    width = 720;
                    height = 1280;
                }
            }
            int wUseAnother = width, hUseAnother = height;
            // A filter on the longest source replaces the size with a 16:9 center-crop of the
            // current width and height. With no video, the longest audio source's filter is
            // checked instead.
            if (longestUs.filter != null || (videoAbsent && _longestDur.filter != null)) {
                //裁剪中心
                Rect crop = ScaleTypeUtil.calculateRect(width, height, 16, 9,
                        ScaleTypeUtil.ScaleType.CENTER_CROP);
                wUseAnother = crop.width();
                hUseAnother = crop.height();
            }

            // An explicit output size overrides everything derived so far.
            if (targetWidth > 0 && targetHeight > 0) {
                wUseAnother = targetWidth;
                hUseAnother = targetHeight;
            }
            // Caps the height and keeps the aspect ratio. For example, 1080x1920 with a cap of
            // 1280 gives 1080 / 1920 * 1280 = 720, so the output is 720x1280.
            if (maxHeight > 0 && hUseAnother > maxHeight) {
                wUseAnother = (int) (wUseAnother * 1f / hUseAnother *
                        maxHeight);
                hUseAnother = maxHeight;
            }

            // The final dimensions come from chooseVideoSize for video/avc, so they can differ
            // from the requested ones.
            Size videoSize = VideoCodecHelper.chooseVideoSize("video/avc",
                    wUseAnother, hUseAnother);
            width = videoSize.getWidth();
            height = videoSize.getHeight();

            Logger.i("dvsr", "Finally dest size is " +
                    width + "x" + height);
            // Profile and level are chosen again for the final size and frame rate. Without a
            // result, both are -1.
            if (profile != -1) {
                info = BitrateUtil.selectProfileLevel("video/avc", profile,
                        level, width, height, frameRate);
            }
            if (info != null) {
                profile = AvcUtils.toProfile(info.profileIdc);
                level = AvcUtils.toLevel(info.levelIdc);
            } else {
                profile = -1;
                level = -1;
            }
            Logger.i("dvsr",
                    "Finally dest profile&level is " + profile + "&" + level);

            // totalDuration is in milliseconds and is the denominator for the progress
            // percentages.
            totalDuration = durationUs / 1000;
            videoParams = new VideoProcessor.ProcessFormat<>(width, height,
                    bitRate, frameRate, profile, level, info);
            audioParams = new AudioProcessor.AudioProcessFormat(sampleRate,
                    channelCount, -1L, -1L, 1.0F);
            Logger.i("dvsr", "prepareSources v:" + videoParams +
                    "\na:" + audioParams);
            // An explicit bitrate is set on videoParams after construction, replacing the probed
            // value there.
            if (targetBitrate > 0) {
                videoParams.targetBitrate = targetBitrate;
            }

            {
                // Reports the total merge duration as an event bundle.
                Bundle args = new Bundle();
                args.putString("event",
                        "merge_vid_time");
                args.putString("message", totalDuration + "ms");
                CrashReportHub.reportBundle(args);
            }
            // Adds 128,000 bps for audio when the output has an audio track.
            return checkOutputLimits(totalDuration, bitRate +
                    (this.hasAudio ? 128000 : 0));
        }

        /**
         * Adds a 20 MiB margin to the estimated byte count. Free space is checked first; an
         * estimate at or above the largest unsigned 32-bit value is then rejected as too large.
         */
        private Exception checkOutputLimits(long duration, int bitrate) {
            long required = VideoCodecHelper.calcByteCount(duration, bitrate) +
                    20 * 1024 * 1024;
            if (!DeviceInfo.hasEnoughSpace(new File(destPath)
                    .getParent(), required)) {
                return new ExceptionUtil.OutOfSpaceException(
                        "Your storage space is not enough");
            } else if (required >= 0xFFFFFFFFL) {
                return new ExceptionUtil.FileTooLargeException(
                        "The file is too large!");
            } else {
                return null;
            }
        }

        // Maps a source timestamp onto the continuous output timeline.
        private synchronized long adjustTimestamp(long
                                                          presentationTimeUs, boolean video) {
            // The output time grows by the differences between successive non-decreasing
            // timestamps. For example, with an offset of 5,040,000 and last -1, a first buffer at
            // 2,000,000 returns 5,040,000, and the next buffer at 2,040,000 returns 5,080,000. A
            // timestamp lower than the last one does not advance the offset.
            if (video) {
                if (presentationTimeUs >= lastVideoPts) {
                    if (lastVideoPts >= 0) {
                        videoOffset += presentationTimeUs - lastVideoPts;
                    }
                    lastVideoPts = presentationTimeUs;
                }
                return videoOffset;
            } else {
                // Audio keeps its own offset and last timestamp under the same rule, so the two
                // tracks advance separately within a source.
                if (presentationTimeUs >= lastAudioPts) {
                    if (lastAudioPts >= 0) {
                        audioOffset += presentationTimeUs - lastAudioPts;
                    }
                    lastAudioPts = presentationTimeUs;
                }
                return audioOffset;
            }
        }
    }
}
