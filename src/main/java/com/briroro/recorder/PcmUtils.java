package com.briroro.recorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * The PCM buffer processing toolbox.<br>
 *   <li>1, Convert pcm-16bit to pcm-8bit</li>
 *   <li>2, Convert pcm-8bit to pcm-16bit</li>
 *   <li>3, Adjust the volume of PCM buffer</li>
 *   <li>4, Mix multiple buffers into one buffer</li>
 * The buffer defaults is "Little-Endian".
 */
public class PcmUtils {

    /**
     * Apply the volume to the PCM audio buffer.<br>
     *
     * @param src The input buffer which need to be adjusted volume.
     *            It can be the same buffer as the dst.
     * @param dst The output buffer.
     *            It can be the same buffer as the src.
     * @param volume 0~10, 1 means don't need to change the volume.
     * @param offset The offset of the src.
     * @param size The size of the src need to be adjusted
     * @param bitDepth the pcm depth, only support 8bit and 16bit
     */
    public static void applyVolume(ByteBuffer src, ByteBuffer dst, float volume, int offset, int size, int bitDepth) {
        // Volume is a linear gain: 0 mutes and 1 leaves samples unchanged.
        if(volume < 0 || volume > 10) {
            throw new IllegalArgumentException("Make sure volume >= 0 and <= 10");
        }
        if(bitDepth != 8 && bitDepth != 16) {
            throw new IllegalArgumentException("Only support 8bit and 16bit pcm");
        }
        if(src == null || dst == null) {
            throw new IllegalArgumentException("Make sure src != null && dst != null");
        }
        if(offset < 0 || offset >= src.capacity()) {
            throw new IllegalArgumentException("Make sure offset >= 0 && offset < src.capacity()");
        }
        if(size < 0 || (offset + size) > src.capacity()) {
            throw new IllegalArgumentException("Make sure size >= 0 && (offset + size) <= src.capacity()");
        }
        if(dst.capacity() < size) {
            throw new IllegalArgumentException("Make sure dst.capacity() >= size");
        }

        // Positions and limits of both buffers are reset, so the caller's own position and limit
        // are ignored and overwritten.
        dst.clear();
        src.clear();
        src.position(offset);
        src.limit(offset + size);

        if(bitDepth == 16) {
            // Setting the order also changes the byte order of the caller's buffers, not just of
            // the views.
            ShortBuffer srcShortBuffer = src.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            ShortBuffer dstShortBuffer = dst.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

            // The short view starts at offset, so get(i) reads relative to it. An odd trailing
            // byte is skipped.
            for (int i = 0; i < size / 2; i++) {
                // The product is clamped to the short range. For example, 20000 * 2.0 = 40000 is
                // written as 32767.
                int value = (int) (srcShortBuffer.get(i) * volume);
                dstShortBuffer.put((short)Math.max(Math.min(value, Short.MAX_VALUE), Short.MIN_VALUE));
            }
        }else {
            // The 8-bit sample is widened to 16 bits, scaled and clamped, then narrowed again, so
            // it cannot wrap around.
            for(int i = 0; i < size; i ++) {
                int value = (int) (pcm8ToPcm16Sample(src.get(offset + i)) * volume);
                dst.put(pcm16ToPcm8Sample((short)Math.max(Math.min(value, Short.MAX_VALUE), Short.MIN_VALUE)));
            }
        }

        // On return dst holds exactly size bytes, ready to be read.
        dst.position(0);
        dst.limit(size);
    }

    /**
     * Convert the channel of the buffer.<br>
     * @param buffer pcm data buffer.
     * @param fromChannels original channels of the buffer.
     * @param toChannels the channels you want to convert the buffer.
     * @return converted buffer.
     */
    public static ByteBuffer convertChannels(ByteBuffer buffer, int fromChannels, int toChannels) {
        if(buffer == null) {
            throw new IllegalArgumentException("Make sure buffer != null");
        }
        // The same instance is returned with its position unchanged.
        if(fromChannels == toChannels) {
            return buffer;
        }
        // Less than one frame, meaning 2 * fromChannels bytes, is consumed and replaced by one
        // silent frame in the target layout. This check runs before the channel check, so an
        // unsupported count with a short input does not throw.
        if (buffer.remaining() < 2 * fromChannels) {
            buffer.position(buffer.limit());
            return ByteBuffer.wrap(new byte[2 * toChannels]);
        }
        if(fromChannels == 1 && toChannels == 2) {
            // Each 2-byte mono sample is written twice (L0L1 becomes L0L1L0L1), so 4 input bytes
            // give 8. Reads use absolute indexes from the buffer's position.
            byte[] dst = new byte[buffer.remaining() * 2];
            for (int i = 0, j = buffer.position(); i < dst.length - 3; i += 4, j += 2) {
                dst[i] = buffer.get(j);
                dst[i + 1] = buffer.get(j + 1);
                dst[i + 2] = buffer.get(j);
                dst[i + 3] = buffer.get(j + 1);
            }
            buffer.position(buffer.limit());
            return ByteBuffer.wrap(dst);
        } else if(fromChannels == 2 && toChannels == 1) {
            byte[] dst = new byte[buffer.remaining() / 2];
            final int convCount = buffer.remaining() / 4;
            ByteBuffer to = ByteBuffer.wrap(dst);
            ShortBuffer srcShortBuffer = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            ShortBuffer dstShortBuffer = to.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            for (int i = 0; i < convCount; i++) {
                // The sum is an int, so two loud samples cannot overflow before halving: (30000 +
                // 30000) / 2 = 30000.
                dstShortBuffer.put((short)((srcShortBuffer.get() + srcShortBuffer.get()) / 2));
            }
            buffer.position(buffer.limit());
            return to;
        } else {
            throw new IllegalArgumentException("Only support mono and stereo channel");
        }
    }

