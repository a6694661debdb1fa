/*
 * Resamples interleaved 16-bit PCM between two rates by linear interpolation. State is kept per
 * channel across calls, so audio can be fed in chunks. processBytes unpacks a little-endian
 * ByteBuffer into reusable short arrays and calls processShorts. For each channel, processShorts
 * copies input into a sliding window and interpolates with a 15-bit fixed-point position. It
 * drains results into the interleaved output and keeps any surplus in that channel's outputWindow
 * for the next call. A final call with flush set pads the tail with zeros so the last samples are
 * converted.
 */
package com.briroro.recorder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * 音频采样率转换器
 */
public class SampleRateConverter {
    /**
     * There is one state per channel, so channels are resampled independently and are interleaved
     * only on output.
     */
    class ChannelState {
        int blockSize, kernelLen, // 处理块大小, 输出buf大小
            consumed, // 已经处理了的样本数
            pendingCount, // 等待输出到buffer的样本数
            writePos, // 输入buffer写入位置
            halfTaps, // 输入buf中为插值保留的样本数
            readPos; // 输入buffer读取位置
        int[] phase = new int[1]; // 定点数表示的采样位置, 用数组实现引用传递
        short[] inputWindow, outputWindow; // 输入buf和输出buf
        double rateRatio; // 采样率比例, 输出采样率/输入采样率
    }

    private int channels; // 音频通道数
    /**
     * processBytes reuses these scratch arrays and reallocates them only for a larger input or a
     * different output capacity.
     */
    private short[] inBuf = null, // 转换缓冲区
                    outBuf = null; // 转换缓冲区
    private ChannelState[] channelStates; // 各通道状态

    /**
     * 构造音频采样率转化器
     * @param inSampleRate 输入音频采样率
     * @param outSampleRate 输出音频采样率
     * @param inChannels 输入音频通道数
     * @param maxByteBufferSize 预期最大的processBytes的输入buf size, 主要用于内存优化
     */
    public SampleRateConverter(int inSampleRate, int outSampleRate, int inChannels, int maxByteBufferSize) {
        if (inSampleRate <= 0 || outSampleRate <= 0 || inChannels <= 0) {
            throw new IllegalArgumentException("inSampleRate <= 0 || outSampleRate <= 0 || inChannels <= 0");
        }
        initialize(inSampleRate, outSampleRate, inChannels, maxByteBufferSize);
    }

    /**
     * 初始化转换器参数
     * @param inSampleRate 输入音频采样率
     * @param outSampleRate 输出音频采样率
     * @param inChannels 输入音频通道数
     * @param maxByteBufferSize 预期最大的processBytes的输入buf size, 主要用于内存优化
     */
    private void initialize(int inSampleRate, int outSampleRate, int inChannels, int maxByteBufferSize) {
        channels = inChannels;
        channelStates = new ChannelState[channels];
        for (int i = 0; i < channels; i++) {
            ChannelState state = new ChannelState();
            state.rateRatio = ((double) outSampleRate) / inSampleRate;
            // The window starts with halfTaps = 10 zero samples of history. Both pointers and the
            // phase (10 << 15 = 327680) start at index 10, so the first output is taken at the
            // first real input sample.
            state.halfTaps = 10;
            state.readPos = state.halfTaps;
            state.writePos = state.halfTaps;
            state.phase[0] = state.halfTaps << 15;
            if (maxByteBufferSize > 0) {
                // blockSize counts samples per channel: 8192 bytes of stereo 16-bit audio give
                // 8192/2/2 = 2048.
                state.blockSize = maxByteBufferSize / 2 / inChannels;
            } else {
                state.blockSize = 4096;
            }
            // This is output room for one full block plus 2 spare. For example, 44100 to 48000 Hz
            // with blockSize 2048 gives 2048*1.0884+2, truncated to 2231.
            state.kernelLen = (int) (state.blockSize * state.rateRatio + 2);
            // The halfTaps extra slots past blockSize let a flush append halfTaps zeros after a
            // completely filled block.
            state.inputWindow = new short[state.blockSize + state.halfTaps];
            state.outputWindow = new short[state.kernelLen];
            // 输入buf清零
            Arrays.fill(state.inputWindow, (short)0);
            channelStates[i] = state;
        }
    }

