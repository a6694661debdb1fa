package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * MP4 muxer that writes sample chunks into the output file on a background thread
 */
public class Mp4Muxer2 implements  Muxer {
    /**
     * output media file
     */
    private MediaTracks file;

    /**
     * path of media file
     */
    private String filePath;

    /**
     * file opening state
     */
    private boolean isOpen;

    /**
     * recording state
     */
    private boolean recording;

    /**
     * min timestamp of each sample in all tracks/source
     */
    private long earliestStartUs;

    /**
     * list of all input sources (at most 2 sources, video & audio)
     */
    private final List<Mp4TrackWriter> tracks;

    /**
     * build properties written into the output file
     */
    private final Map<String,String> buildProperties;

    /**
     * optional listener notified of every written sample and of every track format
     */
    private SampleXmlWriter callback;

    /**
     * Use 32bit (or 64bit) file offset to indicate the data position in file
     */
    private boolean use32BitOffset;

    /**
     * Use a 95% margin of the size limit instead of a fixed 1024-byte margin
     */
    private boolean useFileSizeMargin;

    /**
     * Chunk lists are written on writeThread through this handler. writeFailed is set there after
     * each list, and enqueueChunks checks it before queuing more.
     */
    private WriteHandler writeHandler;

    private HandlerThread writeThread;
    private boolean writeFailed;

    /**
     * Lists returned by the write thread after use, reused by enqueueChunks to avoid allocations.
     */
    private ConcurrentLinkedQueue<List<FrameBuffer>> messagePool;

    /**
     * Estimated size of the header data, built from the fixed part and the build properties.
     */
    private long headerBytes;

    /**
     * Bytes already reserved when checking the size limit. start seeds it with the moov estimate.
     */
    private long dataBytes;

    private long maxFileSize;

    /**
     * Mp4Muxer2 constructor
     *
     * @param fileName file path of output video file
     * @throws FileNotFoundException  if the specified file can't be created or opened
     */
    public Mp4Muxer2(String fileName) throws FileNotFoundException{
        tracks = new ArrayList<>(2);
        isOpen = false;
        useFileSizeMargin = false;
        buildProperties = new HashMap<>(10);

        writeFailed = false;
        messagePool = new ConcurrentLinkedQueue<>();
            filePath = fileName;
            file = new MediaTracks(filePath, "rw");
            isOpen = true;
            recording = false;
            headerBytes = 0;
            dataBytes = 0;
            maxFileSize = 0;
            use32BitOffset = true;
            writeBuildProperties();
        }

    /**
     * Sets the rotation degree of the output video.<p>
     *
     * This method should be called before recording is started
     *
     * @param degree the degree of rotation
     */
    public void setRotation(int degree) {
        if (recording) {
            logError("Attempt to set rotation AFTER recording is started");
            return;
        }
        file.setRotation(degree);
    }

    /**
     * Sets the max file size
     *
     * @param maxFileSizeBytes the max file size of the output file.
     */
    public void setMaxFileSize(long maxFileSizeBytes) {
        if (recording) {
            logError("Attempt to set max file size AFTER recording is started");
            return;
        }
        maxFileSize = maxFileSizeBytes;
        // Offsets past 0xFFFFFFFF cannot be held in 32 bits, so a larger limit switches to 64-bit
        // offsets.
        if (maxFileSize > 0xFFFFFFFFL)
            use32BitOffset = false;
    }

    /**
     * Set the offset width used in the iso file
     *
     * @param use32BitOffset false to use 32bit offsets, true to use 64bit offsets
     */
    public void setUse32BitOffset(boolean use32BitOffset) {
        if (recording) {
            logError("Attempt to set use 32-bit offset AFTER recording is started");
            return;
        }
        this.use32BitOffset = !use32BitOffset;
    }