    /**
     * Note:The capacity of dst must be at least 2 * size
     * @param src 8bit pcm buffer.
     * @param dst 16bit pcm buffer.
     * @param offset the offset of the src buffer
     * @param size the size of the src buffer.
     */
    public static void convert8BitToPcm16(ByteBuffer src, ByteBuffer dst, int offset, int size) {
        if(src == null || dst == null) {
            throw new IllegalArgumentException("Make sure src != null && dst != null");
        }
        if(offset < 0 || offset >= src.capacity()) {
            throw new IllegalArgumentException("Make sure offset >= 0 && offset < src.capacity() && offset < out.capacity()");
        }
        if(size < 0 || (offset + size) > src.capacity()) {
            throw new IllegalArgumentException("Make sure size >= 0 && (offset + size) <= src.capacity() && (offset + size) <= out.capacity()");
        }
        // Each 8-bit sample becomes one 2-byte sample.
        if(dst.capacity() < (size * 2)) {
            throw new IllegalArgumentException("Make sure dst.capacity() >= (size * 2)");
        }

        dst.clear();
        src.clear();
        src.position(offset);
        src.limit(offset + size);

        ShortBuffer dstShortBuffer = dst.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

        for (int i = 0; i < size; i++) {
            short value = pcm8ToPcm16Sample(src.get());
            dstShortBuffer.put(value);
        }

        dst.position(0);
        dst.limit(size * 2);
    }

    public static short pcm8ToPcm16Sample(byte sample) {
        double sin = ((sample & 0xFF) - 128) * (1.0 / 127.0);
        // The scale factor is 32767/127, and the result is rounded half away from zero.
        return (short) roundToInt(sin * Short.MAX_VALUE);
    }

    private static int roundToInt(double value) {
        return (int)(value >= 0.0?value + 0.5D:value - 0.5D);
    }

    public static byte pcm16ToPcm8Sample(short sample) {
        // Only the high byte is kept, with a 128 offset. For example, 0x1234 >> 8 = 18, and + 128
        // = 146 is stored as 0x92.
        byte ret = (byte) ((sample >> 8) + 128);
        return ret;
    }

    /**
     * Mix the multiple buffers to one buffer.<br>
     * The length of the buffer <= out.capacity().<br>
     * Note:if the length of the buffer > out.capacity(), you need to process remaining data by yourself.
     * @param mulRoadAudios the buffers from different sources.
     * @param out the buffer is mixed by input audios.
     * @return written length in the out buffer.
     */
    public static int mixBuffers(ByteBuffer[] mulRoadAudios, ByteBuffer out) {
        if(mulRoadAudios == null || mulRoadAudios.length == 0) {
            throw new IllegalArgumentException("mulRoadAudios cannot be null or length == 0");
        }
        out.clear();
        if(mulRoadAudios.length == 1) {
            int length = mulRoadAudios[0].remaining();
            // One source is copied unchanged. This advances that source, and if it does not fit,
            // out throws BufferOverflowException.
            out.put(mulRoadAudios[0]);
            out.flip();
            return length;
        }

        int length = out.capacity();
        final int maxRoad = mulRoadAudios.length;
        final ShortBuffer[] shortBuffers = new ShortBuffer[maxRoad];

        for (int i = 0; i < maxRoad; i++) {
            // Only the length every source has, capped by out, is mixed. Longer sources keep their
            // positions, because reading goes through views.
            length = Math.min(mulRoadAudios[i].remaining(), length);
            shortBuffers[i] = mulRoadAudios[i].order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        }
        int sampleCount = length / 2;
        ShortBuffer outShortBuffer = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int i = 0; i < sampleCount; i++) {
            int mix = 0;
            for (int j = 0; j < maxRoad; j++) {
                mix += shortBuffers[j].get();
            }

            // Averaging keeps the result inside the short range, so no clamping is needed. For
            // example, 9000, 3000 and 0 give 4000.
            mix /= maxRoad;
            outShortBuffer.put((short)mix);
        }

        out.clear();
        out.position(0);
        out.limit(length);
        return length;
    }

    /**
     * Transfer from the src to the dst until the dst is full.<br>
     * Note. the dst is flipped once it is full.<br>
     * You can use this sequence:<br>
     *     while(true) {<br>
     *         if(transferUntilFull(src, dst)) {<br>
     *             break;<br>
     *         }<br>
     *     }<br>
     * @param src The source buffer.
     * @param dst The destination buffer.
     * @return true only if the dst is full, else return false.
     */
    public static boolean transferUntilFull(ByteBuffer src, ByteBuffer dst) {
        if(dst == null) {
            return false;
        }
        if(dst.remaining() > 0 && src != null) {
            int srcLimit = src.limit();
            if(dst.remaining() < src.remaining()) {
                // The source is capped at dst's free space so put cannot overflow. The original
                // limit is restored afterwards.
                src.limit(src.position() + dst.remaining());
            }
            dst.put(src);
            src.limit(srcLimit);
        }
        if(dst.remaining() == 0) {
            // A full dst is flipped so it is ready to read.
            dst.flip();
            return true;
        }
        return false;
    }
}