    /**
     * 预估转换后的ShortBuffer所需大小
     * @param maxInBufSize 输入的ShortBuffer的最大大小
     * @return 估算的输出ShortBuffer的最小大小
     */
    public int estimateOutputSize(int maxInBufSize) {
        if (channelStates == null) {
            return -1;
        }
        double rateRatio = channelStates[0].rateRatio;
        // The estimate is rounded up to a multiple of channels*2, then channels*8 samples are
        // added as margin. Stereo with ratio 2 and 1001 inputs gives (2002+3)&~3 = 2004, plus 16 =
        // 2020.
        int alignmentMask = channels * 2 - 1;
        return ((int)(rateRatio * maxInBufSize) + alignmentMask & ~alignmentMask) + channels * 2 * 4;
    }

    /**
     * 由短整型音频采样组成的输入输出buf做采样率转换
     * @param in 输入音频数据buf
     * @param out 输出音频数据buf
     * @param read 当前输入buf中的样本数
     * @param flush true: 刷新缓冲区, 输入buf做清零并做处理
     * @return 转换并写入out的样本总数
     */
    public int processShorts(short[] in, short[] out, int read, boolean flush) {
        if (channelStates == null) {
            return -1;
        }
        // 计算各通道样本数
        int inputSize = read / channels;
        int outputSize = out.length / channels;
        int outBufSize = 0;
        // 遍历通道
        for (int i = 0; i < channels; i++) {
            ChannelState channelState = channelStates[i];
            // 记录已经处理了的样本数
            channelState.consumed = 0;
            int outLen = 0;
            do {
                // Output left pending from a previous call or iteration goes out first, which
                // keeps samples in order.
                if (channelState.pendingCount > 0 && outLen < outputSize) {
                    // 需要复制的数量
                    int copyCount = Math.min(outputSize - outLen, channelState.pendingCount);
                    // 复制到输出buf
                    for (int j = 0; j < copyCount; j++) {
                        // Channel i fills every channels-th slot starting at i; stereo channel 1
                        // writes slots 1, 3, 5 and so on.
                        out[i + (outLen + j) * channels] = channelState.outputWindow[j];
                    }
                    outLen += copyCount;
                    // 已经复制了的数据不再需要了, 将后续pendingCount - copyCount个数据向头复制
                    System.arraycopy(channelState.outputWindow, copyCount, channelState.outputWindow, 0, channelState.pendingCount - copyCount);
                    channelState.pendingCount -= copyCount;
                } else {
                    // 可以从输入buf复制的样本数
                    int copyCount = channelState.blockSize - channelState.writePos;
                    // 输入buf剩余样本数
                    int remaining = (inputSize - channelState.consumed);
                    // Input is taken only up to blockSize in the window, and only as far as this
                    // call's input reaches.
                    if (copyCount >= remaining) {
                        // 复制计数要小于剩余样本数
                        copyCount = remaining;
                    }
                    // 从输入写入到输入buf
                    for (int j = 0; j < copyCount; j++) {
                        channelState.inputWindow[channelState.writePos + j] = in[i + (channelState.consumed + j) * channels];
                    }
                    channelState.consumed += copyCount;
                    channelState.writePos += copyCount;
                    int samplesToConvert;
                    // On flush the last real sample must still be converted, so only halfTaps
                    // zeros of look-ahead are appended and writePos - halfTaps samples are
                    // converted.
                    if (flush && channelState.consumed == inputSize) {
                        // 指定了刷新缓冲区并且该通道已经处理完成
                        // 要处理的样本数
                        samplesToConvert = channelState.writePos - channelState.halfTaps;
                        // 在输入buf末尾补halfTaps个零样本
                        for (int j = 0; j < channelState.halfTaps; j++) {
                            channelState.inputWindow[channelState.writePos + j] = 0;
                        }
                    } else {
                        // 不刷新时保留halfTaps * 2个样本等待后续输入
                        samplesToConvert = channelState.writePos - channelState.halfTaps * 2;
                    }
                    // Zero or less means this channel's input for the call is used up, so the loop
                    // ends with any surplus left pending.
                    if (samplesToConvert <= 0) {
                        // 样本不足则等待输入
                        break;
                    }
                    // 插值转换样本率
                    short[] target = channelState.pendingCount > 0 ? new short[channelState.kernelLen] : channelState.outputWindow;
                    int generationCount = interpolate(channelState.inputWindow, target,
                            channelState.rateRatio, channelState.phase, samplesToConvert);
                    if (target != channelState.outputWindow) {
                        if (channelState.pendingCount + generationCount > channelState.outputWindow.length) {
                            channelState.outputWindow = Arrays.copyOf(channelState.outputWindow, channelState.pendingCount + generationCount);
                        }
                        System.arraycopy(target, 0, channelState.outputWindow, channelState.pendingCount, generationCount);
                    }
                    // 采样位置减去已转换的样本
                    channelState.phase[0] -= samplesToConvert << 15;
                    // 读指针移动samplesToConvert位置
                    channelState.readPos += samplesToConvert;
                    /*
                     * 采样位置超出halfTaps的整数部分同样跳过
                     */
                    int samplesToDrop = (channelState.phase[0] >> 15) - channelState.halfTaps;
                    if (samplesToDrop > 0) {
                        channelState.phase[0] -= samplesToDrop << 15;
                        channelState.readPos += samplesToDrop;
                    }
                    // 将不处理的样本向头复制
                    int remainingAfterConvert = channelState.writePos - (channelState.readPos - channelState.halfTaps);
                    System.arraycopy(channelState.inputWindow, channelState.readPos - channelState.halfTaps, channelState.inputWindow, 0, remainingAfterConvert);
                    channelState.writePos = remainingAfterConvert;
                    channelState.readPos = channelState.halfTaps;
                    // New output follows any samples still pending in outputWindow.
                    channelState.pendingCount += generationCount;
                    // Fresh output is copied out at once as far as room allows; the rest stays
                    // pending for the next iteration or call.
                    if (channelState.pendingCount > 0) {
                        int maxNewSamples = outputSize - outLen;
                        if (maxNewSamples > 0) {
                            // 需要复制的数量
                            copyCount = Math.min(maxNewSamples, channelState.pendingCount);
                            // 复制到输出buf
                            for (int j = 0; j < copyCount; j++) {
                                out[i + (outLen + j) * channels] = channelState.outputWindow[j];
                            }
                            outLen += copyCount;
                            // 已经复制了的数据不再需要了, 将后续pendingCount - copyCount个数据向头复制
                            System.arraycopy(channelState.outputWindow, copyCount, channelState.outputWindow, 0, channelState.pendingCount - copyCount);
                            channelState.pendingCount -= copyCount;
                        }
                    }
                }
            } while (true);
            // outBufSize sums all channels' counts, so like read it is an interleaved total.
            outBufSize += outLen;
        }
        return outBufSize;
    }

