package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Mixes the background music pieces (StickerRange) into the video's sound: prepare decodes each
 * piece's source range once to 16-bit PCM at the output rate and channel count; process adds a
 * piece, at its volume, to the samples its target range covers. A looping piece repeats to fill
 * its target range.
 */
public class AudioFilter {
    private static final long TIMEOUT_US = 10000;

    private final List<StickerRange> stickers;
    private final int sampleRate;
    private final int channelCount;
    private final List<short[]> music = new ArrayList<>();

    public AudioFilter(List<StickerRange> stickers, int sampleRate, int channelCount) {
        this.stickers = new ArrayList<>(stickers);
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /** False when a piece can't be decoded. */
    public boolean prepare() {
        music.clear();
        for (StickerRange sticker : stickers) {
            try {
                music.add(decode(sticker));
            } catch (Exception e) {
                Logger.e("AudioFilter", "decode " + sticker.path + ": " + e);
                return false;
            }
        }
        return !music.isEmpty();
    }

    /**
     * Mixes into out the music at in's time. in and out may be the same buffer. Returns the bytes
     * of PCM in out, or -1 when in holds none.
     */
    public int process(FrameBuffer in, FrameBuffer out) {
        int length = in.data.remaining();
        if (length <= 0) {
            return -1;
        }
        short[] samples = new short[length / 2];
        in.data.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
        for (int i = 0; i < music.size(); i++) {
            mix(stickers.get(i), music.get(i), samples, in.timeUs);
        }
        ShortBuffer target = out.data.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
        target.put(samples);
        return samples.length * 2;
    }

    private void mix(StickerRange sticker, short[] pcm, short[] samples, long startUs) {
        long frames = pcm.length / channelCount;
        if (frames == 0) {
            return;
        }
        for (int k = 0; k + channelCount <= samples.length; k += channelCount) {
            long timeUs = startUs + (k / channelCount) * 1000000L / sampleRate;
            if (timeUs < sticker.targetRange.first || timeUs >= sticker.targetRange.second) {
                continue;
            }
            long frame = (timeUs - sticker.targetRange.first) * sampleRate / 1000000L;
            if (frame >= frames) {
                if (!sticker.looper) {
                    continue;
                }
                frame %= frames;
            }
            for (int c = 0; c < channelCount; c++) {
                int value = samples[k + c] + (int) (pcm[(int) frame * channelCount + c] * sticker.volume);
                samples[k + c] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
            }
        }
    }

    /** The piece's source range as PCM at the output rate and channels. */
    private short[] decode(StickerRange sticker) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(sticker.path);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                throw new IOException("no audio track");
            }
            long startUs = sticker.sourceRange.first, endUs = sticker.sourceRange.second;
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            ShortList pcm = new ShortList();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        long time = extractor.getSampleTime();
                        if (size < 0 || time > endUs) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat out = decoder.getOutputFormat();
                    rate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (index >= 0) {
                    if (info.size > 0 && info.presentationTimeUs >= startUs && info.presentationTimeUs <= endUs) {
                        ByteBuffer data = decoder.getOutputBuffer(index);
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        pcm.add(data.order(ByteOrder.nativeOrder()).asShortBuffer());
                    }
                    decoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            return convert(pcm.toArray(), rate, channels);
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    /** Resamples linearly to the output rate and mixes or copies to its channel count. */
    private short[] convert(short[] pcm, int rate, int channels) {
        int inFrames = pcm.length / channels;
        int outFrames = (int) ((long) inFrames * sampleRate / rate);
        short[] out = new short[outFrames * channelCount];
        for (int f = 0; f < outFrames; f++) {
            double pos = (double) f * rate / sampleRate;
            int i0 = Math.min((int) pos, inFrames - 1);
            int i1 = Math.min(i0 + 1, inFrames - 1);
            double w = pos - i0;
            for (int c = 0; c < channelCount; c++) {
                // Extra output channels repeat the last input channel; fewer take the mean.
                double v0 = 0, v1 = 0;
                if (channelCount >= channels) {
                    int ic = Math.min(c, channels - 1);
                    v0 = pcm[i0 * channels + ic];
                    v1 = pcm[i1 * channels + ic];
                } else {
                    for (int ic = 0; ic < channels; ic++) {
                        v0 += pcm[i0 * channels + ic] / (double) channels;
                        v1 += pcm[i1 * channels + ic] / (double) channels;
                    }
                }
                out[f * channelCount + c] = (short) (v0 + (v1 - v0) * w);
            }
        }
        return out;
    }

    public void release() {
        music.clear();
    }

    private static class ShortList {
        private short[] data = new short[8192];
        private int size;

        void add(ShortBuffer buffer) {
            int n = buffer.remaining();
            if (size + n > data.length) {
                short[] grown = new short[Math.max(data.length * 2, size + n)];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
            buffer.get(data, size, n);
            size += n;
        }

        short[] toArray() {
            short[] out = new short[size];
            System.arraycopy(data, 0, out, 0, size);
            return out;
        }
    }
}
