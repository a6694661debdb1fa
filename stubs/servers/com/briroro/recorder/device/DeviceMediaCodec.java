package com.briroro.recorder.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaCodecList;
import android.os.Bundle;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's MediaCodec encoders (the phone's hardware codecs), as a Robolectric
 * shadow (set for all tests in robolectric.properties).
 * <ul>
 * <li>video/avc with an input Surface: nothing draws into that Surface here, so it emits frames at
 * the configured frame rate, a plain grey picture: an IDR picture from jcodec's H.264 encoder, then
 * P pictures of skipped macroblocks, with SPS/PPS in csd-0/csd-1 (Annex B, as a real encoder).
 * "drop-input-frames" stops the frames, signalEndOfInputStream ends the stream. Once GL draws
 * into the Surface (an EGL window surface on it, see DeviceEgl), a frame comes per
 * eglSwapBuffers instead, stamped with the eglPresentationTimeANDROID time. A Canvas posted into
 * it (DeviceSurface) is a frame too, until a virtual display mirrors into it again.</li>
 * <li>audio/mp4a-latm: takes 16-bit PCM buffers and emits one silent AAC-LC frame per 1024 samples
 * (a phone's gain, filled to the bit rate's size), with the AudioSpecificConfig in csd-0.</li>
 * <li>audio/mp4a-latm decoder: decodes each AAC frame to 16-bit PCM (JAAD).</li>
 * <li>video/avc decoder to a Surface: one picture per sample, with its time and key flag; the
 * pictures are not decoded, so what GL then draws from the Surface is plain.</li>
 * </ul>
 * The output is a valid, playable stream; only the picture and sound are plain.
 */
@Implements(MediaCodec.class)
public class DeviceMediaCodec {
    private static final int INPUT_BUFFERS = 4;
    private static final int OUTPUT_BUFFERS = 8;
    static final Map<Surface, DeviceMediaCodec> INPUT_SURFACES = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private String mime;
    private boolean configured;
    private boolean started;
    private MediaFormat inputFormat;
    private MediaFormat outputFormat;
    private boolean formatSent;
    private boolean surfaceInput;
    /** Pictures come from GL swaps rather than from the clock (a virtual display). */
    private boolean glFed;
    private boolean dropFrames;
    private boolean canvasFed;
    private boolean inputEos;
    private boolean outputEos;
    private ByteBuffer[] inputBuffers;
    private final ArrayDeque<Integer> freeInputs = new ArrayDeque<>();
    private final ArrayDeque<Output> outputs = new ArrayDeque<>();
    private final Map<Integer, Output> dequeued = new HashMap<>();
    private int nextOutputIndex;
    // video
    private int width;
    private int height;
    private long frameIntervalNs;
    private long nextFrameNs;
    private int framesPerIdr;
    private int frameIndex;
    // audio
    private int sampleRate;
    private int channels;
    private long pcmBytes;
    private long firstPtsUs = -1;
    private int pendingPcm;
    // audio decoder
    private boolean decoder;
    private net.sourceforge.jaad.aac.Decoder aacDecoder;

    private static final class Output {
        final ByteBuffer data;
        final long ptsUs;
        final int flags;

        Output(byte[] bytes, long ptsUs, int flags) {
            this.data = ByteBuffer.wrap(bytes);
            this.ptsUs = ptsUs;
            this.flags = flags;
        }
    }