    /**
     * 插值
     * @param inBuf 输入buf
     * @param outBuf 输出buf
     * @param rateRatio 采样率比例
     * @param ph 采样点
     * @param inCount 转换样本数
     * @return 输出buf样本数量
     */
    private static int interpolate(short[] inBuf, short[] outBuf,
                                   double rateRatio, int[] ph, int inCount) {
        // 采样位置步长: 输入采样率/输出采样率, 以15位小数的定点数表示
        int reciprocal = (int)((1 / rateRatio) * (1 << 15) + 0.5);
        // in结束位置
        int endPoint = ph[0] + (inCount << 15);
        // 当前采样位置
        int phase = ph[0];
        // The step is 1/rateRatio with 15 fraction bits. 44100 to 48000 Hz gives
        // 0.91875*32768+0.5, truncated to 30106. 48000 to 24000 gives 65536, exactly two input
        // samples per output.
        int outLen = 0;
        int output;
        // Outputs are produced while the phase is before endPoint, so about inCount*rateRatio come
        // out per call. The leftover fraction carries into the next call through ph.
        while (phase < endPoint) {
            // 整数部分, 即输入样本下标
            int ip = phase >> 15;
            // 小数部分作为插值系数
            short coefficient = (short)(phase & 0x7FFF); // 0 .. 0x7FFF (32767)
            // 输出样点 = ip 与 ip + 1 的线性插值
            output = inBuf[ip] * ((1 << 15) - coefficient) + inBuf[ip + 1] * coefficient;
            // int 四舍五入到short
            outBuf[outLen++] = roundToShort(output, 15);
            // Example: neighbours 100 and 200 with a half fraction (16384) give 100*16384 +
            // 200*16384 = 4915200, which rounds to 150.
            phase += reciprocal;
        }
        ph[0] = phase;
        return outLen;
    }