    /**
     * add new source to the muxer
     *
     * @param mediaFormat format of the new source
     * @return its track index
     */
    @Override
    public int addTrack(MediaFormat mediaFormat) {
        if (recording) {
            logError("Attempt to add source AFTER recording is started");
            return -1;
        }
        // At most one audio and one video track.
        if (tracks.size() >= 2) {
            logError("Too many tracks (" + tracks.size() + ") to add");
            return -1;
        }
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        boolean isAudio = mime.startsWith("audio/");
        boolean isVideo = mime.startsWith("video/");
        if (!isAudio && !isVideo) {
            logError("Track (" + mime + ") other than video or audio is not supported");
            return -1;
        }

        for (Mp4TrackWriter writer : tracks) {
            if (writer.isAudioTrack() == isAudio) {
                logError((isAudio ? "Audio" : "Video") + " track already exists");
                return -1;
            }
        }

        notifyFormat(isAudio, mediaFormat);

        int trackIndex = tracks.size();
        // The writer is given trackIndex + 1, while the caller gets the zero-based trackIndex.
        Mp4TrackWriter writer = new Mp4TrackWriter(this, mediaFormat, trackIndex + 1);
        writer.setSamplesPerChunk(10);
        tracks.add(writer);
        return trackIndex;
    }

    /**
     * start recording the media into the media file
     * after this, each encoded sample (ES buffer) is added by writeSampleData()
     */
    @Override
    public boolean start() {
        if (!isOpen)
            return false;

        // With 32-bit offsets, a limit of 0 (none) and any limit above 0xFFFFFFFF both become
        // 0xFFFFFFFF.
        if (use32BitOffset) {
            if (maxFileSize == 0)
                maxFileSize = 0xFFFFFFFFL;
            if (maxFileSize > 0xFFFFFFFFL) {
                logInfo("32-bit file size limit (" + maxFileSize + " bytes) too big. " +
                        "It is changed to " + 0xFFFFFFFFL + " bytes");
                maxFileSize = 0xFFFFFFFFL;
            }
        }
        // Reset before the recording check, so a repeated start() also resets it.
        earliestStartUs = -1;

        if (recording) {
            return true;
        }

        if (tracks.isEmpty()) {
            logError("There is not tracks to start.");
            return false;
        }

        try {
            file.writeFileHeader();
            file.startMediaData(use32BitOffset);
        } catch (IOException e) {
            return false;
        }

        // The space the movie box will need at stop() is reserved up front, so shouldSplit counts
        // it.
        if (dataBytes == 0) {
            dataBytes = estimateMoovSize();
        }

        for (Mp4TrackWriter writer : tracks) {
            writer.startRecording();
        }

        // A thread left from an earlier start is stopped before a new one is made.
        if (writeThread != null) {
            writeThread.quit();
        }
        writeThread = new HandlerThread("write-chunk-th");
        writeThread.start();
        writeHandler = new WriteHandler(writeThread.getLooper());

        recording = true;
        return true;
    }

    /**
     * Write an encoded sample into the media file<br>
     * Call this function for each track(source)
     *
     * @param trackIndex index of track which the sample belongs to
     * @param byteBuf    byte[] of sample
     * @param bufferInfo meta data for the sample
     */
    @Override
    public int writeSampleData(int trackIndex, ByteBuffer byteBuf,
                               MediaCodec.BufferInfo bufferInfo) throws ExceptionUtil.FileTooLargeException, IOException {
        if (!recording)
            throw new IllegalStateException("WriteSampleData() is called in invalid state");
        if (trackIndex >= tracks.size())
            throw new IllegalStateException("WriteSampleData() get an invalid index " + trackIndex);

        Mp4TrackWriter writer = tracks.get(trackIndex);

        // 0 or above is returned as is, -2 means the size limit was hit, and any other negative
        // value is a write error.
        int result = writer.writeSample(byteBuf, bufferInfo, bufferInfo.presentationTimeUs);
        if (result > -1) {
            return result;
        } else if(result == -2){
            throw new ExceptionUtil.FileTooLargeException("The file is too large!");
        }
        throw new IOException("Write file error! <" + result + ">");
    }

