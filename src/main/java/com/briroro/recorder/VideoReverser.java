/*
 * Writes a reversed copy of a video track by decoding it one sync-frame group at a time, from the
 * last group back to the first, and re-encoding frames newest first with mirrored timestamps.
 * Callers run setDataSource, prepare, setOutputPath and optionally setCallback and
 * setProgressListener, then start. A decode thread fills a bounded queue with copies of raw
 * frames. The encoder and its thread are made only when the decoder first reports its output
 * format, and the muxer only when the encoder reports its own. Both threads watch inputDone and
 * cancelled; the encode thread reports the outcome, or the decode thread does when no encoder was
 * made.
 */
package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoReverser {
    /**
     * Track duration from the MP4 parser. Timestamps are mirrored as durationUs - t, and progress
     * is scaled by it.
     */
    private long durationUs;
    private int width;
    private int height;
    private String outputPath;
    /**
     * Source bitrate. The encoder gets 1048576 more when this is below 3145728.
     */
    private int bitrate;
    private int frameRate;
    private int rotation;

    private ProgressListener progressListener;

    private MediaExtractor extractor;
    private CodecWrapper decoder;
    private MediaFormat decodeInputFormat;
    private MediaFormat decodeOutputFormat;
    private CodecWrapper encoder;
    private MediaFormat encodeOutputFormat;
    private MediaMuxer muxer;
    private int muxerTrack;

    /**
     * Hand-off from the decode thread to the encode thread. start() bounds it to 20 frames, so
     * decoding waits when the encoder lags.
     */
    private BlockingDeque<FrameBuffer> frameQueue;

    private DecodeThread decodeThread;
    private EncodeThread encodeThread;

    /**
     * Set by the decode thread once every segment is done. The encoder exits only when this is
     * true, the queue is empty and every queued input has come back out.
     */
    private AtomicBoolean inputDone;
    /**
     * Stop flag checked in every loop of both threads. It is set by cancel() and by internal
     * failures, which also set errorMessage.
     */
    private AtomicBoolean cancelled;
    /**
     * Non-null means the stop came from a failure, so onError is sent instead of onCancelled.
     */
    private String errorMessage;

    private ReverseCallback callback;

    /**
     * Highest mirrored timestamp queued so far. A frame whose mirrored time is not above it is
     * dropped, so encoder input times keep rising.
     */
    private long lastDecodedTs = 0L;
    /**
     * Highest presentation time handed to the muxer. onFinished reports it divided by 1000.
     */
    private long lastWrittenTs = 0L;

    /**
     * Presentation times of sync samples in file order. The decode thread takes each segment from
     * the tail and removes one entry per segment.
     */
    private LinkedList<Long> syncTimestamps = new LinkedList<>();

    /**
     * These counters only feed the summary log in finishEncode.
     */
    private int segmentCount = 0;
    private int decodeInputCount = 0;
    private int decodeOutputCount = 0;
    private int pushCount = 0;
    private int encodeInputCount = 0;
    private int encodeOutputCount = 0;
    private int intoBuffersCount = 0;

    public void setOutputPath(final String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Returns true only when a video track was found and selected. Failures are logged rather than
     * thrown, and the extractor is released when no track was found. Sync times and stream
     * properties come from a separate MP4 parse of the same path, so a failed parse can still
     * return true with an empty sync list.
     */
    public boolean setDataSource(final String path) {
        try {
            this.extractor = new MediaExtractor();
            this.extractor.setDataSource(path);
            this.decodeInputFormat = this.findVideoTrack(this.extractor);
            this.log(1, "mDecodeInputFormat:" + this.decodeInputFormat);
            this.loadSyncInfo(path);
            this.log(1, "SyncTimeStampList size is:" + this.syncTimestamps.size());
        } catch (Exception e) {
            this.log(1, e.getMessage());
        }
        if (this.decodeInputFormat == null && this.extractor != null) {
            this.extractor.release();
        }
        return this.decodeInputFormat != null;
    }

    /**
     * Selects the first track whose MIME starts with "video/", so later reads and seeks see only
     * that track. Returns null when there is none or on any error.
     */
    private MediaFormat findVideoTrack(final MediaExtractor extractor) {
        try {
            int count = extractor.getTrackCount();
            for (int index = 0; index < count; index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    extractor.selectTrack(index);
                    return format;
                }
            }
        } catch (final Exception ex) {
            Logger.error("Reverser", ex.getMessage());
        }
        return null;
    }

    /**
     * Keeps only sample-table entries flagged as sync, giving the start time of each frame group
     * in file order.
     */
    private void loadSyncInfo(String path) {
        Mp4Parser parser = new Mp4Parser();
        try {
            parser.open(path);
            Mp4TrackInfo mediaInfo = parser.getVideoTrack();
            this.durationUs = mediaInfo.durationUs;
            this.width = mediaInfo.format.width;
            this.height = mediaInfo.format.height;
            this.bitrate = mediaInfo.format.bitrate;
            this.frameRate = mediaInfo.format.frameRate;
            this.rotation = mediaInfo.format.rotation;
            Mp4TrackInfo.SampleTable samples = mediaInfo.sampleTable;
            this.syncTimestamps.clear();
            for (int i = 0; i < samples.sampleCount; i++) {
                if (samples.syncFlags[i]) {
                    this.syncTimestamps.add(samples.timestampsUs[i]);
                }
            }

            log(1, "width:" + width);
            log(1, "height:" + height);

        } catch (Mp4Parser.Mp4Exception e) {
            log(1, e.getMessage());
        }
    }


    /**
     * Any earlier decoder is stopped and released first, so prepare can be repeated. Returns false
     * when no decoder could be configured, and throws when setDataSource found no video track.
     */
    public boolean prepare() {
        log(1, "prepare");
        if (this.decodeInputFormat != null) {
            if (this.decoder != null) {
                this.decoder.stop();
                this.decoder.release();
            }
            this.log(1, "prepareDecodeCodec");
            this.decoder = this.createDecoder(this.decodeInputFormat);
            boolean ret = this.decoder != null;
            this.log(1, "prepare:" + ret);
            return ret;
        }
        throw new IllegalStateException("setDataSource not success");
    }

    /**
     * Scans the platform codec list for non-encoders whose types include the MIME, then creates
     * and configures the first one that succeeds, using the color format chosen for it. best
     * starts at 2 and drops by one per matching codec, so at most two are tried. For example, if
     * the first match fails to configure, best is 1 and the scan tries one more match. Returns
     * null if none works or if no color format is found.
     */
    private CodecWrapper createDecoder(final MediaFormat mediaFormat) {
        log(1, "prepareDecodeCodec");
        final String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        final int colorFormat = ColorFormatUtil.selectColorFormat(mime);
        if (colorFormat < 0) {
            return null;
        }
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        log(1, "decode rotation:" + this.rotation);

        int best = 2;
        CodecWrapper codec_wrapper = null;
        final int codecCount = MediaCodecList.getCodecCount();

        for (int i = 0; i < codecCount; ++i) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                for (final String supportedType : codecInfo.getSupportedTypes()) {
                    // A codec's type list is left at the first type that is not video.
                    if (!supportedType.startsWith("video/")) {
                        break;
                    }
                    if (supportedType.equalsIgnoreCase(mime)) {
                        --best;
                        try {
                            codec_wrapper = CodecWrapper.create(codecInfo.getName());
                            codec_wrapper.configure(mediaFormat, null, null, 0);
                        } catch (Exception e) {
                            this.log(1, "prepareCodec" + e.getMessage());
                            e.printStackTrace();
                            if (codec_wrapper != null) {
                                codec_wrapper.release();
                                codec_wrapper = null;
                            }
                        }
                        break;
                    }
                }
                // The scan ends on the first configured codec or after two matches.
                if (best <= 0 || codec_wrapper != null) {
                    break;
                }
            }
        }
        return codec_wrapper;
    }

    /**
     * Flags and queue must exist before the decode thread starts, because both threads read them.
     * A successful prepare() must come first, since the decoder is used directly.
     */
    public void start() {
        this.inputDone = new AtomicBoolean(false);
        this.cancelled = new AtomicBoolean(false);
        this.decoder.start();
        this.frameQueue = new LinkedBlockingDeque<>(20);

        this.decodeThread = new DecodeThread();
        this.decodeThread.start();
    }

    /**
     * Only raises the flag, and the threads notice it at their next check and send the callback.
     * The output file is deleted at once.
     */
    public void cancel() {
        this.cancelled.set(true);
        FileUtils.delete(new File(this.outputPath));
    }

    public void setCallback(ReverseCallback callback) {
        this.callback = callback;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public int logLevel = 4;

    /**
     * A message whose level is above logLevel is dropped. With the default of 4, every level used
     * here is logged.
     */
    public void log(int level, final String message) {
        if (level > logLevel) return;
        Logger.log("Reverser", message);
    }

    public interface ProgressListener {
        void onProgress(final int progress);
    }

    public interface ReverseCallback {
        void onFinished(final String outputPath, final long duration);

        void onCancelled();

        void onError(final String message);
    }

    /**
     * Consumes segments from the last sync frame back to the first, then releases the decoder and
     * extractor.
     */
    class DecodeThread extends Thread {

        @Override
        public void run() {
            VideoReverser.this.log(1, "decode start:" + VideoReverser.this.syncTimestamps.size());
            // Each decodeSegment removes one sync timestamp, so this runs once per frame group
            // unless cancelled.
            while (!cancelled.get() && !VideoReverser.this.syncTimestamps.isEmpty()) {
                this.decodeSegment();
            }
            // Set before the decoder is released so the encode thread can finish once the queue
            // drains.
            VideoReverser.this.inputDone.set(true);
            VideoReverser.this.decoder.stop();
            VideoReverser.this.decoder.release();
            VideoReverser.this.extractor.release();
            // Without an encode thread no callback would follow, so it is sent here.
            if (VideoReverser.this.encodeThread == null && VideoReverser.this.callback != null) {
                if (VideoReverser.this.errorMessage != null) {
                    VideoReverser.this.callback.onError(VideoReverser.this.errorMessage);
                } else if (cancelled.get()) {
                    VideoReverser.this.callback.onCancelled();
                } else {
                    // No error and no cancel, but no encode thread, means the decoder never
                    // reported an output format.
                    VideoReverser.this.callback.onError("no frame decoded");
                }
            }
            log(1, "decode finish.");
        }

        /**
         * A segment is the sync frame at the list's tail plus the non-sync samples after it.
         * decodeFrames repeats until the segment is empty, each pass trimming from its end the
         * frames it kept.
         */
        private void decodeSegment() {
            LinkedList<Long> oneSegment = this.collectSyncFrames(VideoReverser.this.syncTimestamps.getLast());

            segmentCount = segmentCount + oneSegment.size();

            while (!cancelled.get() && !oneSegment.isEmpty()) {
                VideoReverser.this.log(2, "one segment frames:" + oneSegment);
                this.decodeFrames(oneSegment);
            }
            VideoReverser.this.syncTimestamps.removeLast();
        }

        /**
         * Each pass seeks to the segment start, feeds every remaining sample with end-of-stream on
         * the last one, and copies decoded frames. Frames are kept only while fewer than 10
         * samples are left to feed, which bounds memory to roughly the segment's last frames. The
         * kept count is then cut from the segment's tail. For example, with 25 timestamps and 12
         * frames kept, the next pass feeds the first 13.
         */
        private void decodeFrames(LinkedList<Long> oneSegment) {
            LinkedList<FrameBuffer> oneTrip = new LinkedList<>();
            long segmentStart = oneSegment.getFirst();
            // Seeking to the closest sync sample means decoding always starts on a decodable
            // frame.
            VideoReverser.this.extractor.seekTo(segmentStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // Working copy that shrinks as samples are fed, leaving oneSegment whole for the trim
            // after the loop.
            LinkedList<Long> oneTripList = new LinkedList<>(oneSegment);
            int resultBufferCnt = 0;
            int inputRemain = 0;
            // inputRemain counts buffers fed but not yet returned, so the loop runs until all
            // input is fed and all output is drained.
            while (!cancelled.get() && (!oneTripList.isEmpty() || inputRemain > 0)) {
                if (!oneTripList.isEmpty()) {
                    int inputIndex = this.dequeueDecoderInput();
                    if (cancelled.get()) {
                        break;
                    }
                    if (inputIndex >= 0) {
                        ++decodeInputCount;
                        ByteBuffer buffer = VideoReverser.this.decoder.getInputBuffer(inputIndex);
                        if (buffer == null) {
                            VideoReverser.this.log(3, "decode input buffer is null");
                            VideoReverser.this.errorMessage = "decode input buffer is null";
                            VideoReverser.this.cancelled.set(true);
                            break;
                        }
                        boolean pushSendState = true;
                        // The batch is queued under the time of its first sample.
                        long cursorTs = VideoReverser.this.extractor.getSampleTime();
                        int offset = 0;
                        int data = 0;
                        // Samples flagged as partial frames are packed into one input
                        // buffer. The first whole sample ends the batch.
                        while (pushSendState && !oneTripList.isEmpty()) {
                            int flag = VideoReverser.this.extractor.getSampleFlags();
                            if ((flag & MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) == 0) {
                                VideoReverser.this.log(3, "batchMode is false");
                                pushSendState = false;
                            } else {
                                VideoReverser.this.log(3, "batchMode is true");
                            }
                            long timestamp = VideoReverser.this.extractor.getSampleTime();
                            data = VideoReverser.this.extractor.readSampleData(buffer, offset);
                            VideoReverser.this.extractor.advance();
                            if (data <= 0 || timestamp < 0L) {
                                break;
                            }
                            offset += data;
                            oneTripList.removeFirst();
                        }
                        // 4 is MediaCodec.BUFFER_FLAG_END_OF_STREAM. It goes on the segment's last
                        // input so the decoder flushes every frame it is holding.
                        if (data > 0 && cursorTs >= 0L) {
                            int flag = oneTripList.isEmpty() ? 4 : 0;
                            VideoReverser.this.log(3, "decode cursorTs:" + cursorTs);
                            VideoReverser.this.decoder.queueInputBuffer(inputIndex, 0, offset, cursorTs, flag);
                            ++inputRemain;
                            VideoReverser.this.log(3, " inout++" + inputRemain);
                            VideoReverser.this.log(3, " oneTripList" + oneTripList.size());
                            ++pushCount;
                        } else {
                            // An empty buffer is still queued so the dequeued index goes back to
                            // the codec.
                            VideoReverser.this.decoder.queueInputBuffer(inputIndex, 0, 0, cursorTs, 0);
                            VideoReverser.this.log(3, " oneTripList" + oneTripList.size());
                        }
                    }
                    if (cancelled.get()) {
                        break;
                    }
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputIndex = this.dequeueDecoderOutput(bufferInfo);
                // Negative means a timeout or a cancel, so the loop goes round again.
                if (outputIndex < 0) {
                    continue;
                }
                ++decodeOutputCount;
                --inputRemain;
                VideoReverser.this.log(3, " inout--" + inputRemain);
                VideoReverser.this.log(3, "decode output ts:" + bufferInfo.presentationTimeUs);
                if (cancelled.get()) {
                    VideoReverser.this.decoder.releaseOutputBuffer(outputIndex, false);
                    break;
                }
                ByteBuffer outBuffer = VideoReverser.this.decoder.getOutputBuffer(outputIndex);
                // The frame is copied because the output buffer is handed back to the codec before
                // the frames are sorted and queued.
                if (oneTripList.size() < 10) {
                    ByteBuffer frameCopy = ByteBuffer.allocate(outBuffer.capacity());
                    frameCopy.put(outBuffer);
                    ++resultBufferCnt;
                    oneTrip.add(new FrameBuffer(null, frameCopy, bufferInfo));
                }
                ++intoBuffersCount;
                VideoReverser.this.decoder.releaseOutputBuffer(outputIndex, false);
            }
            VideoReverser.this.log(3, "decode cursorTs:--------------");
            if (cancelled.get()) {
                return;
            }
            // After end-of-stream the codec takes no more input, so it is restarted for the next
            // pass or segment.
            if (inputRemain == 0) {
                // Restarts the decoder so the next pass can queue input after end-of-stream.
                try {
                    VideoReverser.this.decoder.stop();
                    VideoReverser.this.decoder.configure(VideoReverser.this.decodeInputFormat, null, null, 0);
                    VideoReverser.this.decoder.start();
                } catch (Exception e) {
                    VideoReverser.this.log(1, "restart decoder " + e.getMessage());
                    VideoReverser.this.errorMessage = "decoder restart failed";
                    VideoReverser.this.cancelled.set(true);
                    return;
                }
            }
            // The kept frames are the segment's last resultBufferCnt timestamps, so that many are
            // dropped from its tail.
            for (int index = 0; index < resultBufferCnt; ++index) {
                oneSegment.removeLast();
            }
            // Latest presentation time first, so frames come out in reverse order
            Collections.sort(oneTrip, new Comparator<FrameBuffer>() {
                @Override
                public int compare(final FrameBuffer first, final FrameBuffer second) {
                    return compareTimestamps(first, second);
                }

                public int compareTimestamps(final FrameBuffer first, final FrameBuffer second) {
                    return (int) (second.info.presentationTimeUs - first.info.presentationTimeUs);
                }
            });
            for (FrameBuffer frame : oneTrip) {
                // Clears the end-of-stream flag the decoder set, so it is not passed on to the
                // encoder.
                frame.info.flags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                // Mirrors the time around the duration. With durationUs 10000000, a frame at
                // 9960000 becomes 40000 and a frame at 0 becomes 10000000.
                frame.info.presentationTimeUs = this.reverseTimestamp(frame.info.presentationTimeUs);
                VideoReverser.this.log(2, "buffer.info.presentationTimeUs" + frame.info.presentationTimeUs);
                // Skips frames already sent in an earlier pass, and any frame whose mirrored time
                // does not rise.
                if (frame.info.presentationTimeUs > VideoReverser.this.lastDecodedTs) {
                    VideoReverser.this.lastDecodedTs = frame.info.presentationTimeUs;
                    try {
                        // Retries every 10 ms while the queue is full, so a slow encoder throttles
                        // decoding; a cancel ends the wait.
                        while (!cancelled.get() && !VideoReverser.this.frameQueue.offerLast(frame, 10L, TimeUnit.MILLISECONDS)) {
                            // Waits for space in the queue until cancelled.
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Returns an index, or -1 when the 10 ms wait times out or cancel was already set. Other
         * negative codes are polled again.
         */
        private int dequeueDecoderInput() {
            int index = -1;
            while (!cancelled.get()) {
                index = VideoReverser.this.decoder.dequeueInputBuffer(10000L);
                if (index >= -1) {
                    break;
                }
                VideoReverser.this.log(4, "decode getInputIndex index:" + index);
            }
            return index;
        }

        /**
         * Returns an index or -1 like dequeueDecoderInput. The first output-format change builds
         * the encoder from the decoder's real width, height and color format and starts the encode
         * thread. A later format change is returned as a negative index.
         */
        private int dequeueDecoderOutput(final MediaCodec.BufferInfo bufferInfo) {
            int index = -1;
            while (!cancelled.get()) {
                index = VideoReverser.this.decoder.dequeueOutputBuffer(bufferInfo, 10000L);
                VideoReverser.this.log(4, "decode output index:" + index);
                if (index >= -1) {
                    break;
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (VideoReverser.this.decodeOutputFormat == null) {
                        VideoReverser.this.decodeOutputFormat = VideoReverser.this.decoder.getOutputFormat();
                        int colorFormat = VideoReverser.this.decodeOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        VideoReverser.this.log(2, "mDecodeOutputFormat:" + VideoReverser.this.decodeOutputFormat);
                        VideoReverser.this.log(2, "mBitrate:" + bitrate);
                        int width = VideoReverser.this.decodeOutputFormat.getInteger(MediaFormat.KEY_WIDTH);
                        int height = VideoReverser.this.decodeOutputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        // For example, 2000000 becomes 3048576, while 4000000 is kept as it is.
                        int bitrateNew = bitrate < 3145728 ? bitrate + 1048576 : bitrate;
                        // The encoder input follows the decoder's output color format, so the
                        // encode thread can copy decoded bytes straight in.
                        Map<String, Object> encodeParams = CodecParams.build("video/avc", width, height, frameRate, bitrateNew, 3, colorFormat, -1, -1);
                        final CodecInfo codecInfo = CodecRegistry.instance.create(encodeParams, true);

                        if (codecInfo == null) {
                            VideoReverser.this.log(2, "codecInfo is null");
                            VideoReverser.this.errorMessage = "decode codecInfo is null";
                            VideoReverser.this.cancelled.set(true);
                            break;
                        }
                        if (cancelled.get()) {
                            break;
                        }
                        // The encoder is set before the encode thread starts, so the thread can
                        // use it at once.
                        VideoReverser.this.encoder = codecInfo.codec;
                        VideoReverser.this.log(2, "mEncodeInputFormat:" + VideoReverser.this.encoder.getInputFormat());
                        VideoReverser.this.encoder.start();
                        VideoReverser.this.encodeThread = new EncodeThread();
                        VideoReverser.this.encodeThread.start();
                    } else {
                        return index;
                    }
                }
            }
            return index;
        }

        /**
         * Seeks to the sync frame and collects sample times forward until the end of stream or
         * until a sample whose flags equal SAMPLE_FLAG_SYNC. The list starts at the sync time the
         * seek actually reached.
         */
        private LinkedList<Long> collectSyncFrames(final long syncTimestamp) {
            final LinkedList<Long> segmentTimestamps = new LinkedList<Long>();
            VideoReverser.this.extractor.seekTo(syncTimestamp, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            segmentTimestamps.add(VideoReverser.this.extractor.getSampleTime());
            while (VideoReverser.this.extractor.advance()) {
                final long timestamp = VideoReverser.this.extractor.getSampleTime();
                final boolean flagKeyFrame = MediaExtractor.SAMPLE_FLAG_SYNC == VideoReverser.this.extractor.getSampleFlags();

                if (timestamp == -1L || flagKeyFrame) {

                    break;
                }
                segmentTimestamps.add(timestamp);
            }
            return segmentTimestamps;
        }

        /**
         * Maps a time t to durationUs - t.
         */
        private long reverseTimestamp(final long timestamp) {
            return VideoReverser.this.durationUs - timestamp;
        }
    }

    /**
     * Takes mirrored frames from the queue head, copies each into an encoder input buffer and
     * writes the encoder output to the muxer. finishEncode runs on every exit path.
     */
    class EncodeThread extends Thread {
        @Override
        public void run() {
            VideoReverser.this.log(1, "encode start");

            // When a cancel came before this thread started, queued frames are released and the
            // outcome is reported without encoding.
            if (VideoReverser.this.cancelled.get()) {
                VideoReverser.this.log(1, "encode is canceled");
                while (!VideoReverser.this.frameQueue.isEmpty()) {
                    try {
                        VideoReverser.this.frameQueue.takeFirst().release();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                this.finishEncode();
                return;
            }

            boolean queueFinish;
            int enQueueCount = 0;
            while (!VideoReverser.this.cancelled.get()) {
                // Read before taking a frame, so the exit test below passes only if decoding had
                // ended and the queue was empty at the top of this round.
                queueFinish = VideoReverser.this.inputDone.get() && VideoReverser.this.frameQueue.isEmpty();
                if (!VideoReverser.this.frameQueue.isEmpty()) {
                    FrameBuffer buffer = null;
                    try {
                        VideoReverser.this.log(2, "takeFirst");
                        buffer = VideoReverser.this.frameQueue.takeFirst();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (buffer == null) {
                        continue;
                    }
                    MediaCodec.BufferInfo bufferInfo = buffer.info;

                    VideoReverser.this.log(3, "encode bufferInfo timestamp:" + bufferInfo.presentationTimeUs);
                    int offset = bufferInfo.offset;
                    int size = bufferInfo.size;
                    int inputIndex = this.awaitInputBuffer();
                    if (VideoReverser.this.cancelled.get()) {
                        break;
                    }
                    if (inputIndex >= 0) {
                        ++encodeInputCount;
                        ++enQueueCount;
                        VideoReverser.this.log(2, "encode inout++" + enQueueCount);
                        ByteBuffer inputBuffer = VideoReverser.this.encoder.getInputBuffer(inputIndex);
                        int imgSize = size;
                        // Frame bytes beyond the input buffer's capacity are cut off, so the put
                        // never overflows.
                        if (inputBuffer.capacity() < imgSize) {
                            imgSize = inputBuffer.capacity();
                        }
                        ByteBuffer frameData = buffer.data;
                        frameData.position(offset);
                        frameData.limit(offset + imgSize);
                        inputBuffer.clear();
                        inputBuffer.put(frameData);
                        // Uses the mirrored time and the flags with end-of-stream already cleared.
                        VideoReverser.this.encoder.queueInputBuffer(inputIndex, 0, imgSize, bufferInfo.presentationTimeUs, bufferInfo.flags);
                        buffer.release();
                    }
                }
                // Each drained output is counted against one queued input. For example, 3 queued
                // and 3 drained brings enQueueCount back to 0.
                if (this.drainEncoderOutput()) {
                    --enQueueCount;
                    VideoReverser.this.log(2, "encode inout--" + enQueueCount);
                }
                if (queueFinish && enQueueCount <= 0) {
                    break;
                }
            }
            VideoReverser.this.log(1, "encode finish.");
            this.finishEncode();
        }

        /**
         * Returns true only when a buffer was written to the muxer. An IOException from making the
         * muxer becomes errorMessage and a cancel.
         */
        private boolean drainEncoderOutput() {
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int index = 0;
            try {
                index = this.dequeueEncoderOutput(bufferInfo);
            } catch (IOException ex) {
                VideoReverser.this.errorMessage = ex.getMessage();
                VideoReverser.this.cancelled.set(true);
                return false;
            }
            if (index < 0) {
                return false;
            }
            ++encodeOutputCount;
            if (VideoReverser.this.cancelled.get()) {
                VideoReverser.this.encoder.releaseOutputBuffer(index, 1000L);
                return false;
            }
            final ByteBuffer buffer = VideoReverser.this.encoder.getOutputBuffer(index);
            if (VideoReverser.this.progressListener != null) {
                // Output times run from near 0 to durationUs, so progress goes from about 2 to 97
                // before the final 100. Halfway gives (int)(0.5 * 95) + 2 = 49.
                final int progress = (int) (bufferInfo.presentationTimeUs * 95.0 / VideoReverser.this.durationUs) + 2;
                VideoReverser.this.progressListener.onProgress(progress);
            }
            VideoReverser.this.log(2, "\n encode outputbufferInfo size:" + bufferInfo.size + "\n encode outputbufferInfo ts:" + bufferInfo.presentationTimeUs + "\n encode outputbufferInfo flags:" + bufferInfo.flags + "\n encode outputbufferInfo offset" + bufferInfo.offset);
            if (VideoReverser.this.lastWrittenTs < bufferInfo.presentationTimeUs) {
                VideoReverser.this.lastWrittenTs = bufferInfo.presentationTimeUs;
            }
            // Relies on the muxer having been started when the encoder reported its format.
            VideoReverser.this.muxer.writeSampleData(VideoReverser.this.muxerTrack, buffer, bufferInfo);
            VideoReverser.this.encoder.releaseOutputBuffer(index, 10000L);
            return true;
        }

        private int awaitInputBuffer() {
            int index = -1;
            while (!VideoReverser.this.cancelled.get()) {
                index = VideoReverser.this.encoder.dequeueInputBuffer(10000L);
                VideoReverser.this.log(4, "encode input index:" + index);
                if (index >= -1) {
                    break;
                }
            }
            return index;
        }

        /**
         * Polls like awaitInputBuffer, except that a format change creates, configures and starts
         * the muxer before polling resumes.
         */
        private int dequeueEncoderOutput(final MediaCodec.BufferInfo bufferInfo) throws IOException {
            int index = -1;
            while (!VideoReverser.this.cancelled.get()) {
                index = VideoReverser.this.encoder.dequeueOutputBuffer(bufferInfo, 10000L);
                if (index >= -1) {
                    break;
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    VideoReverser.this.log(3, "encode INFO_OUTPUT_FORMAT_CHANGED");
                    VideoReverser.this.encodeOutputFormat = VideoReverser.this.encoder.getOutputFormat();
                    VideoReverser.this.log(3, "mEncodeOutputFormat:" + VideoReverser.this.encodeOutputFormat);
                    // The muxer is made only when the encoder reports its output format, since the
                    // track needs that format before start().
                    VideoReverser.this.muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    VideoReverser.this.muxerTrack = VideoReverser.this.muxer.addTrack(VideoReverser.this.encodeOutputFormat);
                    VideoReverser.this.muxer.setOrientationHint(rotation);
                    Logger.log("Reverser", "mMuxerTrack:" + VideoReverser.this.muxerTrack);
                    VideoReverser.this.muxer.start();
                }
            }
            return index;
        }

        /**
         * Stops and releases the encoder and closes the muxer if one was made. If a callback is
         * set, it then sends onError when a failure set errorMessage, onCancelled for a plain
         * cancel, or progress 100 and onFinished.
         */
        private void finishEncode() {
            VideoReverser.this.encoder.stop();
            VideoReverser.this.encoder.release();

            if (VideoReverser.this.muxer != null) {
                VideoReverser.this.muxer.stop();
                VideoReverser.this.muxer.release();
            }
            if (VideoReverser.this.callback != null) {
                if (VideoReverser.this.cancelled.get()) {
                    if (VideoReverser.this.errorMessage != null) {
                        VideoReverser.this.callback.onError(VideoReverser.this.errorMessage);
                    } else {
                        VideoReverser.this.callback.onCancelled();
                    }
                } else {
                    if (VideoReverser.this.progressListener != null) {
                        VideoReverser.this.progressListener.onProgress(100);
                    }
                    // Converts microseconds to milliseconds, so 9960000 is reported as 9960.
                    VideoReverser.this.callback.onFinished(outputPath, VideoReverser.this.lastWrittenTs / 1000L);

                }
            }
            VideoReverser.this.log(1, "segmentCount:" + segmentCount);
            VideoReverser.this.log(1, "decodeInputCount:" + decodeInputCount);
            VideoReverser.this.log(1, "decodeOutputCount:" + decodeOutputCount);
            VideoReverser.this.log(1, "intoBuffersCount:" + intoBuffersCount);
            VideoReverser.this.log(1, "pushSendCount:" + pushCount);
            VideoReverser.this.log(1, "encodeInputCount:" + encodeInputCount);
            VideoReverser.this.log(1, "encodeOutputCount:" + encodeOutputCount);

        }
    }

}
