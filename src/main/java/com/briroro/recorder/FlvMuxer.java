package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Turns encoded H.264 and AAC frames into FLV tag bodies (see Packet). Once both tracks are added the
 * muxer is started and sends the AVC and AAC sequence headers first; frames written before that are
 * dropped.
 */
public class FlvMuxer {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    public interface Listener {
        void onPacket(Packet packet);
    }

    private final Listener listener;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private boolean videoConfigured;
    private boolean audioConfigured;
    private boolean started;
    private long basePtsUs = -1;
    private long lastTimestamp;

    public FlvMuxer(Listener listener) {
        this.listener = listener;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void addVideoTrack(MediaFormat format) {
        videoFormat = format;
        startIfReady();
    }

    public synchronized void addAudioTrack(MediaFormat format) {
        audioFormat = format;
        startIfReady();
    }

    private void startIfReady() {
        if (videoFormat == null || audioFormat == null) {
            return;
        }
        started = true;
        videoConfigured = audioConfigured = true;
        emit(new Packet(Packet.TYPE_VIDEO, avcSequenceHeader(videoFormat), 0));
        emit(new Packet(Packet.TYPE_AUDIO, aacSequenceHeader(audioFormat), 0));
    }

    /** Writes a ready FLV video tag body, e.g. a sequence header sent again after a reconnect. */
    public synchronized void writeVideo(byte[] body) {
        writeBody(Packet.TYPE_VIDEO, body);
    }

    public synchronized void writeAudio(byte[] body) {
        writeBody(Packet.TYPE_AUDIO, body);
    }

    private void writeBody(int type, byte[] body) {
        Packet packet = new Packet(type, body, lastTimestamp);
        if (packet.isSequenceHeader()) {
            if (type == Packet.TYPE_VIDEO) {
                videoConfigured = true;
            } else {
                audioConfigured = true;
            }
            started = videoConfigured && audioConfigured;
        }
        emit(packet);
    }

    public synchronized void writeVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!started || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size <= 0) {
            return;
        }
        byte[] frame = read(buffer, info);
        boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length + 16);
        out.write(key ? 0x17 : 0x27);
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(0);
        int start = nextNal(frame, 0);
        if (start < 0) {
            writeNal(out, frame, 0, frame.length);
        }
        while (start >= 0) {
            int end = nextStartCode(frame, start);
            int next = end < 0 ? -1 : nextNal(frame, end);
            writeNal(out, frame, start, end < 0 ? frame.length : end);
            start = next;
        }
        emit(new Packet(Packet.TYPE_VIDEO, out.toByteArray(), timestamp(info)));
    }

    public synchronized void writeAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!started || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size <= 0) {
            return;
        }
        byte[] frame = read(buffer, info);
        byte[] body = new byte[frame.length + 2];
        body[0] = (byte) 0xAF;
        body[1] = 1;
        System.arraycopy(frame, 0, body, 2, frame.length);
        emit(new Packet(Packet.TYPE_AUDIO, body, timestamp(info)));
    }

    /** Forgets the tracks and the time base; the next stream starts again from its sequence headers. */
    public synchronized void reset() {
        videoFormat = audioFormat = null;
        videoConfigured = audioConfigured = started = false;
        basePtsUs = -1;
        lastTimestamp = 0;
    }

    private long timestamp(MediaCodec.BufferInfo info) {
        if (basePtsUs < 0) {
            basePtsUs = info.presentationTimeUs;
        }
        lastTimestamp = Math.max(0, (info.presentationTimeUs - basePtsUs) / 1000);
        return lastTimestamp;
    }

    private void emit(Packet packet) {
        if (listener != null) {
            listener.onPacket(packet);
        }
    }

    private static byte[] read(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] data = new byte[info.size];
        ByteBuffer b = buffer.duplicate();
        b.position(info.offset);
        b.limit(info.offset + info.size);
        b.get(data);
        return data;
    }

    private static void writeNal(ByteArrayOutputStream out, byte[] src, int from, int to) {
        int len = to - from;
        if (len <= 0) {
            return;
        }
        out.write(len >>> 24);
        out.write(len >>> 16);
        out.write(len >>> 8);
        out.write(len);
        out.write(src, from, len);
    }

    /** Index of the first 00 00 01 (or 00 00 00 01) at or after from, or -1. */
    private static int nextStartCode(byte[] b, int from) {
        for (int i = from; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0) {
                if (b[i + 2] == 1) {
                    return i;
                }
                if (b[i + 2] == 0 && i + 3 < b.length && b[i + 3] == 1) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Index of the NAL unit's first byte after the start code at or after from, or -1. */
    private static int nextNal(byte[] b, int from) {
        int sc = nextStartCode(b, from);
        if (sc < 0) {
            return -1;
        }
        return b[sc + 2] == 1 ? sc + 3 : sc + 4;
    }

    private static byte[] nal(MediaFormat format, String key) {
        ByteBuffer csd = format.containsKey(key) ? format.getByteBuffer(key) : null;
        if (csd == null) {
            return new byte[0];
        }
        byte[] data = new byte[csd.remaining()];
        csd.duplicate().get(data);
        int start = nextNal(data, 0);
        if (start <= 0) {
            return data;
        }
        byte[] out = new byte[data.length - start];
        System.arraycopy(data, start, out, 0, out.length);
        return out;
    }

    static byte[] avcSequenceHeader(MediaFormat format) {
        byte[] sps = nal(format, "csd-0");
        byte[] pps = nal(format, "csd-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x17);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(sps.length > 3 ? sps[1] : 66);
        out.write(sps.length > 3 ? sps[2] : 0);
        out.write(sps.length > 3 ? sps[3] : 31);
        out.write(0xFF);
        out.write(0xE1);
        out.write(sps.length >> 8);
        out.write(sps.length);
        out.write(sps, 0, sps.length);
        out.write(1);
        out.write(pps.length >> 8);
        out.write(pps.length);
        out.write(pps, 0, pps.length);
        return out.toByteArray();
    }

    static byte[] aacSequenceHeader(MediaFormat format) {
        byte[] config = nal(format, "csd-0");
        if (config.length == 0) {
            int rate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            int index = 4;
            for (int i = 0; i < SAMPLE_RATES.length; i++) {
                if (SAMPLE_RATES[i] == rate) {
                    index = i;
                }
            }
            int asc = (2 << 11) | (index << 7) | (channels << 3);
            config = new byte[]{(byte) (asc >> 8), (byte) asc};
        }
        byte[] body = new byte[config.length + 2];
        body[0] = (byte) 0xAF;
        body[1] = 0;
        System.arraycopy(config, 0, body, 2, config.length);
        return body;
    }
}
