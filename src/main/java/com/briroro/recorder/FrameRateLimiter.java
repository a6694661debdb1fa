/*
 * Counts frames since the first recorded timestamp and tells whether accepting one more would
 * exceed maxRate frames per second.
 */
package com.briroro.recorder;

public class FrameRateLimiter {

    private long frameCount = 0;
    private long startTimeUs = -1;
    private int maxRate;

    public FrameRateLimiter(int maxRate) {
        this.maxRate = maxRate;
    }

    /**
     * Example: 29 frames recorded since 0 us, with the next frame at 1,000,000 us, give 30 fps,
     * which is not over a limit of 30.
     */
    public boolean isOverLimit(long preBufferTimeUs) {
        // 加1表示计入当前帧之后的帧率
        return calcRate(frameCount + 1, preBufferTimeUs) > maxRate;
    }

    public void recordFrame(long bufferTimeUs) {
        if (startTimeUs == -1) {
            startTimeUs = bufferTimeUs;
        }
        ++frameCount;
    }

    private int calcRate(long frameCount, long preBufferTimeUs) {
        if (startTimeUs == -1 || preBufferTimeUs <= startTimeUs) {
            return 0;
        }
        return (int) (frameCount * 1_000_000 / (preBufferTimeUs - startTimeUs));
    }
}
