/*
 * Produces a video track from a video file in one of three ways, chosen in setupProcessing. If
 * needsProcessing finds nothing to change and a sync frame lies within 0.5 s of the start, the
 * extractor alone copies samples with remapped times. If the video must be changed, a VideoDecoder
 * decodes into the filter renderer, processFrame draws each frame onto the encoder's EGL surface,
 * and encoderCallback forwards the encoded output. Otherwise the start is re-encoded up to the
 * next sync frame, and the extractor copies the rest once the encoder reports its key frame;
 * playbackOffset keeps output times continuous across both parts.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.nio.ByteBuffer;

public class VideoFileProcessor extends VideoProcessor {
    private String sourcePath;
    private Overlay overlayHolder;
    private TimedItemList speedController;
    private MosaicTrack effects;
    private FilterConfig adProvider;
    private FilterEditSurface renderer;
    private SurfaceEncoder encoder;
    /**
     * The encoder's EGL surface, made current on the processing thread where all drawing happens.
     */
    private EncodeTimer inputSurface;
    /**
     * Decoder that feeds the renderer; null on the copy-only path.
     */
    private VideoDecoder editor;
    private SpeedHelper speedMapper;
    /**
     * Spacing in microseconds for extra overlay frames; -1, or any value of zero or less, turns
     * gap filling off.
     */
    private long adFrameIntervalUs = -1L;
    /**
     * Output time base in microseconds, shared by copied and drawn frames.
     */
    private long playbackOffset = 0L;
    private long lastRawTime = -1L;
    private VideoProcessor.ProcessFormat format;
    private SpsInfo srcSps;
    private MediaFormat sourceFormat;
    private int width;
    private int height;
    private String mime;
    /**
     * -1 when the source SPS could not be parsed, which forces processing.
     */
    private int srcProfile;
    private int srcLevel;
    private int srcBitrate;
    /**
     * Extractor that copies samples unchanged. It is non-null only while copying is part of the
     * job, so the callbacks test it to tell the modes apart.
     */
    private MediaExtractorWrapper decoder;
    /**
     * Output time of the last drawn frame; -1 until the first one.
     */
    private long firstFrameTime = -1L;
    private FrameRateLimiter frameRateLimiter;
    private HandlerThread encoderThread;
    /**
     * Decoder callbacks hand frames to the processing thread instead of drawing them here.
     */
    private AudioDecoder.AudioDecoderListener editorCallback = new AudioDecoder.AudioDecoderListener() {

        // Set once the decoder's last frame has been chosen; later key-frame notices are then
        // ignored.
        boolean keyFrameSeen = false;

        @Override
        public void onStarted(AudioDecoder audioDecoder, boolean isVideo) {
        }

        @Override
        public void onOutputFormat(AudioDecoder audioDecoder, boolean isVideo, MediaFormat mediaFormat) {
        }

        @Override
        public void onFormatChanged(AudioDecoder audioDecoder, boolean isVideo, MediaFormat mediaFormat) {
        }

        @Override
        public void onFrame(AudioDecoder audioDecoder, boolean isVideo, FrameBuffer frameBuffer) {
            // Locks the outer instance, the same lock the synchronized time methods and
            // setStartTimeUs use.
            synchronized (VideoFileProcessor.this) {
                if (!VideoFileProcessor.this.isRunning()) {
                    frameBuffer.release(false);
                    return ;
                }

                if (!editor.ignoresStartTime()) {
                    // Frames before startUs are dropped. When the extractor is in use, the frame
                    // exactly at startUs is dropped too.
                    if (frameBuffer.timeUs < format.startUs || (null != decoder && frameBuffer.timeUs == format.startUs)) {
                        frameBuffer.release(false);
                        return ;
                    }
                }

                // Because && binds tighter than ||, an end-of-stream frame always ends decoding,
                // while a key frame does so only when the extractor will copy the rest. Example:
                // with start 2300000 and a key frame at 4000000, that frame becomes the last one
                // sent.
                if (null != decoder && ((frameBuffer.info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
                        || ((frameBuffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)) {
                    keyFrameSeen = true;

                    editor.stopExtracting();
                }
            }

            // arg1 1 tells onProcessMessage to draw this frame and then end the encoder's stream.
            sendMessage(keyFrameSeen ? 1 : 0, 0, frameBuffer);
        }

        @Override
        public void onKeyFrame(AudioDecoder audioDecoder, boolean isVideo) {
            if (keyFrameSeen) {
                return;
            }
            Logger.i("vpsr", "2 found key frame!");
            // Stops decoding and sends a last message with no frame, so only end of stream
            // follows.
            editor.stopExtracting();
            sendMessage(1, 0, null);
        }

        @Override
        public void onError(AudioDecoder audioDecoder, boolean isVideo, Exception e) {
            notifyError(e);
        }

        @Override
        public void onEndOfStream(AudioDecoder audioDecoder, boolean isVideo) {
            notifyEndOfStream();
        }

    };
    private CodecBase.CodecListener encoderCallback = new CodecBase.CodecListener() {
        @Override
        public void onStarted(CodecBase codec, boolean isVideo) {
        }

        @Override
        public void onEndOfStream(CodecBase codec, boolean isVideo) {
            // When the extractor copies the rest, draining is left to onExtractFinished.
            if (VideoFileProcessor.this.decoder == null) {
                VideoFileProcessor.this.notifyDraining();
            }

        }

        @Override
        public void onError(CodecBase codec, boolean isVideo, Exception e) {
            VideoFileProcessor.this.notifyError(e);
        }

        @Override
        public int onFormatChanged(CodecBase codec, boolean isVideo, MediaFormat mediaFormat) {
            VideoFileProcessor.this.forwardFormat(mediaFormat);
            return 0;
        }

        @Override
        public void onFrame(CodecBase codec, boolean isVideo, FrameBuffer frame) {
            if (!VideoFileProcessor.this.isRunning()) {
                frame.recycle();
            } else {
                VideoFileProcessor.this.forwardBuffer(frame, false);
            }

        }

        public void onKeyFrame(CodecBase codec, boolean isVideo) {
            Logger.i("vpsr", "encoder finish finding key frame!");
            if (!VideoFileProcessor.this.isRunning()) {
                return;
            }

            if (VideoFileProcessor.this.decoder == null) {
                // The encode-only job is complete, so start() clears running and releases.
                VideoFileProcessor.this.start();
            } else {
                // The re-encoded part is done: the encoder is paused and the extractor starts
                // copying the remaining samples.
                codec.pause();
                VideoFileProcessor.this.decoder.startExtracting();
            }

        }

        public void onOutputFormat(CodecBase codec, boolean isVideo, MediaFormat mediaFormat) {
        }
    };

    private MediaExtractorWrapper.ExtractorListener decoderCallback = new MediaExtractorWrapper.ExtractorListener() {

        @Override
        public void onExtractStarted(MediaExtractorWrapper extractor, boolean audio) {
            // Copy-only job: the source format is forwarded, since no encoder will report one.
            if (null == editor) {
                notifyEndOfStream();
                forwardFormat(sourceFormat);
            }
        }

        @Override
        public void onSampleRead(MediaExtractorWrapper extractor, boolean audio, FrameBuffer buffer) {
            // The speed-mapped time becomes continuous output time; both the frame time and its
            // codec presentation time are rewritten.
            long current = speedMapper.mapTime(buffer.timeUs);
            buffer.timeUs = accumulateTime(current);
            buffer.info.presentationTimeUs = buffer.timeUs;
            forwardBuffer(buffer, false);
        }

        @Override
        public void onExtractFinished(MediaExtractorWrapper extractor, boolean audio) {
            notifyDraining();
        }


    };

    /**
     * Wraps the optional timed item, overlay and effects taken from format; an empty effects list
     * counts as no effects.
     */
    public VideoFileProcessor(String sourcePath, VideoProcessor.ProcessFormat format, FilterConfig adProvider) {
        this.sourcePath = sourcePath;
        this.format = format;
        this.adProvider = adProvider;
        if (format.sourceSpec != null) {
            this.speedController = new TimedItemList(format.sourceSpec);
            this.speedController.setScaleType(format.sourceSpec.scaleType);
        }

        if (this.format.overlay != null) {
            this.overlayHolder = new Overlay(this.format.overlay);
        }

        if (this.format.effects != null && !this.format.effects.isEmpty()) {
            this.effects = new MosaicTrack(format.effects);
        }

    }

    @Override
    protected boolean setupProcessing() {
        // End of the decoding range; it stays endUs unless a partial re-encode stops at the next
        // sync frame.
        long rangeEndUs = this.format.endUs;
        this.decoder = new MediaExtractorWrapper(this.sourcePath, false);
        this.sourceFormat = this.decoder.prepare();
        // A track that cannot be read ends setup with no encoder.
        if (this.sourceFormat == null) {
            this.decoder.stopExtracting();
            this.decoder = null;
            return false;
        } else {
            this.speedMapper = new SpeedHelper(this.format.speeds);
            this.frameRateLimiter = new FrameRateLimiter(this.format.frameRate);
            this.width = this.sourceFormat.getInteger(MediaFormat.KEY_WIDTH);
            this.height = this.sourceFormat.getInteger(MediaFormat.KEY_HEIGHT);
            this.mime = this.sourceFormat.getString(MediaFormat.KEY_MIME);
            // Profile and level come from the source SPS; without one, both are -1.
            this.srcSps = SpsParser.parse(this.sourceFormat);
            if (this.srcSps != null) {
                this.srcProfile = AvcUtils.toProfile(this.srcSps.profileIdc);
                this.srcLevel = AvcUtils.toLevel(this.srcSps.levelIdc);
            } else {
                this.srcProfile = -1;
                this.srcLevel = -1;
            }

            Logger.i("vpsr", "mSrcProfile:" + this.srcProfile + " mSrcLevel:" + this.srcLevel);
            Logger.i("vpsr", "mSrcSPS:" + this.srcSps);
            Mp4Parser parser = new Mp4Parser();

            try {
                parser.open(this.sourcePath);
                // Any parse failure aborts setup.
                this.srcBitrate = parser.getVideoTrack().format.bitrate;
            } catch (Exception e) {
                return false;
            }

            // A missing duration reads as 0. For a 10000000 µs file, an endUs of -1 becomes
            // 10000000, and so does 12000000.
            long durationUs = MediaFormatUtils.getLong(this.sourceFormat, MediaFormat.KEY_DURATION, 0L);
            this.format.startUs = Math.max(this.format.startUs, 0L);
            this.format.endUs = this.format.endUs >= 0L ? Math.min(durationUs, this.format.endUs) : durationUs;
            boolean needProcess = this.needsProcessing();
            Logger.i("vpsr", "This video need" + (needProcess ? " " : " not ") + "process");
            // Copy path: the closest sync frame is accepted as the start when it is within 500000
            // µs. A start of 2300000 with a sync frame at 2000000 moves startUs to 2000000, and
            // setup ends with no encoder.
            if (!this.needsProcessing()) {
                this.decoder.setListener(this.decoderCallback);
                long seekUs = this.decoder.seekTo(this.format.startUs, this.format.endUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                if (Math.abs(seekUs - this.format.startUs) <= 500000L) {
                    this.format.startUs = seekUs;
                    return true;
                }

                Logger.i("vpsr", "need precise seek");
                // Decode from the start up to the next key frame, then copy the rest as is.
                rangeEndUs = this.decoder.seekTo(this.format.startUs, this.format.endUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                // A next sync frame at or before the start forces a full re-encode; one at or past
                // the end makes the decoding range end at endUs. Example: start 2300000, end
                // 10000000 and next sync 4000000 decode 2300000 to 4000000 and copy the rest.
                if (rangeEndUs <= this.format.startUs || rangeEndUs >= this.format.endUs) {
                    if (rangeEndUs <= this.format.startUs) {
                        needProcess = true;
                    }
                    rangeEndUs = this.format.endUs;
                }
            }

            // A full re-encode drops the extractor, so every later check sees decoder as null.
            if (needProcess) {
                this.decoder.setListener((MediaExtractorWrapper.ExtractorListener)null);
                this.decoder.stopExtracting();
                this.decoder = null;
            }

            this.loadAdFrameInterval();
            // A positive targetBitrate wins; otherwise the higher of the configured and source
            // bitrates is used, so 4000000 against a 6000000 source gives 6000000.
            this.encoder = new SurfaceEncoder(this.format.width, this.format.height,
                    format.targetBitrate > 0 ? format.targetBitrate : Math.max(this.format.bitrate, srcBitrate),
                    this.format.frameRate, this.format.profile, this.format.level);
            this.encoderThread = new HandlerThread("VideoProcessorEnc");
            this.encoderThread.start();
            this.encoder.setListener(this.encoderCallback, new Handler(this.encoderThread.getLooper()));

            try {
                if (this.encoder.prepare()) {
                    this.inputSurface = new EncodeTimer(this.encoder.getSurface());
                    this.inputSurface.makeCurrent();
                    this.editor = new VideoDecoder();
                    this.editor.setDataSource(this.sourcePath);
                    int rotationDegrees = MediaFormatUtils.getInteger(this.sourceFormat, MediaFormat.KEY_ROTATION, 0);
                    // At 90 or 270 degrees the renderer's input is swapped, so a 1920 x 1080 track
                    // becomes 1080 x 1920.
                    boolean rotated = rotationDegrees == 90 || rotationDegrees == 270;
                    Size outputSize = this.encoder.getVideoSize();
                    this.renderer = new FilterEditSurface(outputSize.getWidth(), outputSize.getHeight(), !rotated ? this.width : this.height, !rotated ? this.height : this.width);
                    this.renderer.setOverlayImage(this.adProvider);
                    this.renderer.setVideoSource(this.speedController);
                    this.renderer.setBlendSource(this.effects);
                    this.renderer.setWatermark(this.overlayHolder);
                    this.renderer.setScaleMode(this.format.scaleType);
                    this.renderer.setRotation(this.format.rotation);
                    this.renderer.setCropRegion(this.format.cropRect, this.format.muted);
                    this.renderer.setMagicFilterType(this.format.cropType);
                    // Decoded frames go straight to the renderer's input surface.
                    this.editor.setOutputSurface(this.renderer.getInputSurface());
                    this.editor.setListener(this.editorCallback);
                    if (this.editor.prepare()) {
                        // The decoder covers only startUs to rangeEndUs.
                        this.editor.setRange(format.startUs, rangeEndUs);
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On failure the encoder side is undone. If the extractor is still set, the job falls
            // back to copying from the closest sync frame.
            if (this.editor != null) {
                this.editor.release();
                this.editor = null;
            }

            if (this.encoder != null) {
                this.encoder.release();
                this.encoder = null;
            }

            if (this.decoder != null) {
                this.format.startUs = this.decoder.seekTo(this.format.startUs, this.format.endUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Positive intervals are raised to at least 30000 µs, so 10000 becomes 30000 while 40000
     * stays; zero or negative values are kept and disable gap filling.
     */
    private void loadAdFrameInterval() {
        if (this.adProvider != null) {
            this.adFrameIntervalUs = this.adProvider.getFrameIntervalUs();
            if (this.adFrameIntervalUs > 0L) {
                this.adFrameIntervalUs = Math.max(this.adFrameIntervalUs, 30000L);
            }

            Logger.i("vpsr", "video ads frame time us = " + this.adFrameIntervalUs);
        }

    }

    /**
     * Stops every component that setup may have made; quitSafely lets queued encoder callbacks run
     * first.
     */
    @Override
    protected void releaseResources() {
        if (this.editor != null) {
            this.editor.release();
        }

        if (this.encoder != null) {
            this.encoder.release();
        }

        if (this.decoder != null) {
            this.decoder.stopExtracting();
        }

        if (this.inputSurface != null) {
            this.inputSurface.release();
            this.inputSurface = null;
        }

        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }

        if (this.encoderThread != null) {
            this.encoderThread.quitSafely();
            this.encoderThread = null;
        }

    }

    @Override
    protected boolean isAudio() {
        return false;
    }

    /**
     * Fails for an empty path, a missing file or no format. start() first clears running and
     * releases anything from an earlier setup.
     */
    @Override
    protected boolean loadSource() {
        if (TextUtils.isEmpty(this.sourcePath)) {
            return false;
        } else if (!(new File(this.sourcePath)).exists()) {
            return false;
        } else if (this.format == null) {
            return false;
        } else {
            this.start();
            this.format.startUs = Math.max(this.format.startUs, 0L);
            return true;
        }
    }

    @Override
    protected boolean startEncoder() {
        // Both the encoder and the decoder exist for a full or partial re-encode; with neither,
        // only copying runs.
        if (this.encoder != null && this.editor != null) {
            this.encoder.start();
            this.editor.start();
        } else {
            if (this.decoder == null) {
                return false;
            }

            this.decoder.startExtracting();
        }

        return true;
    }

    private void releaseOverlays() {
        if (this.format != null && this.format.overlay != null) {
            if (this.format.overlay.image instanceof Bitmap) {
                ((Bitmap)this.format.overlay.image).recycle();
                this.format.overlay.image = null;
            }
        }

        if (this.overlayHolder != null) {
            this.overlayHolder.release();
        }

    }

    /**
     * The base release comes first, then the overlays, the last-frame pixels and the timed items.
     */
    @Override
    public void release() {
        super.release();
        this.releaseOverlays();
        this.releasePixelBuffer();
        if (this.speedController != null) {
            this.speedController.clear();
        }

    }

    /**
     * Returns the live format, whose range setup has clamped and, when copying, moved to a sync
     * frame.
     */
    public VideoProcessor.ProcessFormat getFormat() {
        return this.format;
    }

    /**
     * Clears running and releases before the base drains, so late encoder output is recycled.
     */
    @Override
    protected boolean notifyDraining() {
        this.start();
        return super.notifyDraining();
    }

    private boolean needsProcessing() {
        // The clip's span on the output timeline, from playbackOffset to playbackOffset + endUs -
        // startUs. The ad provider and the timed items are asked whether they have content in it.
        Pair range = new Pair(this.playbackOffset, this.playbackOffset + this.format.endUs - this.format.startUs);
        boolean rebuildFrameRate = this.speedMapper.isSpeedUpRange(this.format.startUs, this.format.endUs);
        boolean spsEquals = this.srcSps != null && this.srcSps.equals(this.format.spsInfo);
        boolean resetBitrate = format.targetBitrate > 0 && Math.abs(srcBitrate - format.targetBitrate) > 500000;
        Logger.i("vpsr", "needToProcess:<" + this.width + ", " + this.format.width + ">, <" + this.height + " " + this.format.height + ">, <" + this.mime + ">, <" + this.srcProfile + " " + this.format.profile + ">, <" + this.srcLevel + " " + this.format.level + ">, <rotation:" + this.format.rotation + ">, <need rebuild fr:" + rebuildFrameRate + "><sps equals:" + spsEquals + "><need reset bitrate:" + resetBitrate + ", " + srcBitrate + ", " + format.targetBitrate + ">");
        // Any single condition forces re-encoding, because && binds tighter than || and each group
        // stands alone. A bitrate change counts only above 500000: a source of 8000000 against a
        // target of 8400000 does not, while against 9000000 it does. A null source SPS also makes
        // spsEquals false.
        return this.width != this.format.width || this.height != this.format.height || !TextUtils.equals(this.mime, "video/avc") || this.srcProfile == -1 || this.srcProfile != this.format.profile || !AvcUtils.isLevelCompatible(this.srcLevel, this.format.level) || this.format.rotation != 0 || this.format.cropRect != null && this.format.cropRect.width() > 0.0F && this.format.cropRect.height() > 0.0F || this.adProvider != null && this.adProvider.containsRange(range) || this.speedController != null && this.speedController.containsTime(range) || this.effects != null || this.format.cropType != null && this.format.cropType != FilterType.NONE || rebuildFrameRate || this.overlayHolder != null && this.overlayHolder.enabled || !spsEquals || resetBitrate;
    }

    /**
     * Forward steps extend playbackOffset and earlier times leave it unchanged, so output times
     * never go backwards. Starting at offset 0, inputs 2000000, 2033000 and 2020000 give 0, 33000
     * and 33000.
     */
    private synchronized long accumulateTime(long timeUs) {
        if (timeUs >= this.lastRawTime) {
            if (this.lastRawTime >= 0L) {
                this.playbackOffset += timeUs - this.lastRawTime;
            }

            this.lastRawTime = timeUs;
        }

        return this.playbackOffset;
    }

    /**
     * Takes effect only before running starts; it offsets both the effect timing and the output
     * time base.
     */
    @Override
    public synchronized void setStartTimeUs(long startTimeUs) {
        if (!this.isRunning()) {
            if (this.effects != null) {
                this.effects.setPtsOffset(startTimeUs);
            }

            this.playbackOffset = startTimeUs;
        }
    }

    /**
     * arg1 1 marks the last message. Its frame, if any, is drawn first; a failed draw skips end of
     * stream, because processFrame has already reported the error.
     */
    @Override
    protected void onProcessMessage(Message message) {
        boolean last = message.arg1 == 1;
        if (!last) {
            this.processFrame((FrameBuffer) message.obj);
        } else {
            if (message.obj != null && !this.processFrame((FrameBuffer)message.obj)) {
                return;
            }

            this.encoder.sendEndOfStream();
        }

    }

    private boolean processFrame(FrameBuffer frame) {
        // Empty buffers are released without drawing.
        if (frame.info.size <= 0) {
            frame.release(false);
            return true;
        } else {
            boolean endOfStream = (frame.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            long timeUs = this.speedMapper.mapTime(frame.timeUs);
            // In sped-up parts, frames beyond the limiter's rate are dropped, except the
            // end-of-stream frame.
            if (this.speedMapper.speedAt(frame.timeUs) > 1.0F && this.frameRateLimiter.isOverLimit(timeUs) && !endOfStream) {
                frame.release(false);
                return true;
            } else {
                this.frameRateLimiter.recordFrame(timeUs);
                // Output time continues from playbackOffset.
                timeUs = this.accumulateTime(timeUs);
                if (this.firstFrameTime < 0L) {
                    this.firstFrameTime = timeUs;
                }

                int addCount;
                long adFrameTimeUs;
                FilterConfig adProvider;
                // Fill long gaps between frames with extra frames where the ad layer has content.
                if (this.adFrameIntervalUs > 0L && timeUs - firstFrameTime >= this.adFrameIntervalUs * 3L) {
                    // With a 40000 µs interval, a previous frame at 1000000 and this one at
                    // 1200000, the gap of 200000 reaches 120000. addCount is then 5, so overlay
                    // frames may be drawn at 1040000 through 1160000.
                    addCount = (int)((timeUs - firstFrameTime) * 1.0F / (float)this.adFrameIntervalUs);
                    Logger.i("vpsr", "add frame count = " + addCount);

                    for(int index = 1; index < addCount; ++index) {
                        if (this.renderer != null && this.inputSurface != null) {
                            adFrameTimeUs = this.firstFrameTime + adFrameIntervalUs * index;
                            adProvider = this.adProvider;
                            if (adProvider != null && this.adProvider.hasFrameAt(adFrameTimeUs)) {
                                Logger.i("vpsr", "add a frame at = " + adFrameTimeUs);
                                // No updateTexture call comes before this draw, and only times
                                // where the ad provider has a frame are drawn.
                                this.renderer.drawFrame(adFrameTimeUs);
                                this.inputSurface.setPresentationTime(adFrameTimeUs * 1000L);
                                this.inputSurface.swapBuffers();
                                this.encoder.addPendingOutput();
                            }
                        }
                    }
                }

                // Released with true, unlike the dropped frames, before updateTexture reads the
                // renderer's surface.
                frame.release(true);

                try {
                    if (this.renderer != null && this.inputSurface != null) {
                        this.renderer.updateTexture();
                        this.renderer.drawFrame(timeUs);
                        if (endOfStream) {
                            // The last frame is read back so captureBitmap can return it.
                            this.pixelBuffer = this.renderer.readPixels();
                        }

                        // The presentation time is passed in nanoseconds, hence the factor of
                        // 1000.
                        this.inputSurface.setPresentationTime(timeUs * 1000L);
                        this.inputSurface.swapBuffers();
                        this.encoder.addPendingOutput();
                    }
                } catch (Exception e) {
                    // Returning false stops onProcessMessage from ending the stream.
                    CrashReportHub.reportMessage("edit error", e);
                    this.notifyError(e);
                    return false;
                }

                // Later gaps are measured from this frame.
                this.firstFrameTime = timeUs;
                return true;
            }
        }
    }

    /**
     * Builds an ARGB_8888 bitmap of the encoder's size from the pixels read at end of stream;
     * returns null when none were read.
     */
    public Bitmap captureBitmap() {
        if (this.encoder != null && this.pixelBuffer != null && this.pixelBuffer.remaining() > 0) {
            Bitmap frameBitmap = Bitmap.createBitmap(this.encoder.getVideoSize().getWidth(), this.encoder.getVideoSize().getHeight(), Bitmap.Config.ARGB_8888);
            frameBitmap.copyPixelsFromBuffer(this.pixelBuffer);
            return BitmapUtils.transform(frameBitmap, true);
        } else {
            return null;
        }
    }

    private void releasePixelBuffer() {
        if (this.pixelBuffer != null) {
            this.pixelBuffer.clear();
            this.pixelBuffer = null;
        }

    }

    /**
     * Filled by processFrame at end of stream.
     */
    private ByteBuffer pixelBuffer;

}