    /**
     * int 四舍五入到short
     * @param x input value
     * @param bits number of bits
     * @return output value
     */
    private static short roundToShort(int x, int bits) {
        // Adding 1<<(bits-1) before the arithmetic shift rounds to nearest instead of toward
        // negative infinity.
        int t = (x + (1 << (bits - 1))) >> bits;
        if (t > Short.MAX_VALUE) {
            t = Short.MIN_VALUE;
        }
        return (short)t;
    }

    /**
     * 由ByteBuffer音频采样组成的输入输出buf做采样率转换
     * inBuf和outBuf中的字节数据必须按照小端序(LITTLE_ENDIAN)排列
     * 如果inBuf剩余数据小于inBufSize, 会抛出IllegalArgumentException
     * @param inBuf 输入音频数据buf
     * @param outBuf 输出音频数据buf(不能为只读)
     * @param inBufSize 输入buf中的字节数
     * @param flush true: 刷新缓冲区, 输入buf做清零并做处理
     * @return 输出buf中的字节数
     */
    public int processBytes(ByteBuffer inBuf, ByteBuffer outBuf, int inBufSize, boolean flush) {
        if (inBuf == null || outBuf == null) {
            throw new IllegalArgumentException("inBuf == null || outBuf == null");
        } else if (inBuf.remaining() < inBufSize) {
            throw new IllegalArgumentException("inBuf.remaining() < inBufSize");
        }

        if (outBuf.isReadOnly()) {
            throw new IllegalArgumentException("outBuf is read only");
        }
        ((Buffer) inBuf).limit(inBuf.position() + inBufSize);
        // The limit confines the short view to inBufSize bytes. The view has its own position, so
        // inBuf's position is not advanced, though its byte order is set to little endian.
        ShortBuffer in = inBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        if (this.inBuf == null || this.inBuf.length < inBufSize / 2) {
            this.inBuf = new short[inBufSize / 2];
        }
        in.get(this.inBuf, 0, inBufSize / 2);
        // The output scratch array matches outBuf's capacity, so processShorts can never produce
        // more shorts than outBuf holds.
        if (this.outBuf == null || this.outBuf.length != outBuf.capacity() / 2) {
            this.outBuf = new short[outBuf.capacity() / 2];
        }

        // inBufSize/2 is the interleaved short count, so an odd trailing byte is ignored.
        int outBufSize = processShorts(this.inBuf, this.outBuf, inBufSize / 2, flush);
        ((Buffer) outBuf).clear();
        // After clear, the short view writes from byte 0. outBuf is left at position 0 with its
        // limit at the bytes written, ready to be read.
        outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(this.outBuf, 0, outBufSize);
        ((Buffer) outBuf).limit(outBufSize * 2);
        return outBufSize * 2;
    }
}