    /**
     * Stop recording and release resources
     */
    @Override
    public boolean stop() {
        if (!isOpen) {
            return true;
        }
        if (!recording) {
            release();
            return true;
        }
        recording = false;

        // if a source has no sample, the file is released without being finished
        boolean hasNoSampleTrack = tracks.isEmpty();
        // Once one track has no samples the flag stays true, so a single empty track makes the
        // file be released without being finished.
        for (Mp4TrackWriter writer : tracks) {
            writer.stopRecording();
            if (hasNoSampleTrack || writer.getSampleSizes().isEmpty()) {
                hasNoSampleTrack = true;
            } else {
                hasNoSampleTrack = false;
            }
        }
        if (hasNoSampleTrack) {
            release();
            return true;
        }

        final HandlerThread writeHandlerThread = writeThread;
        if (writeHandlerThread != null) {
            // quitSafely plus join lets every queued chunk reach the file before the movie box is
            // written after it.
            writeHandlerThread.quitSafely();
            try {
                writeHandlerThread.join();
            } catch (InterruptedException ignored) {
            }
        }

        // An error while finishing makes stop report false, and release always runs.
        boolean finished = true;
        try {
            file.finishMediaData();
            file.writeMovieBox(tracks, buildProperties);
        } catch (IOException e) {
            finished = false;
        } finally {
            release();
        }
        return finished;
    }

