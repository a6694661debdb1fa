/*
 * Produces a stream of audio frames for the MediaProcessor base class. Compressed AAC samples go
 * through unchanged when the track already matches the requested format. Otherwise decoded or
 * generated PCM is resampled, converted between channel counts, volume-scaled and filtered, then
 * forwarded as PCM or fed to an AAC encoder. prepareAudio picks the path and must run before
 * frames flow, and setPcmOutput must run before it. The anonymous listeners route decoder,
 * extractor, generator and encoder callbacks into processFrame, forwardBuffer and the
 * end-of-stream handling, across threads that share the running flag, a three-frame pool and
 * timeOffset.
 */
package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioProcessor extends MediaProcessor {

    private String path;
    private MediaFormat outputFormat;
    /**
     * Gates the loops in processFrame, the wait in takeFrame and refilling in recycleFrame;
     * prepareAudio sets it once a source is ready and start() clears it.
     */
    private boolean running = false;
    /**
     * Decides between forwarding PCM directly and creating an encoder, and forces the processing
     * path in needsProcessing.
     */
    private boolean pcmOutput;
    /**
     * Holds the constructor's isPcmOutput flag; prepareAudio may fall back to a PcmBufferProducer
     * only when it is true.
     */
    private boolean processingEnabled;
    /**
     * Pool frame that is still partly filled, kept across processFrame calls until enough PCM
     * arrives to complete it.
     */
    private FrameBuffer currentFrame;

    /**
     * Rate and channel count of the incoming PCM: the requested values at first, replaced by the
     * decoder or track format in applyFormat.
     */
    private int sampleRate;
    private int channelCount;

    /**
     * timeOffset at which generated PCM stops; -1 when looping means it never stops on its own.
     */
    private long endTimeUs;
    /**
     * Bytes dispatched so far; processFrame derives output timestamps from it.
     */
    private long totalBytes = 0;
    /**
     * Current output timestamp in microseconds, seeded by setStartTimeUs and advanced only by
     * forward deltas in updateTimeOffset.
     */
    private long timeOffset = 0;
    /**
     * Output rate the current resampler was built for; -1 forces computeChunkSize to rebuild or
     * clear it on first use.
     */
    private int currentChunkSize;
    /**
     * -1 until a first timestamp is seen, so that first timestamp only records a baseline.
     */
    private long lastInputTime = -1;
    private AudioProcessFormat format;
    /**
     * Collects channelCount * 8192 bytes of input before each resampler call.
     */
    private ByteBuffer pendingInput;
    private AudioFilter filter;
    private MediaEncoder encoder;
    private PcmBufferProducer pcmSource;
    private SampleRateConverter resampler;
    private ByteBuffer resampledOutput;
    private MediaExtractorWrapper extractor;
    private AudioDecoder decoder;
    private SpeedHelper speedProcessor;
    /**
     * Three reusable output frames, guarded by their own monitor and handed back through
     * frameCallback.
     */
    private final List<FrameBuffer> framePool = new ArrayList<>(3);

    /**
     * Downstream consumers return frames here once done, which puts them back into framePool.
     */
    private AudioFrameCallback frameCallback = new AudioFrameCallback() {
        @Override
        public void recycleBuffer(FrameBuffer fb, boolean isVideo) {
            recycleFrame(fb);
        }
    };

    private AudioDecoder.AudioDecoderListener decoderListener = new AudioDecoder.AudioDecoderListener() {

        @Override
        public void onStopped(AudioDecoder decoder, boolean isVideo) {

        }

        @Override
        public void onFormatChanged(AudioDecoder decoder, boolean isVideo, MediaFormat format) {

        }

        @Override
        public void onEnd(AudioDecoder decoder, boolean isVideo) {
            notifyEndOfStream();
        }

        @Override
        public void onError(AudioDecoder decoder, boolean isVideo, Exception e) {
            notifyError(e);
        }

        @Override
        public void onOutputFormat(AudioDecoder decoder, boolean isVideo, MediaFormat outFormat) {
            applyFormat(outFormat);
        }

        @Override
        public void onFrameDecoded(AudioDecoder decoder, boolean isVideo, FrameBuffer atAFrame) {
            processFrame(atAFrame);
        }

        // Decoder reached the end of its range: while running and looping it rewinds and resumes
        // so processFrame keeps receiving audio; otherwise PCM output drains and encoder output
        // gets an end-of-stream frame.
        @Override
        public void onComplete(AudioDecoder decoder, boolean isVideo) {
            decoder.stop();
            if (running && format.loop) {
                decoder.rewind();
                decoder.resume();
            } else if (pcmOutput) {
                notifyDraining();
            } else {
                sendEndOfStream();
            }
        }
    };

    private CodecBase.CodecListener encoderListener = new CodecBase.CodecListener() {

        @Override
        public void onStopped(CodecBase codec, boolean isVideo) {

        }

        @Override
        public void onStarted(CodecBase codec, boolean isVideo) {

        }

        @Override
        public void onError(CodecBase codec, boolean isVideo, Exception e) {
            notifyError(e);
        }

        // Sizes the frame pool to the encoder's maximum input size, 2048 bytes when absent or
        // non-positive; a max of 8192 gives three 8192-byte direct buffers.
        @Override
        public void onInputFormat(CodecBase codec, boolean isVideo, MediaFormat inputFormat) {
            int bufferSize = 2048;
            if (inputFormat != null && inputFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                int size = inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                if (size > 0) {
                    bufferSize = size;
                }
            }
            allocateFrames(bufferSize);
        }

        @Override
        public int onFormatChanged(CodecBase codec, boolean isVideo, MediaFormat outFormat) {
            forwardFormat(outFormat);
            return 0;
        }

        @Override
        public void onFrame(CodecBase codec, boolean isVideo, FrameBuffer atAFrame) {
            forwardBuffer(atAFrame, false);
        }

        @Override
        public void onEndOfStream(CodecBase codec, boolean isVideo) {
            notifyDraining();
        }
    };
    private PcmBufferProducer.BufferListener pcmSourceListener = new PcmBufferProducer.BufferListener() {
        @Override
        public void onBufferProduced(FrameBuffer atAFrame) {
            processFrame(atAFrame);
        }
    };

    private MediaExtractorWrapper.ExtractorListener extractorListener = new MediaExtractorWrapper.ExtractorListener() {

        @Override
        public void onExtractStarted(MediaExtractorWrapper extractor, boolean audio) {
            forwardFormat(outputFormat);
        }

        @Override
        public void onExtractFinished(MediaExtractorWrapper extractor, boolean audio) {
            notifyEndOfStream();
            notifyDraining();
        }

        // Passthrough samples are restamped onto the output timeline: with a start of 1,000,000, a
        // first sample at 0 keeps 1,000,000 and the next at 23,219 gives 1,023,219.
        @Override
        public void onSampleRead(MediaExtractorWrapper extractor, boolean audio, FrameBuffer frame) {
            frame.timeUs = updateTimeOffset(frame.timeUs);
            frame.info.presentationTimeUs = frame.timeUs;
            forwardBuffer(frame, false);
        }
    };

    /**
     * Requested output and source settings; the range is in microseconds with a negative end
     * meaning the end of the file, and a volume of zero or below selects generated PCM instead of
     * the file.
     */
    public static class AudioProcessFormat {

        public int sampleRate;

        public int channelCount;

        public long rangeStart;

        public long rangeEnd;

        public float volume;

        public List<SpeedConfig> speeds;

        public boolean loop;

        public AudioProcessFormat() {
        }

        public AudioProcessFormat(int rate, int count, long start, long end, float volume) {
            sampleRate = rate;
            channelCount = count;
            rangeStart = start;
            rangeEnd = end;
            this.volume = volume;
            loop = false;
        }

        @Override
        public String toString() {
            return "AudioProcessFormat:" + hashCode() + " <sampleRate:" + sampleRate + " channels:" + channelCount
                    + " range:" + rangeStart + "~" + rangeEnd + " volume:" + volume + " speeds:" + speeds + " loop:" + loop + ">";
        }
    }

    public AudioProcessor(String path, AudioProcessFormat format) {
        this(path, format, null, false);
    }

    /**
     * A null format is rejected because every path reads it; rate and channels start from it until
     * a real stream format is known.
     */
    public AudioProcessor(String path, AudioProcessFormat format,
                          AudioFilter filter, boolean isPcmOutput) {
        if (format == null) {
            throw new IllegalArgumentException("The format is null!");
        }

        this.path = path;
        this.format = format;
        this.filter = filter;
        this.processingEnabled = isPcmOutput;
        this.sampleRate = this.format.sampleRate;
        this.channelCount = this.format.channelCount;
    }

    public AudioProcessFormat getFormat() {
        return format;
    }

    /**
     * Chooses among three paths: AAC passthrough via the extractor, decoding the file, or a
     * PcmBufferProducer used when the file is missing or unreadable or volume is zero or below.
     * Returns false when generation is needed but not enabled, the encoder fails to prepare, or
     * the decoder fails without fallback.
     */
    public boolean prepareAudio() throws IOException {
        boolean usePcmDecoder = false;
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            if (format.volume <= 0) {
                usePcmDecoder = true;
            } else {
                extractor = new MediaExtractorWrapper(path, true);
                MediaFormat trackFormat = extractor.prepare();
                if (trackFormat != null
                        && extractor.seekTo(format.rangeStart, format.rangeEnd, MediaExtractor.SEEK_TO_CLOSEST_SYNC) >= 0) {
                    if (!needsProcessing(trackFormat)) {
                        applyFormat(trackFormat);
                        extractor.setListener(extractorListener);
                        extractor.startExtracting();
                        running = true;
                        return true;
                    }
                    // The track needs processing, so the extractor is stopped and the decoder
                    // reads the file instead.
                    extractor.stopExtracting();
                } else {
                    usePcmDecoder = true;
                }
            }
        } else {
            usePcmDecoder = true;
        }

        if (usePcmDecoder && !processingEnabled) {
            return false;
        }

        // Resets resampling state so the first computeChunkSize call decides afresh.
        currentChunkSize = -1;
        resampler = null;

        if (!pcmOutput) {
            // Frames for the encoder path are allocated later, when the encoder reports its input
            // format.
            encoder = new AacEncoder(format.sampleRate, format.channelCount, false);
            encoder.setListener(encoderListener);
            if (!encoder.prepare()) {
                return false;
            }
            encoder.start();
        } else {
            allocateFrames(getTrackIndex());
        }

        // Created before getFileDuration, which maps the range through it.
        speedProcessor = new SpeedHelper(format.speeds);
        // Set before the decoder or the generator starts: their threads drop every frame that
        // arrives while running is false.
        running = true;
        if (!usePcmDecoder) {
            decoder = new FileAudioDecoder();
            decoder.setDataSource(path);
            if (!decoder.prepare()) {
                // An undecodable file falls back to generated PCM when allowed.
                if (processingEnabled) {
                    usePcmDecoder = true;
                } else {
                    return false;
                }
            } else {
                decoder.setListener(decoderListener);
                decoder.setRange(format.rangeStart, format.rangeEnd, false);
                decoder.start();
            }
        }

        if (usePcmDecoder) {
            sampleRate = format.sampleRate;
            channelCount = format.channelCount;
            // Without looping, generation ends one source duration after the start: with no file,
            // range 0 to 5,000,000 and timeOffset 1,000,000 give endTimeUs 6,000,000.
            if (format.loop) {
                endTimeUs = -1;
            } else {
                long inputFileDuration;
                if (TextUtils.isEmpty(path) || new File(path).exists() == false) {
                    inputFileDuration = format.rangeEnd - format.rangeStart;
                } else {
                    inputFileDuration = getFileDuration(path);
                }

                endTimeUs = inputFileDuration + timeOffset;
            }
            pcmSource = new PcmBufferProducer(format.sampleRate, format.channelCount);
            pcmSource.setBufferListener(pcmSourceListener);
            pcmSource.start();
        }

        return true;
    }

    /**
     * Missing rate or channel keys yield 0.
     */
    private void applyFormat(MediaFormat outFormat) {
        outputFormat = outFormat;
        sampleRate = MediaFormatUtils.getInt(outFormat, MediaFormat.KEY_SAMPLE_RATE, 0);
        channelCount = MediaFormatUtils.getInt(outFormat, MediaFormat.KEY_CHANNEL_COUNT, 0);
    }

    public void setPcmOutput(boolean enable) {
        pcmOutput = enable;
    }

    /**
     * Stops every source rather than starting one: running is cleared first so loops and takeFrame
     * exit and recycled frames are dropped, and each listener is detached before its owner is
     * released or stopped so no callback arrives during teardown.
     */
    @Override
    public void start() {
        running = false;
        if (decoder != null) {
            decoder.setListener(null);
            decoder.release();
        }
        if (pcmSource != null) {
            pcmSource.setBufferListener(null);
            pcmSource.stop();
        }
        if (encoder != null) {
            encoder.setListener(null);
            encoder.stop();
        }
        if (extractor != null) {
            extractor.setListener(null);
            extractor.stopExtracting();
        }
    }

    /**
     * Sources are torn down before the base class drains.
     */
    @Override
    protected boolean notifyDraining() {
        start();
        return super.notifyDraining();
    }

    @Override
    protected boolean isAudio() {
        return true;
    }

    /**
     * Reads the container duration in milliseconds and converts it to microseconds, clamps
     * format.rangeEnd in place when it exceeds the duration or precedes the start, and maps the
     * range through the speeds. Example: 10,000 ms, start 2,000,000, end -1 maps 2,000,000 to
     * 10,000,000. Runtime failures such as missing metadata return 0.
     */
    private long getFileDuration(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            long duration = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;

            long rangeStart = Math.max(format.rangeStart, 0);
            if (format.rangeEnd > duration || (format.rangeEnd >= 0 && format.rangeEnd < format.rangeStart)) {
                format.rangeEnd = duration;
            }

            long rangeEnd = (format.rangeEnd >= 0 ? format.rangeEnd : duration);
            duration = speedProcessor.computeMappedDuration(rangeStart,
                    rangeEnd);

            return duration;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * Passthrough is possible only for AAC matching the requested rate and channels, at volume 1,
     * with no filter, no speeds and no PCM output.
     */
    private boolean needsProcessing(MediaFormat outFormat) {
        int outSampleRate = MediaFormatUtils.getInt(outFormat, MediaFormat.KEY_SAMPLE_RATE, 0);
        int outChannelCount = MediaFormatUtils.getInt(outFormat, MediaFormat.KEY_CHANNEL_COUNT, 0);
        String mime = outFormat.getString(MediaFormat.KEY_MIME);
        Logger.i("apor", "needToProcess:" +
                "<" + outChannelCount + " " + format.channelCount + ">, " +
                "<" + outSampleRate + " " + format.sampleRate + ">, " +
                "<volume:" + format.volume + ">, " +
                "<has bgm:" + (filter != null) + ">, " +
                "<" + mime + ">, " +
                "<speed size:" + (format.speeds != null ? format.speeds.size() : null) + ">, " +
                "<need pcm output:" + pcmOutput + ">");
        return pcmOutput ||
                outChannelCount != format.channelCount ||
                outSampleRate != format.sampleRate ||
                format.volume != 1 ||
                filter != null ||
                !TextUtils.equals(mime, MediaFormat.MIMETYPE_AUDIO_AAC) ||
                (format.speeds != null && !format.speeds.isEmpty());
    }

    /**
     * Returns the requested rate divided by the speed at timeUs, for example 44,100 at speed 2.0
     * gives 22,050, and rebuilds the resampler when that rate changes. It rebuilds only when
     * pendingInput holds no bytes, so buffered input is never discarded. Generated PCM already has
     * the requested rate, so that path returns it without a resampler.
     */
    private int computeChunkSize(long timeUs) {
        if (pcmSource != null) {
            return format.sampleRate;
        }

        float speed = speedProcessor.speedAt(timeUs);
        int sampleRate = (int) (format.sampleRate / speed);
        if (currentChunkSize != sampleRate) {
            if (pendingInput == null || pendingInput.position() == 0) {
                if (this.sampleRate != sampleRate) {
                    int inputSize = channelCount * 8192;
                    resampler = new SampleRateConverter(this.sampleRate, sampleRate, channelCount, inputSize);
                    pendingInput = ByteBuffer.allocate(inputSize);
                    resampledOutput = ByteBuffer.allocate(resampler.estimateOutputSize(inputSize));
                } else {
                    resampler = null;
                }
                currentChunkSize = sampleRate;
            }
        }

        return sampleRate;
    }

    /**
     * Ignored once running, so the timeline cannot jump mid-stream.
     */
    @Override
    public synchronized void setStartTimeUs(long timeUs) {
        if (running) {
            return;
        }
        timeOffset = timeUs;
    }

    /**
     * Advances the offset only by forward steps: last 100,000 then 120,000 adds 20,000, while a
     * smaller timestamp changes nothing.
     */
    private synchronized long updateTimeOffset(long timeUs) {
        if (timeUs >= lastInputTime) {
            if (lastInputTime >= 0) {
                timeOffset += timeUs - lastInputTime;
            }
            lastInputTime = timeUs;
        }
        return timeOffset;
    }

    /**
     * Splits one input buffer into pool frames, applying resampling, channel conversion, volume
     * and the filter, and always releases the input at the end.
     */
    private void processFrame(FrameBuffer input) {
        ByteBuffer byteBuffer = input.data;
        // Narrows the buffer to exactly the valid bytes the codec reported.
        byteBuffer.clear();
        byteBuffer.position(input.info.offset);
        byteBuffer.limit(input.info.offset + input.info.size);

        boolean lastFrame = !format.loop && (input.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // An empty final buffer is given one 16-bit frame of window so the loop still runs once
        // and flushes pending or partly filled data.
        if (lastFrame) {
            if ((pendingInput != null && pendingInput.position() > 0) || currentFrame != null) {
                if (byteBuffer.remaining() <= 0) {
                    byteBuffer.position(0);
                    byteBuffer.limit(2 * channelCount);
                }
            }
        }

        try {
            outer:
            while (running && byteBuffer.remaining() > 0) {
                int chunkSize = computeChunkSize(input.info.presentationTimeUs);
                ByteBuffer src;
                int remaining = 0;
                // Without a resampler the whole input is channel-converted in one step.
                if (resampler == null) {
                    src = PcmUtils.convertChannels(byteBuffer, channelCount, format.channelCount);
                } else {
                    if (chunkSize == currentChunkSize) {
                        // Keeps filling pendingInput until it is full, unless this is the final
                        // buffer.
                        boolean filled = PcmUtils.transferUntilFull(byteBuffer, pendingInput);
                        if (!filled && !lastFrame) {
                            continue;
                        }
                    }
                    // On a rate change or the final buffer, partial input is flipped for reading,
                    // and empty input is skipped.
                    if (chunkSize != currentChunkSize || lastFrame) {
                        if (pendingInput.position() <= 0) {
                            continue;
                        }
                        pendingInput.flip();
                    }
                    // Tells the resampler to flush its tail before its rate changes or when the
                    // final input is fully consumed.
                    boolean last = chunkSize != currentChunkSize || (lastFrame && byteBuffer.remaining() <= 0);
                    resampler.processBytes(pendingInput, resampledOutput, pendingInput.remaining(), last);
                    src = PcmUtils.convertChannels(resampledOutput, channelCount, format.channelCount);
                    pendingInput.clear();
                    remaining = byteBuffer.remaining();
                }

                if (src == null) {
                    continue;
                }

                // Only the final chunk may emit a partly filled frame; others wait for more data.
                boolean finished = lastFrame && remaining <= 0;
                while (running && src.remaining() > 0) {
                    if (currentFrame == null) {
                        currentFrame = takeFrame();
                    }
                    if (currentFrame == null) {
                        // A stop while waiting for a free frame abandons the whole input buffer.
                        break outer;
                    }

                    // A full frame comes back flipped; a partial one stays in currentFrame for the
                    // next call.
                    boolean full = PcmUtils.transferUntilFull(src, currentFrame.data);
                    if (!full && !finished) {
                        continue;
                    }

                    // Final partial frame is flipped and its size trimmed to the bytes actually
                    // written.
                    if (finished && currentFrame.data.position() > 0) {
                        currentFrame.data.flip();
                        currentFrame.info.size = currentFrame.data.remaining();
                    } else {
                        currentFrame.info.size = currentFrame.data.capacity();
                    }

                    int length;
                    if (format.volume != 1) {
                        // Volume is applied in place as 16-bit samples.
                        PcmUtils.applyVolume(currentFrame.data, currentFrame.data, format.volume, 0, currentFrame.data.remaining(), 16);
                    }
                    if (filter != null) {
                        // The filter sees the frame stamped with the current output time.
                        currentFrame.info.presentationTimeUs = timeOffset;
                        currentFrame.timeUs = timeOffset;
                        length = filter.process(currentFrame, currentFrame);
                        // A negative filter result keeps the data but halves its volume.
                        if (length < 0) {
                            length = currentFrame.data.remaining();
                            PcmUtils.applyVolume(currentFrame.data, currentFrame.data, 0.5f, 0, currentFrame.data.remaining(), 16);
                        }
                    } else {
                        length = currentFrame.data.remaining();
                    }

                    if (length > 0) {
                        currentFrame.info.offset = 0;
                        currentFrame.info.size = length;
                        totalBytes += length;
                        // Time comes from bytes emitted: 44,100 Hz stereo is 176,400 bytes per
                        // second, so 88,200 bytes give 500,000 microseconds.
                        long presentationTimeUs = (totalBytes * 1000000L) / (format.sampleRate * format.channelCount * 2L);
                        updateTimeOffset(presentationTimeUs);
                        // Input flags are copied so an end-of-stream flag reaches the encoder.
                        currentFrame.info.set(0, length, timeOffset, input.info.flags);
                        currentFrame.timeUs = timeOffset;
                        dispatchFrame(currentFrame);
                    }

                    // Ownership has passed downstream; the frame returns through frameCallback.
                    currentFrame = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            input.release();
        }
    }

    /**
     * PCM output clears the end-of-stream flag because the end is signalled by notifyDraining;
     * generated PCM is stopped and ended once timeOffset reaches endTimeUs.
     */
    private void dispatchFrame(FrameBuffer frame) {
        if (pcmOutput) {
            frame.info.flags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            forwardBuffer(frame, true);
        } else {
            sendToEncoder(frame);
        }

        if (pcmSource != null && endTimeUs >= 0 && timeOffset >= endTimeUs) {
            pcmSource.stop();
            if (pcmOutput) {
                notifyDraining();
            } else {
                sendEndOfStream();
            }
        }
    }

    /**
     * Adds three frames on each call, using 2048 bytes when the size is not positive.
     */
    private void allocateFrames(int bufferSize) {
        if (bufferSize <= 0) {
            bufferSize = 2048;
        }
        for (int i = 0; i < 3; i++) {
            FrameBuffer frameBuffer = new FrameBuffer(frameCallback, ByteBuffer.allocateDirect(bufferSize), new MediaCodec.BufferInfo());
            framePool.add(frameBuffer);
        }
    }

    /**
     * Waits in 10 ms slices while running; returns null once stopped or interrupted.
     */
    private FrameBuffer takeFrame() {
        try {
            synchronized (framePool) {
                while (running && framePool.isEmpty()) {
                    framePool.wait(10);
                }
                if (!framePool.isEmpty()) {
                    return framePool.remove(0);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Frames returned after stopping are dropped; others are reset and wake a waiting takeFrame.
     */
    private void recycleFrame(FrameBuffer frame) {
        synchronized (framePool) {
            if (!running) {
                return;
            }
            frame.data.clear();
            frame.info.flags = 0;
            frame.info.size = 0;
            framePool.add(frame);
            framePool.notifyAll();
        }
    }

    private void sendToEncoder(FrameBuffer frame) {
        if (encoder != null) {
            encoder.offerFrame(frame);
        }
    }

    /**
     * Ends the encoder's input with an empty frame that carries only the end-of-stream flag.
     */
    private void sendEndOfStream() {
        if (encoder != null) {
            FrameBuffer frame = new FrameBuffer(null, null, 0L);
            frame.info = new MediaCodec.BufferInfo();
            frame.info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            encoder.offerFrame(frame);
        }
    }
}
