/*
 * Encodes a single still image into a video track of fixed length. loadSource turns the configured
 * source into a bitmap. setupProcessing builds the encoder, its EGL surface and a filter renderer
 * sized to that bitmap. startEncoder posts one process message, whose handler repaints the bitmap
 * once per frame interval, has the renderer draw it at an accumulated presentation time, and then
 * signals end of stream. Encoded frames, format changes and errors come back through
 * encoderCallback on a separate encoder thread and are passed on; frames that arrive after running
 * was cleared are recycled instead.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

public class ImageVideoProcessor extends VideoProcessor {
    /**
     * Frames per second used to space output frames; setupProcessing replaces a value of zero or
     * less with 25.
     */
    private int frameRate;
    private String sourcePath;
    private Overlay overlayHolder;
    private TimedItemList speedController;
    private MosaicTrack effects;
    private FilterConfig adProvider;
    private FilterEditSurface renderer;
    private SurfaceEncoder encoder;
    private EncodeTimer eglSurface;
    private long duration;
    private Bitmap bitmap;
    private VideoProcessor.ProcessFormat format;
    /**
     * Set once takeBitmap has handed the bitmap out, after which recycleBitmap leaves it alone.
     */
    private boolean bitmapRequested = false;
    /**
     * Output time base in microseconds: setStartTimeUs seeds it and accumulateTime adds the step
     * between frames.
     */
    private long accumulatedTime = 0L;
    /**
     * Previous input time given to accumulateTime; it is -1 until the first frame, so the first
     * frame adds nothing.
     */
    private long lastTimestamp = -1L;
    /**
     * Input surface of the renderer, onto which the bitmap is painted with a Canvas for every
     * frame.
     */
    private Surface surface;
    private HandlerThread encoderThread;

    /**
     * These callbacks run on encoderThread, which setupProcessing attaches to the encoder.
     */
    private CodecBase.CodecListener encoderCallback = new CodecBase.CodecListener() {
        @Override
        public void onStarted(CodecBase codec, boolean isVideo) {
        }

        @Override
        public void onEndOfStream(CodecBase codec, boolean isVideo) {
            // Goes through the override below, which clears running and releases before the base
            // class drains.
            ImageVideoProcessor.this.notifyDraining();
        }

        @Override
        public void onError(CodecBase codec, boolean isVideo, Exception e) {
            ImageVideoProcessor.this.notifyError(e);
        }

        @Override
        public int onFormatChanged(CodecBase codec, boolean isVideo, MediaFormat mediaFormat) {
            ImageVideoProcessor.this.forwardFormat(mediaFormat);
            return 0;
        }

        @Override
        public void onFrame(CodecBase codec, boolean isVideo, FrameBuffer frame) {
            // Output that arrives after running was cleared is recycled rather than forwarded.
            if (!ImageVideoProcessor.this.isRunning()) {
                frame.recycle();
            } else {
                ImageVideoProcessor.this.forwardBuffer(frame, false);
            }
        }

        public void onKeyFrame(CodecBase codec, boolean isVideo) {
            Logger.i("imso", "encoder finish finding key frame!");
            if (!ImageVideoProcessor.this.isRunning()) {
                return;
            }
            // start() clears running and waits until resources have been released on the
            // processing thread.
            ImageVideoProcessor.this.start();
        }

        public void onOutputFormat(CodecBase codec, boolean isVideo, MediaFormat mediaFormat) {

        }
    };

    /**
     * Wraps the optional timed item, overlay and effects taken from format; an empty effects list
     * counts as no effects.
     */
    public ImageVideoProcessor(String sourcePath, VideoProcessor.ProcessFormat format, FilterConfig adProvider) {
        this.sourcePath = sourcePath;
        this.format = format;
        this.adProvider = adProvider;
        if (format.sourceSpec != null) {
            this.speedController = new TimedItemList(format.sourceSpec);
            this.speedController.setScaleType(format.sourceSpec.scaleType);
        }

        if (format.overlay != null) {
            this.overlayHolder = new Overlay(this.format.overlay);
        }

        if (format.effects != null && !format.effects.isEmpty()) {
            this.effects = new MosaicTrack(format.effects);
        }

    }

    /**
     * Hands out the current bitmap and marks it as taken so recycleBitmap will not recycle it; it
     * is null before loadSource and after recycleBitmap.
     */
    public Bitmap takeBitmap() {
        this.bitmapRequested = true;
        return this.bitmap;
    }

    @Override
    protected boolean loadSource() {
        VideoProcessor.ProcessFormat processFormat = this.format;
        if (processFormat != null && processFormat.source != null) {
            // A Bitmap source is used as is. Paths and resource ids are decoded with the output
            // pixel count width * height, for example 1280 * 720 = 921600. A provider is asked
            // with a null argument.
            if (this.format.source instanceof Bitmap) {
                this.bitmap = (Bitmap)this.format.source;
            } else if (this.format.source instanceof String) {
                this.bitmap = BitmapUtils.decodeFile((String)this.format.source, this.format.width * this.format.height);
            } else if (this.format.source instanceof Integer) {
                this.bitmap = BitmapUtils.decodeResource((Integer)this.format.source, this.format.width * this.format.height);
            } else if (this.format.source instanceof OverlayBitmapProvider) {
                this.bitmap = ((OverlayBitmapProvider)this.format.source).getBitmap(null);
            }

            if (this.bitmap == null) {
                return false;
            } else {
                // Runs before setup, so running is cleared and anything left from an earlier setup
                // is released on the processing thread; negative start times are then clamped to
                // 0.
                this.start();
                processFormat.startUs = Math.max(processFormat.startUs, 0L);
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean startEncoder() {
        // encoder exists only after setupProcessing has succeeded.
        if (this.encoder != null) {
            this.encoder.start();
            // Posts what 1 with arg1 0, so onProcessMessage renders the whole clip in one pass.
            this.sendMessage(0, 0, (Object)null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean setupProcessing() {
        // An empty or inverted range gets a 3 s duration, and a negative endUs then means the
        // duration. Example: startUs 1000000 and endUs 4000000 give a duration of 3000000, and
        // endUs becomes min(3000000, 4000000) = 3000000.
        this.duration = this.format.endUs - this.format.startUs;
        this.duration = this.duration <= 0L ? 3000000L : this.duration;
        this.format.startUs = Math.max(this.format.startUs, 0L);
        this.format.endUs = this.format.endUs < 0L ? this.duration : Math.min(this.duration, this.format.endUs);
        this.frameRate = this.format.frameRate;
        this.frameRate = this.frameRate <= 0 ? 25 : this.frameRate;
        // Encoder callbacks get their own thread, so they are not queued behind the render loop on
        // the processing thread.
        this.encoder = new SurfaceEncoder(this.format.width, this.format.height, this.format.bitrate, this.frameRate, this.format.profile, this.format.level);
        this.encoderThread = new HandlerThread("VideoProcessorEnc");
        this.encoderThread.start();
        this.encoder.setListener(this.encoderCallback, new Handler(this.encoderThread.getLooper()));

        try {
            if (this.encoder.prepare()) {
                // Made current on the processing thread, where all later drawing for this clip
                // happens.
                this.eglSurface = new EncodeTimer(this.encoder.getSurface());
                this.eglSurface.makeCurrent();
                // Scaled first, because the renderer's input size is taken from the bitmap's final
                // dimensions.
                this.bitmap = this.scaleBitmap(this.bitmap);
                Size outputSize = this.encoder.getVideoSize();
                // The output size is read back from the encoder rather than taken from format.
                this.renderer = new FilterEditSurface(outputSize.getWidth(), outputSize.getHeight(), this.bitmap.getWidth(), this.bitmap.getHeight());
                this.renderer.setOverlayImage(this.adProvider);
                this.renderer.setVideoSource(this.speedController);
                this.renderer.setBlendSource(this.effects);
                this.renderer.setWatermark(this.overlayHolder);
                this.renderer.setScaleMode(this.format.scaleType);
                this.renderer.setRotation(this.format.rotation);
                this.renderer.setCropRegion(this.format.cropRect, this.format.muted);
                this.surface = this.renderer.getInputSurface();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * When GL reports a positive maximum texture size and either side exceeds it, both sides are
     * scaled by one factor so the longer side equals the limit. With a 4096 limit, 8192 x 2048
     * becomes 4096 x 1024. Otherwise the same bitmap is returned.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        int maxSize = GlUtil.getMaxTextureSize();
        if (maxSize > 0 && (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize)) {
            float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return bitmap;
    }

    /**
     * Recycles an overlay image given as a Bitmap and clears that reference, then releases the
     * overlay wrapper.
     */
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
     * Recycles the working bitmap only when the source was not a Bitmap and takeBitmap has not
     * handed it out; the field is cleared in every case.
     */
    public void recycleBitmap() {
        if (!(this.format.source instanceof Bitmap) && !this.bitmapRequested) {
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }
        }

        this.bitmap = null;
    }

    /**
     * Each GL object is released and nulled; quitSafely lets callbacks already queued on the
     * encoder thread run first.
     */
    @Override
    protected void releaseResources() {
        if (this.encoder != null) {
            this.encoder.release();
        }

        if (this.eglSurface != null) {
            this.eglSurface.release();
            this.eglSurface = null;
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

    /**
     * The base release comes first, then the overlays, the bitmap and the timed items.
     */
    @Override
    public void release() {
        super.release();
        this.releaseOverlays();
        this.recycleBitmap();
        if (this.speedController != null) {
            this.speedController.clear();
        }

    }

    @Override
    protected boolean isAudio() {
        return false;
    }

    /**
     * Clears running and releases before the base drains, so later encoder frames are recycled.
     */
    @Override
    protected boolean notifyDraining() {
        this.start();
        return super.notifyDraining();
    }

    /**
     * Turns an input time into an output time. Each forward step is added to accumulatedTime,
     * while an earlier time leaves it unchanged. After setStartTimeUs(5000000), inputs 0 and 40000
     * give 5000000 and 5040000.
     */
    private synchronized long accumulateTime(long timeUs) {
        if (timeUs >= this.lastTimestamp) {
            if (this.lastTimestamp >= 0L) {
                this.accumulatedTime += timeUs - this.lastTimestamp;
            }

            this.lastTimestamp = timeUs;
        }

        return this.accumulatedTime;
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

            this.accumulatedTime = startTimeUs;
        }
    }

    @Override
    protected void onProcessMessage(Message message) {
        // With arg1 set to 1, nothing is drawn and only end of stream is sent.
        boolean finished = message.arg1 == 1;
        long frameTimeUs = 0L;
        // Integer microseconds per frame: 25 fps gives 40000.
        long frameIntervalUs = 1000000 / this.frameRate;

        // Draws the still image once per frame interval until the clip duration is covered.
        while (!finished) {
            try {
                long presentationTimeUs = this.accumulateTime(frameTimeUs);
                if (this.renderer != null && this.eglSurface != null) {
                    // The bitmap is painted at the top left over black; the renderer's input was
                    // sized to the bitmap, so the bitmap fills the surface.
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                    surface.unlockCanvasAndPost(canvas);

                    this.renderer.setSourceTime(-1L);
                    this.renderer.drawFrame(presentationTimeUs);
                    // The presentation time is passed in nanoseconds, hence the factor of 1000.
                    this.eglSurface.setPresentationTime(presentationTimeUs * 1000L);
                    this.eglSurface.swapBuffers();
                    this.encoder.addPendingOutput();
                    frameTimeUs += frameIntervalUs;
                    // Frames are drawn while frameTimeUs stays within duration. For 3000000 in
                    // steps of 40000, that means times 0 through 3000000, which is 76 frames.
                    if (frameTimeUs > this.duration) {
                        finished = true;
                    }
                }
            } catch (Exception e) {
                // After an error the loop stops, and end of stream is still sent.
                this.notifyError(e);
                break;
            }
        }

        this.encoder.sendEndOfStream();
    }
}
