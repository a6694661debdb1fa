/*
 * Reads compressed samples of the first audio or video track of a source on its own thread and
 * hands them to an ExtractorListener. prepare selects the track and allocates a pool of three
 * direct buffers. seekTo may then set a start and an end time, and startExtracting launches run,
 * which waits for a free buffer, fills it and passes it on. Consumers hand buffers back through
 * recycleBuffer, so at most three samples are out at once. The object's monitor guards the
 * extractor and the pool, and the extractor is released when run ends, or by stopExtracting when
 * no thread was started.
 */
package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MediaExtractorWrapper implements AudioFrameCallback, Runnable {

    /**
     * Free buffers: the extraction thread takes from the front, and recycleBuffer appends.
     */
    private final List<FrameBuffer> pendingBuffers = new ArrayList<>(3);
    private ExtractorListener listener;
    private String dataSource;
    private MediaExtractor extractor;
    private boolean audio, extracting = false, prepared = false;
    /**
     * -1 means no seek target and no end limit; run enforces endTimeUs only when it is positive.
     */
    private long seekTimeUs = -1, endTimeUs = -1;
    private boolean extractStarted = false;


    @Override
    public synchronized void recycleBuffer(FrameBuffer buffer, boolean isDirectBuffer) {
        buffer.data.clear();
        pendingBuffers.add(buffer);
        notifyAll();
    }

    public MediaExtractorWrapper(String src, boolean audio) {
        this.dataSource = src;
        this.audio = audio;
        this.extractor = new MediaExtractor();
    }


    public synchronized MediaFormat prepare() {
        if (extracting) {
            throw new IllegalStateException("MediaExtractorWrapper is working");
        }

        if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        }
        try {
            // Matches on the MIME prefix, so the first track whose type starts with audio/ or
            // video/ is used and any later matching tracks are ignored.
            String type = audio ? "audio/" : "video/"; //默认输入 audio&video
            extractor.setDataSource(dataSource);
            for (int i = 0, N = extractor.getTrackCount(); i < N; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith(type)) {
                    Logger.debug("mewer","prepare format:"+format);
                    pendingBuffers.clear();
                    for (int j = 0; j < 3; j++) {
                        // Each buffer holds KEY_MAX_INPUT_SIZE bytes, or 1024 if the track format
                        // lacks that key, so one sample must fit in that size.
                        FrameBuffer frame = new FrameBuffer(this, ByteBuffer.allocateDirect(MediaFormatUtils.getInteger(format, MediaFormat.KEY_MAX_INPUT_SIZE, 1024)), new MediaCodec.BufferInfo());
                        pendingBuffers.add(frame);
                    }
                    extractor.selectTrack(i);
                    extractor.seekTo(seekTimeUs, seekTo);
                    prepared = true;
                    return format;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null means no matching track or a source that could not be opened. prepared stays false,
        // so seekTo and startExtracting then throw.
        return null;
    }

    private int seekTo = MediaExtractor.SEEK_TO_PREVIOUS_SYNC;

    public synchronized long seekTo(long timeUs, long endTimeUs, int mode) {
        if (!prepared) {
            throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
        }
        if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        }
        // Any other mode value falls back to SEEK_TO_CLOSEST_SYNC.
        if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC
                || mode == MediaExtractor.SEEK_TO_NEXT_SYNC
                || mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
            seekTo = mode;
        } else {
            seekTo = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
        }
        seekTimeUs = Math.max(timeUs, 0);
        this.endTimeUs = endTimeUs;
        extractor.seekTo(timeUs, seekTo);
        //seek后的采样时间超过目标时间时，依次换用其他模式重新seek
        if(seekTo == MediaExtractor.SEEK_TO_PREVIOUS_SYNC && !audio){
            if(extractor.getSampleTime()>timeUs){
                extractor.seekTo(timeUs,MediaExtractor.SEEK_TO_NEXT_SYNC);
            }
            if(extractor.getSampleTime()>timeUs){
                extractor.seekTo(timeUs,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            if(extractor.getSampleTime()>timeUs){
                extractor.seekTo(timeUs,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        }
        // Returns the sample time the extractor actually landed on, which can be before or after
        // timeUs.
        return extractor.getSampleTime();

    }

    public synchronized void startExtracting() {
        if (!prepared) {
            throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
        }
        if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        }

        // A second call while running only logs a warning, so only one extraction thread exists at
        // a time.
        if (extracting) {
            Logger.warn("mewer", "MediaExtractorWrapper is working");
            return;
        }
        extractStarted = true;
        extracting = true;
        new Thread(this, "ExtractTask").start();
    }


    public synchronized void stopExtracting() {
        // Once a thread has been started, only the flag is cleared, and run releases the extractor
        // on its way out. This keeps the extractor from being released while run may still be
        // reading; before any thread exists, it is released here.
        if (!prepared || !extractStarted) {
            releaseExtractor();
        }
        extracting = false;
    }

    private synchronized void releaseExtractor() {
        extracting = false;
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }


    public void setListener(ExtractorListener listener) {
        this.listener = listener;
    }


    public void run() {
        if (listener != null) {
            listener.onExtractStarted(this, audio);
        }

        try {
            // Each pass holds the monitor while waiting for a buffer and reading a sample, so
            // seekTo and recycleBuffer interleave between samples.
            while (extracting) {
                FrameBuffer frame = null;
                synchronized (this) {
                    while (extracting && pendingBuffers.isEmpty()) {
                        // wait releases the monitor so recycleBuffer can add a buffer. The 10 ms
                        // timeout also rechecks extracting after stopExtracting.
                        wait(10);
                    }

                    if (!pendingBuffers.isEmpty()) {
                        frame = pendingBuffers.remove(0);
                    }

                    if (frame == null || !extracting) {
                        break;
                    }

                    int bytesRead = extractor.readSampleData(frame.data, 0);
                    long sampleTimeUs = extractor.getSampleTime();
                    // A sample at or past the end time is treated like end of stream. Example:
                    // with endTimeUs 10,000,000, a sample at 10,020,000 stops the loop without
                    // being delivered.
                    if (endTimeUs > 0 && sampleTimeUs >= endTimeUs) {
                        bytesRead = 0;
                    }


                    // readSampleData returns a negative count when no samples remain.
                    if (bytesRead <= 0) {
                        Logger.debug("mewer", (audio ? "audio" : "video") + " saw eos.");
                        break;
                    }


                    frame.timeUs = sampleTimeUs;
                    // Only the key-frame flag is copied from the extractor's sample flags; every
                    // other flag is dropped.
                    frame.info.set(0, bytesRead, sampleTimeUs,
                            (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);

                    extractor.advance();
                }
                // Delivered outside the monitor, so other threads can call recycleBuffer while the
                // listener handles the sample.
                if (listener != null) {
                    listener.onSampleRead(this, audio, frame);
                }
            }
        } catch (InterruptedException e) {
        }
        // Reached on end of stream, end time, stop or interrupt. The extractor is released before
        // onExtractFinished is reported.
        releaseExtractor();

        if (listener != null) {
            listener.onExtractFinished(this, audio);
        }
    }

    public interface ExtractorListener {
        void onExtractStarted(MediaExtractorWrapper extractor, boolean audio);

        void onSampleRead(MediaExtractorWrapper extractor, boolean audio, FrameBuffer buffer);

        void onExtractFinished(MediaExtractorWrapper extractor, boolean audio);
    }
}