    /**
     * The device's codec list (a shadow of MediaCodecList, set for the start and every test in
     * robolectric.properties): it lists the stand-in codecs as a phone lists its own, so code that picks a
     * codec by name from there gets them (H.264 decoded to I420 buffers, encoded from them; AAC).
     */
    @Implements(MediaCodecList.class)
    public static class CodecList extends org.robolectric.shadows.ShadowMediaCodecList {
        @Implementation
        protected static int native_getCodecCount() {
            synchronized (CodecList.class) {
                if (org.robolectric.shadows.ShadowMediaCodecList.native_getCodecCount() == 0) {
                    for (String name : new String[] {"video.avc.decoder", "video.avc.encoder", "audio.mp4a-latm.decoder", "audio.mp4a-latm.encoder"}) {
                        boolean encoder = name.endsWith("encoder");
                        MediaFormat format = name.startsWith("video") ? MediaFormat.createVideoFormat("video/avc", 1920, 1080)
                                : MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
                        addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                                .setName("standin." + name).setIsEncoder(encoder)
                                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                                        .setMediaFormat(format).setIsEncoder(encoder)
                                        .setColorFormats(name.startsWith("video") ? new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar} : new int[0])
                                        .build())
                                .build());
                    }
                }
                return org.robolectric.shadows.ShadowMediaCodecList.native_getCodecCount();
            }
        }
    }

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (!nameIsType && name.startsWith("standin.")) {
            // a stand-in codec picked by its name in the codec list
            encoder = name.endsWith(".encoder");
            name = name.substring(8, name.lastIndexOf('.')).replaceFirst("\\.", "/");
            nameIsType = true;
        }
        if (!nameIsType || !("video/avc".equals(name) || "audio/mp4a-latm".equals(name))) {
            throw new IllegalArgumentException("no stand-in codec for " + name);
        }
        mime = name;
        decoder = !encoder;
    }

    @Implementation
    protected String getName() {
        return "standin." + mime.replace('/', '.') + (decoder ? ".decoder" : ".encoder");
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        inputFormat = format;
        outputFormat = new MediaFormat();
        outputFormat.setString(MediaFormat.KEY_MIME, mime);
        if (decoder && mime.startsWith("video/")) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            outputFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            outputFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
            // COLOR_FormatSurface, or the YUV layout asked for when decoding to buffers
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, surface != null ? 0x7F000789 : intOf(format, MediaFormat.KEY_COLOR_FORMAT, 0x7F420888));
            inputBuffers = new ByteBuffer[INPUT_BUFFERS];
            for (int i = 0; i < INPUT_BUFFERS; i++) {
                inputBuffers[i] = ByteBuffer.allocateDirect(intOf(format, MediaFormat.KEY_MAX_INPUT_SIZE, width * height));
            }
        } else if (decoder) {
            configureAacDecoder(format);
        } else if (mime.startsWith("video/")) {
            // sizes a phone's AVC encoder refuses
            if (format.getInteger(MediaFormat.KEY_WIDTH) < 16 || format.getInteger(MediaFormat.KEY_HEIGHT) < 16
                    || format.getInteger(MediaFormat.KEY_WIDTH) > 4096 || format.getInteger(MediaFormat.KEY_HEIGHT) > 4096) {
                throw new IllegalArgumentException("unsupported video size");
            }
            width = (format.getInteger(MediaFormat.KEY_WIDTH) + 15) & ~15;
            height = (format.getInteger(MediaFormat.KEY_HEIGHT) + 15) & ~15;
            int fps = intOf(format, MediaFormat.KEY_FRAME_RATE, 30);
            frameIntervalNs = 1_000_000_000L / Math.max(1, fps);
            framesPerIdr = Math.max(1, fps * Math.max(1, intOf(format, MediaFormat.KEY_I_FRAME_INTERVAL, 1)));
            outputFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            outputFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, intOf(format, MediaFormat.KEY_BIT_RATE, 4_000_000));
            outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(H264.keyPicture(width, height)[0]));
            outputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(H264.keyPicture(width, height)[1]));
            // YUV frames handed in buffers rather than drawn into an input Surface
            inputBuffers = new ByteBuffer[INPUT_BUFFERS];
            for (int i = 0; i < INPUT_BUFFERS; i++) {
                inputBuffers[i] = ByteBuffer.allocate(width * height * 3 / 2);
            }
        } else {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int maxInput = intOf(format, MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
            outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, intOf(format, MediaFormat.KEY_BIT_RATE, 64000));
            outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(Aac.audioSpecificConfig(sampleRate, channels)));
            inputBuffers = new ByteBuffer[INPUT_BUFFERS];
            for (int i = 0; i < INPUT_BUFFERS; i++) {
                inputBuffers[i] = ByteBuffer.allocateDirect(maxInput);
            }
            inputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInput);
        }
        configured = true;
    }

    private void configureAacDecoder(MediaFormat format) {
        ByteBuffer csd = format.getByteBuffer("csd-0").duplicate();
        byte[] config = new byte[csd.remaining()];
        csd.get(config);
        try {
            aacDecoder = new net.sourceforge.jaad.aac.Decoder(config);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("bad AudioSpecificConfig", e);
        }
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        outputFormat.setString(MediaFormat.KEY_MIME, "audio/raw");
        outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
        outputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, 2);
        inputBuffers = new ByteBuffer[INPUT_BUFFERS];
        for (int i = 0; i < INPUT_BUFFERS; i++) {
            inputBuffers[i] = ByteBuffer.allocateDirect(intOf(format, MediaFormat.KEY_MAX_INPUT_SIZE, 8192));
        }
    }

    /** One AAC frame in, its PCM out (little-endian 16-bit, as a phone's decoder gives it). */
    private void decodeAac(int index, int offset, int size, long presentationTimeUs) {
        if (size <= 0) {
            return;
        }
        ByteBuffer in = inputBuffers[index].duplicate();
        in.position(offset);
        byte[] frame = new byte[size];
        in.get(frame);
        net.sourceforge.jaad.aac.SampleBuffer pcm = new net.sourceforge.jaad.aac.SampleBuffer();
        pcm.setBigEndian(false);
        try {
            aacDecoder.decodeFrame(frame, pcm);
            outputs.add(new Output(pcm.getData(), presentationTimeUs, 0));
        } catch (java.io.IOException e) {
            // a frame that doesn't decode is dropped, as a phone's decoder conceals it
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        if (!configured || !mime.startsWith("video/")) {
            throw new IllegalStateException("createInputSurface before configure");
        }
        surfaceInput = true;
        Surface surface = new Surface(new SurfaceTexture(0));
        INPUT_SURFACES.put(surface, this);
        return surface;
    }

    @Implementation
    protected synchronized void start() {
        if (!configured) {
            throw new IllegalStateException("start before configure");
        }
        started = true;
        freeInputs.clear();
        if (inputBuffers != null) {
            for (int i = 0; i < inputBuffers.length; i++) {
                freeInputs.add(i);
            }
        }
        nextFrameNs = System.nanoTime();
    }

    @Implementation
    protected synchronized void stop() {
        started = false;
        notifyAll();
    }

    @Implementation
    protected synchronized void release() {
        started = false;
        configured = false;
        outputs.clear();
        dequeued.clear();
        notifyAll();
    }

    @Implementation
    protected MediaFormat getInputFormat() {
        return inputFormat;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        return outputFormat;
    }

    @Implementation
    protected ByteBuffer[] getInputBuffers() {
        return inputBuffers;
    }

    @Implementation
    protected ByteBuffer getInputBuffer(int index) {
        return inputBuffers[index];
    }

    @Implementation
    protected synchronized ByteBuffer getOutputBuffer(int index) {
        Output out = dequeued.get(index);
        return out != null ? out.data : null;
    }

    @Implementation
    protected synchronized void setParameters(Bundle params) {
        if (params.containsKey("drop-input-frames")) {
            dropFrames = params.getInt("drop-input-frames") != 0;
        }
    }

    @Implementation
    protected synchronized int dequeueInputBuffer(long timeoutUs) {
        checkStarted();
        if (surfaceInput) {
            throw new IllegalStateException("input is a Surface");
        }
        // its output buffers are few: while they are all held or unread, it takes no more input
        if (freeInputs.isEmpty() || outputs.size() + dequeued.size() >= OUTPUT_BUFFERS) {
            waitUs(timeoutUs);
        }
        Integer index = outputs.size() + dequeued.size() >= OUTPUT_BUFFERS ? null : freeInputs.poll();
        if (index == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        inputBuffers[index].clear();
        return index;
    }

    @Implementation
    protected synchronized void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        checkStarted();
        if (decoder && mime.startsWith("video/")) {
            if (size > 0) {
                // a picture's worth of (blank) YUV, as a decoder to a Surface reports its size
                outputs.add(new Output(new byte[width * height * 3 / 2], presentationTimeUs, flags & MediaCodec.BUFFER_FLAG_KEY_FRAME));
            }
        } else if (decoder) {
            decodeAac(index, offset, size, presentationTimeUs);
        } else if (mime.startsWith("video/")) {
            // a YUV frame handed in a buffer: one picture
            if (size > 0) {
                addPicture(presentationTimeUs);
            }
        } else {
            if (firstPtsUs < 0) {
                firstPtsUs = presentationTimeUs;
            }
            int frameBytes = 1024 * 2 * channels;
            pendingPcm += size;
            while (pendingPcm >= frameBytes) {
                pendingPcm -= frameBytes;
                long ptsUs = firstPtsUs + pcmBytes * 1_000_000L / (2L * channels * sampleRate);
                pcmBytes += frameBytes;
                outputs.add(new Output(Aac.silentFrame(channels,
                        outputFormat.getInteger(MediaFormat.KEY_BIT_RATE) * 1024 / (8 * sampleRate)), ptsUs, 0));
            }
        }
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            inputEos = true;
        }
        freeInputs.add(index);
        notifyAll();
    }

    @Implementation
    protected synchronized void signalEndOfInputStream() {
        checkStarted();
        inputEos = true;
        notifyAll();
    }

    @Implementation
    protected synchronized int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        checkStarted();
        if (!formatSent) {
            formatSent = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        if (surfaceInput && !glFed && !canvasFed && !inputEos && outputs.isEmpty()) {
            long waitNs = nextFrameNs - System.nanoTime();
            if (waitNs > 0) {
                waitUs(Math.min(timeoutUs, waitNs / 1000));
            }
            long now = System.nanoTime();
            if (now >= nextFrameNs && !inputEos) {
                nextFrameNs = Math.max(nextFrameNs + frameIntervalNs, now - frameIntervalNs);
                if (!dropFrames) {
                    addPicture(now / 1000);
                }
            }
        } else if (outputs.isEmpty() && !inputEos) {
            waitUs(timeoutUs);
        }
        Output out = outputs.poll();
        if (out == null && inputEos && !outputEos) {
            outputEos = true;
            // empty, in a buffer of a real codec's capacity
            out = new Output(new byte[8192], 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            out.data.limit(0);
        }
        if (out == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        int index = nextOutputIndex++;
        dequeued.put(index, out);
        info.set(0, out.data.remaining(), out.ptsUs, out.flags);
        return index;
    }

    @Implementation
    protected synchronized void releaseOutputBuffer(int index, boolean render) {
        if (dequeued.remove(index) == null) {
            throw new IllegalStateException("unknown output buffer " + index);
        }
        notifyAll();
    }

    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        releaseOutputBuffer(index, true);
    }

    private void addPicture(long ptsUs) {
        boolean idr = frameIndex % framesPerIdr == 0;
        byte[] frame = idr ? H264.keyPicture(width, height)[2]
                : H264.skipPicture(width / 16, height / 16, frameIndex % framesPerIdr);
        outputs.add(new Output(frame, ptsUs, idr ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0));
        frameIndex++;
    }

    /** A picture drawn into the input Surface with a Canvas: the screen no longer mirrors into it. */
    synchronized void onCanvasFrame() {
        if (!started || inputEos || dropFrames) {
            return;
        }
        canvasFed = true;
        addPicture(System.nanoTime() / 1000);
        notifyAll();
    }

    /** A virtual display mirrors the screen into the input Surface again. */
    synchronized void onMirrored() {
        canvasFed = false;
    }

    /** A picture swapped into the input Surface by GL. */
    synchronized void onGlFrame(long presentationNs) {
        if (!started || inputEos || dropFrames) {
            return;
        }
        glFed = true;
        addPicture(presentationNs / 1000);
        notifyAll();
    }

    private void checkStarted() {
        if (!started) {
            throw new IllegalStateException("codec is not started");
        }
    }

    private void waitUs(long timeoutUs) {
        if (timeoutUs <= 0) {
            return;
        }
        try {
            wait(Math.max(1, timeoutUs / 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int intOf(MediaFormat format, String key, int def) {
        return format.containsKey(key) ? format.getInteger(key) : def;
    }

    /** Bits written most significant first, with Exp-Golomb codes. */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void u(int n, long value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            long v = value + 1L;
            int len = 64 - Long.numberOfLeadingZeros(v);
            u(len - 1, 0);
            u(len, v);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        boolean aligned() {
            return count == 0;
        }

        void alignZero() {
            while (count != 0) {
                u(1, 0);
            }
        }

        void trailing() {
            u(1, 1);
            alignZero();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /**
     * H.264 Baseline as jcodec's encoder makes it: the plain grey picture encoded once a size (SPS,
     * PPS, IDR slice), then P pictures of skipped macroblocks under the same parameter sets.
     */
    static final class H264 {
        private static final Map<Long, byte[][]> KEY = new java.util.concurrent.ConcurrentHashMap<>();

        /** SPS, PPS and the IDR slice of the grey picture, each with its start code. */
        static byte[][] keyPicture(int width, int height) {
            return KEY.computeIfAbsent(((long) width << 32) | height, k -> {
                org.jcodec.codecs.h264.H264Encoder encoder = org.jcodec.codecs.h264.H264Encoder.createH264Encoder();
                org.jcodec.common.model.Picture picture = org.jcodec.common.model.Picture.create(width, height,
                        org.jcodec.common.model.ColorSpace.YUV420J);
                // luma 0x80, Cb 0x90, Cr 0x70, stored less 128
                java.util.Arrays.fill(picture.getPlaneData(0), (byte) 0);
                java.util.Arrays.fill(picture.getPlaneData(1), (byte) 0x10);
                java.util.Arrays.fill(picture.getPlaneData(2), (byte) -0x10);
                ByteBuffer out = encoder.encodeIDRFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
                byte[] bytes = new byte[out.remaining()];
                out.get(bytes);
                java.util.List<byte[]> units = new java.util.ArrayList<>();
                int start = 0;
                for (int i = 4; i + 4 <= bytes.length; i++) {
                    if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] == 1) {
                        units.add(java.util.Arrays.copyOfRange(bytes, start, i));
                        start = i;
                    }
                }
                units.add(java.util.Arrays.copyOfRange(bytes, start, bytes.length));
                return units.toArray(new byte[0][]);
            });
        }

        /** A P picture, frameNum after the IDR, under jcodec's SPS (5-bit frame_num, POC type 0 with a 4-bit lsb). */
        static byte[] skipPicture(int mbWidth, int mbHeight, int frameNum) {
            Bits b = new Bits();
            b.ue(0);         // first_mb_in_slice
            b.ue(5);         // slice_type P (all slices)
            b.ue(0);         // pic_parameter_set_id
            b.u(5, frameNum & 31);
            b.u(4, (2 * frameNum) & 15); // pic_order_cnt_lsb
            b.u(1, 0);       // num_ref_idx_active_override_flag
            b.u(1, 0);       // ref_pic_list_modification_flag_l0
            b.u(1, 0);       // adaptive_ref_pic_marking_mode_flag
            b.se(0);         // slice_qp_delta
            b.ue(mbWidth * mbHeight); // mb_skip_run
            b.trailing();
            return nal(0x41, b.bytes());
        }

        /** Start code, header byte and the payload with emulation prevention. */
        private static byte[] nal(int header, byte[] rbsp) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 16);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(header);
            int zeros = 0;
            for (byte v : rbsp) {
                if (zeros >= 2 && (v & 0xFF) <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(v);
                zeros = v == 0 ? zeros + 1 : 0;
            }
            return out.toByteArray();
        }
    }

    /** AAC-LC: AudioSpecificConfig and a raw frame with no spectral data (silence). */
    static final class Aac {
        private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000, 7350};

        static byte[] audioSpecificConfig(int sampleRate, int channels) {
            int index = 4;
            for (int i = 0; i < RATES.length; i++) {
                if (RATES[i] == sampleRate) {
                    index = i;
                }
            }
            Bits b = new Bits();
            b.u(5, 2);       // AAC LC
            b.u(4, index);
            b.u(4, channels);
            b.u(3, 0);
            return b.bytes();
        }

        /** A silent frame of about size bytes: the channel elements, then fill elements (EXT_FILL). */
        static byte[] silentFrame(int channels, int size) {
            Bits b = new Bits();
            if (channels == 2) {
                b.u(3, 1);   // ID_CPE
                b.u(4, 0);
                b.u(1, 0);   // common_window
                silentChannel(b);
                silentChannel(b);
            } else {
                b.u(3, 0);   // ID_SCE
                b.u(4, 0);
                silentChannel(b);
            }
            for (int left = size - 6; left >= 2; left -= 270) {
                int count = Math.min(269, left - 1);
                b.u(3, 6);   // ID_FIL
                b.u(4, Math.min(15, count));
                if (count >= 15) {
                    b.u(8, count - 14);
                }
                b.u(4, 0);   // EXT_FILL
                b.u(4, 0);   // fill_nibble
                for (int i = 1; i < count; i++) {
                    b.u(8, 0xA5);
                }
            }
            b.u(3, 7);       // ID_END
            b.alignZero();
            return b.bytes();
        }

        private static void silentChannel(Bits b) {
            b.u(8, 100);     // global_gain, as a phone's encoder sets it for silence
            b.u(1, 0);       // ics_reserved_bit
            b.u(2, 0);       // ONLY_LONG_SEQUENCE
            b.u(1, 0);       // window_shape
            b.u(6, 0);       // max_sfb
            b.u(1, 0);       // predictor_data_present
            b.u(1, 0);       // pulse_data_present
            b.u(1, 0);       // tns_data_present
            b.u(1, 0);       // gain_control_data_present
        }
    }
}
