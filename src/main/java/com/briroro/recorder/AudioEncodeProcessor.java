/*
 * Wraps an AacEncoder so PCM buffers dispatched as input are encoded, and the encoder's frames,
 * formats and errors are passed on through the ChainedProcessor notify methods. The encoder is
 * built, prepared and started in the constructor only when encoding is enabled. Without an
 * encoder, raw input is rejected and finish and flush do nothing, while buffers dispatched as
 * output still reach the listener through the inherited path. finish queues an end-of-stream
 * buffer, and flush releases the encoder.
 */
package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

/**
 * Audio stage of the chain: raw PCM goes into an AAC encoder and encoded frames come out. It
 * reports itself as audio, and MediaPipeline reads its format as the audio format.
 */
public class AudioEncodeProcessor extends ChainedProcessor {

    private AacEncoder audioEncoder;
    /**
     * Bridges encoder callbacks to the chain listener: encoded frames go out through notifyBuffer,
     * and a stop is reported as a null error, which MediaPipeline's listener turns into
     * onCanceled.
     */
    private CodecBase.CodecListener encoderListener = new CodecBase.CodecListener() {
        @Override
        public void onError(CodecBase codec, boolean disCardBuff, Exception e) {
            notifyError(e);
        }

        @Override
        public void onFrame(CodecBase codec, boolean disCardBuff, FrameBuffer frames) {
            // notifyBuffer returns false only when no listener is set, and then the frame would
            // otherwise never get back to its pool.
            if (!notifyBuffer(frames)) {
                frames.recycle();
            }
        }

        @Override
        public int onFormatChanged(CodecBase codec, boolean disCardBuff, MediaFormat format) {
            notifyFormat(format);
            return 0;
        }

        @Override
        public void onStopped(CodecBase codec, boolean disCardBuff) {
            notifyError(null);
        }

        public void onStopping(CodecBase codec, boolean disCardBuff) {

        }

        @Override
        public void onStarted(CodecBase codec, boolean disCardBuff) {

        }

        @Override
        public void onInputFormat(CodecBase codec, boolean disCardBuff, MediaFormat format) {

            // Defaults to 2048 bytes. A positive KEY_MAX_INPUT_SIZE from the encoder's input
            // format replaces it, while 0 or a negative value keeps 2048.
            maxInputSize = 1024 * 2;
            if (format != null && format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                int value = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                maxInputSize = value <= 0 ? maxInputSize : value;
            }
        }

    };
    private int maxInputSize;

    public AudioEncodeProcessor(int sampleRate, int channels, boolean encodeEnabled, ProcessorListener listener) {
        super(true, listener);
        // With encoding disabled no encoder exists. A failed prepare aborts construction instead
        // of leaving an unprepared encoder behind.
        if (encodeEnabled) {
            audioEncoder = new AacEncoder(sampleRate, channels, false);
            audioEncoder.setListener(encoderListener);
            if (!audioEncoder.prepare()) {
                throw new IllegalStateException("AudioMediaEncoder prepare failed");
            }
            audioEncoder.start();
        }
    }


    @Override
    protected void onBufferInput(FrameBuffer buffer) {
        if (audioEncoder == null) {
            throw new IllegalStateException("This processor doesn't accept raw buffer!");
        }
        audioEncoder.queueInput(buffer);
    }

    @Override
    public void finish() {
        if (audioEncoder == null) {
            return;
        }
        // An empty buffer that carries only BUFFER_FLAG_END_OF_STREAM tells the encoder that no
        // more PCM follows, so it can drain its remaining frames.
        FrameBuffer buffer = new FrameBuffer(null, null, 0L);
        buffer.info = new MediaCodec.BufferInfo();
        buffer.info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        audioEncoder.queueInput(buffer);
    }

    @Override
    public int getTrackIndex() {
        return maxInputSize;
    }

    @Override
    public void flush() {
        if (audioEncoder != null) {
            audioEncoder.release();
        }
    }

    @Override
    public boolean isAudio() {
        return true;
    }
}