    /**
     * release resources of this muxer
     */
    @Override
    public void release() {
        if (!isOpen) {
            return;
        }
        // stop() clears recording before it calls release, so the two do not call each other
        // endlessly.
        if (recording)
            stop();
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException ignored) {
        }
        if (writeThread != null)
            writeThread.quit();
        tracks.clear();
        releaseCallback();
        isOpen = false;
        recording = false;
    }

    /***
     * Enable/Disable the callback notified for each written sample
     */
    public void enableCallback(boolean on) {
        releaseCallback();
        if (on) {
            callback = new SampleXmlWriter(filePath);
        }
    }

    boolean isUse32BitOffset() {
        return use32BitOffset;
    }

    int getTrackCount() {
        return tracks.size();
    }

    void updateStartTimestamp(long timeUs){
        logInfo("setStartTimestampUs: " + timeUs);
        if (earliestStartUs < 0 || earliestStartUs > timeUs) {
            earliestStartUs = timeUs;
            logInfo("Earliest track starting time: " + this.earliestStartUs );
        }
    }

    /**
     * Returns the file position where the sample starts, or -1 on error. info.size is replaced by
     * the byte count the write reports.
     */
    long writeChunk(boolean audio, FrameBuffer frameBuffer) {
            try {
                final long position = file.getFilePointer();
                final long inputSize = file.writeAvcData(frameBuffer.data);
                frameBuffer.info.size = (int) inputSize;
                notifySample(audio, frameBuffer.info);
                return position;
            } catch (IOException e) {
                e.printStackTrace();
            }
        return -1;
    }

    long writeChunkAlt(boolean audio, FrameBuffer frameBuffer) {
            try {
                final long position = file.getFilePointer();
                final long inputSize = file.writeData(frameBuffer.data);
                frameBuffer.info.size = (int) inputSize;
                notifySample(audio, frameBuffer.info);
                return position;
            } catch (IOException ignored) {
            }
        return -1;
    }

    boolean enqueueChunks(Mp4TrackWriter track, List<FrameBuffer> chunks) {
        if (writeFailed) {
            return false;
        }
        // The list is copied so the caller can reuse its own list while the write thread still
        // holds this one.
        List<FrameBuffer> copiedChunks = messagePool.poll();
        if (copiedChunks == null) {
            copiedChunks = new ArrayList<>(chunks.size());
        }
        copiedChunks.clear();
        copiedChunks.addAll(chunks);
        writeHandler.obtainMessage(0, Pair.create(track, copiedChunks)).sendToTarget();
        return true;
    }

    private boolean writeChunks(Mp4TrackWriter track, List<FrameBuffer> chunks) {
        if (writeFailed) {
            return false;
        }
        boolean result = true;
        boolean firstChunk = true;
        // Only the first sample's position is recorded, since the list makes one chunk stored in a
        // row in the file.
        for (FrameBuffer chunk : chunks) {
            long offset;
                if (track.isAvc()) {
                    offset = writeChunk(track.isAudioTrack(), chunk);
                } else {
                    offset = writeChunkAlt(track.isAudioTrack(), chunk);
                }
                if (offset < 0) {
                    result = false;
                    break;
                }
                if (result && firstChunk) {
                    track.addChunkOffset(offset);
                    firstChunk = false;
                }
            chunk.recycle();
        }
        return result;
    }

    private void writeBuildProperties() {
        // The header estimate is 66 fixed bytes plus, for each property, its key length, its value
        // length and 32. Example: release "14" and sdk "34" give 66 + 58 + 54 = 178.
        headerBytes += 66; //fixed length part

        String release = Build.VERSION.RELEASE;
        buildProperties.put("ro.build.version.release", release);
        headerBytes += 24 + release.length() + 32;

        String sdk = "" + Build.VERSION.SDK_INT;
        buildProperties.put("ro.build.version.sdk", sdk);
        headerBytes += 20 + sdk.length() + 32;
    }

    /**
     * The estimate is 0.6% of the limit, held between 3072 and 405000, plus headerBytes, and
     * doubled for 64-bit offsets. Example: a limit of 1,000,000 gives 6000 + 178 = 6178 bytes with
     * 32-bit offsets.
     */
    private long estimateMoovSize() {
        int factor = use32BitOffset ? 1 : 2;
        long MOOV_LARGE = 3 * 1024;
        if (maxFileSize != 0) {
            MOOV_LARGE = maxFileSize * 6 / 1000;
            if (MOOV_LARGE < 3 * 1024) {
                MOOV_LARGE = 3 * 1024;
            }

            if (MOOV_LARGE > 405000) {
                MOOV_LARGE = 405000;
            }
        }
        long size = MOOV_LARGE + headerBytes;
        logInfo("limits: " + maxFileSize + " bytes, "
                + " and the estimated moov size " + size + " bytes");
        return size * factor;
    }

    /**
     * check if splitting is required for limited file size
     * @return true when the written size reaches the size limit
     */
    boolean shouldSplit() {
        // A limit of 0 or less means no splitting.
        long maxBytes = maxFileSize;
        if (maxBytes <= 0){
            return false;
        }
        long permitBytes = dataBytes;
        for (Mp4TrackWriter muxer:tracks){
            permitBytes += muxer.getDataSize();
        }
        // Example: with a 1,000,000 byte limit, splitting starts at 998,976 bytes without the
        // margin and at 950,000 bytes with it.
        if(!useFileSizeMargin) {
            return permitBytes + 1024 >= maxFileSize;
        } else {
            return permitBytes >= maxFileSize * 95 / 100;
        }
    }

    private void notifySample(boolean audio, MediaCodec.BufferInfo info) {
        if (callback != null) {
            callback.writeSample(audio, info);
        }
    }

    private void notifyFormat(boolean audio, MediaFormat format) {
        if (callback != null) {
            if (audio) {
                callback.writeAudioFormat(format);
            } else {
                callback.writeVideoFormat(format);
            }
        }
    }

    private void releaseCallback() {
        if (callback != null) {
            callback.finish();
            callback = null;
        }
    }

    private static void logInfo(String s) {
        Logger.info("mpw", s);
    }
    private static void logError(String s) {
        Logger.error("mpw", s);
    }

    class WriteHandler extends Handler {

        private WriteHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            //noinspection unchecked
            Pair<Mp4TrackWriter, List<FrameBuffer>> pair = (Pair<Mp4TrackWriter, List<FrameBuffer>>) msg.obj;
            // Once a write fails, later writeChunks calls return false at once, so the flag stays
            // set.
            writeFailed = !writeChunks(pair.first, pair.second);

            messagePool.add(pair.second);
        }

    }

}
