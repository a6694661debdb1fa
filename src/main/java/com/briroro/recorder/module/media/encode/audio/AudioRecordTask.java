/*
 * Reads PCM audio from a source on one background thread and hands each chunk to a listener in a
 * reusable direct buffer, stamped with a timestamp in microseconds worked out from the byte count.
 * Callers build the task, call initialize() to get or create the source, then start(); pause(),
 * resume() and stop() flip volatile flags and notify the task's monitor, on which the reader waits
 * while paused. Right after each start or resume, reads that return much faster than real time are
 * dropped. When the loop ends the source is released and cleared, so initialize() must run again
 * before the next start().
 */
package com.briroro.recorder.module.media.encode.audio;

import android.media.AudioFormat;
import android.support.annotation.Keep;

import com.briroro.recorder.AudioFrameCallback;
import com.briroro.recorder.AudioRecordWrapper;
import com.briroro.recorder.AudioSourceFactory;
import com.briroro.recorder.CrashReportHub;
import com.briroro.recorder.FrameBuffer;
import com.briroro.recorder.Logger;
import com.briroro.recorder.PcmUtils;
import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioRecordTask {
    /**
     * Both callbacks run on the reader thread.
     */
    public interface AudioDataListener {
        void onAudioBuffer(AudioRecordTask task, FrameBuffer buffer);
        void onError(AudioRecordTask task, Exception ex);
    }

    private AudioRecordWrapper audioSource = null;
    private volatile boolean paused;
    /**
     * Starts true, so the task counts as stopped until start() runs.
     */
    private volatile boolean stopped = true;
    private volatile boolean rawOutput;
    private final AudioDataListener listener;
    private ExecutorService executor;
    private int sampleRate;
    private int channels;
    private int bufferSize;
    /**
     * Counts bytes delivered since the reader started, not samples; nextPts turns it into time.
     */
    private long sampleCount = 0L;
    private long startPts = -1L;

    /**
     * sampleRate and channels stay 0 here until initialize() reads them from the source.
     */
    public AudioRecordTask(AudioRecordWrapper audioSource, AudioDataListener listener) {
        this.audioSource = audioSource;
        bufferSize = 2048;
        this.listener = listener;
    }

    public AudioRecordTask(int sampleRate, int numChannels, AudioDataListener listener) {
        this.sampleRate = sampleRate;
        channels = numChannels;
        bufferSize = 2048;
        this.listener = listener;
    }

    /**
     * A source is created only if none was given or a stop released it. After that, sampleRate and
     * channels come from the source and override the requested values. Returns false when no
     * source exists.
     */
    public boolean initialize() {
        if (audioSource == null) {
            audioSource = AudioSourceFactory.create(sampleRate,
                    channels, 2048, true);
        }
        if (audioSource != null) {
            sampleRate = audioSource.getSampleRate();
            channels = audioSource.getChannelCount();
        }
        return audioSource != null;
    }

    /**
     * Zero or negative sizes fall back to 2048; the reader sees the change at the top of its next
     * loop pass and rebuilds its buffers.
     */
    public void setBufferSize(int bufferSize) {
        if (bufferSize <= 0) {
            bufferSize = 2048;
        }
        if (bufferSize != this.bufferSize) {
            this.bufferSize = bufferSize;
        }
    }

    /**
     * Each call makes a new single-thread executor, so the reading loop runs off the caller's
     * thread.
     */
    public synchronized void start() {
        stopped = false;
        executor = Executors.newSingleThreadExecutor();
        executor.submit(new AudioReadThread());
    }

    /**
     * shutdown() lets the running loop finish its current read and does not wait for it; notifyAll
     * wakes a reader blocked in pause.
     */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
        executor.shutdown();
    }

    /**
     * The reader checks this flag at the top of each loop pass and waits on this object until
     * resume() or stop() notifies it.
     */
    public synchronized void pause() {
        paused = true;
        notifyAll();
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void enableRawOutput() {
        rawOutput = true;
        notifyAll();
    }

    public synchronized void disableRawOutput() {
        rawOutput = false;
        notifyAll();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    class AudioReadThread implements Runnable {
        /**
         * Frames return here only through recycleCallback; when the pool is empty, a new direct
         * buffer of bufferSize bytes is allocated for each read.
         */
        final ConcurrentLinkedQueue<FrameBuffer> bufferPool = new ConcurrentLinkedQueue<>();
        int bufferSize;
        int readSize;
        ByteBuffer directBuffer;
        byte[] tempBuffer;

        AudioFrameCallback recycleCallback = new AudioFrameCallback() {
            @Override
            public void recycleBuffer(FrameBuffer frame, boolean success) {
                ((Buffer) frame.data).clear();
                bufferPool.add(frame);
            }
        };

        private AudioReadThread() {
        }

        /**
         * For an 8-bit source only half the bytes are read into directBuffer and then widened to
         * 16-bit into the frame. For example, with bufferSize 2048, 1024 samples are read and
         * become 2048 bytes. Other formats read straight into the frame.
         */
        private void prepareBuffers() {
            Logger.d("zsn", "mBufferSize:" + AudioRecordTask.this.bufferSize);
            bufferSize = AudioRecordTask.this.bufferSize;
            readSize = bufferSize;
            tempBuffer = new byte[readSize];
            directBuffer = null;
            if (audioSource.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) {
                readSize /= 2;
                directBuffer = ByteBuffer.allocateDirect(bufferSize);
            }
        }

        @Override
        public void run() {
            try {
                if (audioSource == null) {
                    Logger.w("arta", "failed to initialize AudioRecord");
                    listener.onError(AudioRecordTask.this, new RuntimeException("failed to initialize AudioRecord"));
                } else {
                    try {
                        prepareBuffers();
                        // Timestamps are in microseconds from System.nanoTime(), which can be
                        // negative; that case is only reported, and recording goes on.
                        startPts = System.nanoTime() / 1000L;
                        sampleCount = 0L;
                        if (startPts < 0L) {
                            CrashReportHub.reportThrowable(
                                    new AudioPTSNegativeException("audio start pts " + startPts + " error"));
                        }
                        // Sets the output rate as 16-bit PCM: 44100 Hz with 2 channels gives
                        // 176400 bytes per second. A 0 rate or channel count causes a division by
                        // zero later, which the outer catch reports.
                        final long bytePerSecond = sampleRate * channels * 2L;
                        long lastTimeNs = System.nanoTime() / 1000L;
                        // Only the first reads after a start or resume are compared against
                        // wall-clock time; after two kept reads the check turns off.
                        boolean shouldCheckTime = true;
                        int negativeCount = 0;
                        while (!stopped) {
                            // The flags are checked again under the lock so that a resume() or
                            // stop() arriving between the two checks does not leave the reader
                            // waiting forever.
                            if (!stopped && paused) {
                                synchronized (AudioRecordTask.this) {
                                    if (!stopped && paused) {
                                        try {
                                            AudioRecordTask.this.wait();
                                        } catch (InterruptedException ex) {
                                            break;
                                        }
                                        // The time spent paused must not count as read time, so
                                        // the drop check restarts from now.
                                        shouldCheckTime = true;
                                        negativeCount = 0;
                                        lastTimeNs = System.nanoTime() / 1000L;
                                        continue;
                                    }
                                }
                            }
                            // Picks up a size set by setBufferSize() while running.
                            if (bufferSize != AudioRecordTask.this.bufferSize) {
                                prepareBuffers();
                            }
                            FrameBuffer frame = bufferPool.poll();
                            if (frame == null) {
                                frame = new FrameBuffer(recycleCallback, ByteBuffer.allocateDirect(bufferSize), 0L);
                            }
                            ByteBuffer readBuffer = directBuffer != null ? directBuffer : frame.data;
                            ((Buffer) readBuffer).clear();
                            int readBytes = audioSource.read(readBuffer, readSize);
                            // Data read after a pause or stop request is thrown away rather than
                            // delivered.
                            if (paused || stopped) {
                                continue;
                            }
                            if (shouldCheckTime) {
                                // fetch the current time and compare it with the last read
                                long currentTime = System.nanoTime() / 1000L;
                                // A read that returns too soon after the previous one is skipped,
                                // and its bytes do not move the timestamps forward.
                                if (shouldDropFrame(currentTime, lastTimeNs, readBytes, bytePerSecond)) {
                                    lastTimeNs = currentTime;
                                    continue;
                                }

                                ++negativeCount;
                                if (negativeCount >= 2) {
                                    shouldCheckTime = false;
                                }
                                lastTimeNs = currentTime;
                            }
                            // Reads of zero bytes or error codes are skipped without a callback.
                            if (readBytes > 0) {
                                ByteBuffer buffer = frame.data;
                                if (rawOutput) {
                                    buffer.put(tempBuffer, 0, readBytes);
                                } else if (directBuffer != null) {
                                    PcmUtils.convert8BitToPcm16(directBuffer, buffer, 0, readBytes);
                                    readBytes = buffer.remaining();
                                }
                                ((Buffer) buffer).clear();
                                ((Buffer) buffer).limit(readBytes);
                                final long pts = nextPts(readBytes, bytePerSecond);
                                frame.timeUs = pts;
                                listener.onAudioBuffer(AudioRecordTask.this, frame);
                            }
                        }
                    } finally {
                        // This runs however the loop ends, so the source is always released by
                        // this thread. It is dropped too, so the next initialize() opens a new one.
                        bufferPool.clear();
                        audioSource.release();
                        audioSource = null;
                    }
                }
            } catch (Exception e) {
                Logger.e("arta", "AudioThread#run", e);
                listener.onError(AudioRecordTask.this, new RuntimeException("AudioThread#run error", e));
            }
            Logger.d("arta", "AudioThread:finished");
        }
    }

    /**
     * Returns the time at the start of this chunk, then moves the count past it. For example, with
     * startPts 1000000 and 176400 bytes already sent at 176400 bytes per second, pts is 2000000.
     * Paused time leaves no gap, because only bytes advance the clock.
     */
    private long nextPts(int readBytes, final long bytePerSecond) {
        final long pts = startPts + 1000000L * sampleCount / bytePerSecond;
        sampleCount += readBytes;
        return pts;
    }

    private boolean shouldDropFrame(final long nanoTime, final long lastNanoTime,
                                    final int bytes, final long bytePerSecond) {
        // The value is in microseconds: half the playing time of the chunk. For example, 4096
        // bytes at 176400 bytes per second gives 23219 / 2 = 11609, so a read that arrives 11609
        // µs or less after the previous one is dropped.
        final long tuneMs = 1000000L * bytes / bytePerSecond / 2;
        if (nanoTime - lastNanoTime <= tuneMs) {
            Logger.d("arta", "drop " + tuneMs + " " + (nanoTime - lastNanoTime));
            //drop audio data
            return true;
        } else {
            Logger.d("arta", "encode " + tuneMs + " " + (nanoTime - lastNanoTime));
            return false;
        }
    }

    /**
     * The reader thread builds this when startPts is negative and sends it to CrashReportHub; it
     * is not thrown.
     */
    @Keep
    class AudioPTSNegativeException extends ExceptionUtil.PTSNegativeException {
        private AudioPTSNegativeException(String message) {
            super(message);
        }
    }
}
