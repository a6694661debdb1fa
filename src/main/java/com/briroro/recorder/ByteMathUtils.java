/*
 * Packs and unpacks big-endian integers in byte arrays and computes greatest common divisors and
 * least common multiples. The byte helpers put the most significant byte at the lowest index, and
 * the three number helpers build on each other: lcmOf folds lcm over an array, and lcm divides by
 * gcd.
 */
package com.briroro.recorder;

public class ByteMathUtils {
    public static int readInt(byte[] array)
    {
        // Only the first four bytes are read, so longer arrays are accepted and the rest is
        // ignored.
        if (array.length < 4)
            throw new IllegalArgumentException("data.length < 4");

        // Masking each byte with 0xFF stops sign extension; for example {0x00, 0x00, 0x01, 0x02}
        // gives 258.
        int value = (array[0] & 0xFF) << 24 | ((array[1] & 0xFF) << 16) | ((array[2] & 0xFF) << 8) | ((array[3] & 0xFF) << 0);

        return value;
    }

    public static void writeInt(int value, byte[] buffer, int offset) {
        // The check counts space from offset to the end of the buffer, so exactly four free bytes
        // is enough.
        if (buffer.length - offset < 4)
            throw new IllegalArgumentException("data.length < 4");

        buffer[offset] = (byte) ((value >>> 24) & 0xFF);
        buffer[offset + 1] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset + 2] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset + 3] = (byte) ((value >>> 0) & 0xFF);
    }

    public static void writeLong(long value, byte[] buffer, int offset) {
        if (buffer.length - offset < 8)
            throw new IllegalArgumentException("data.length < 8");

        buffer[offset] = (byte) ((value >>> 56) & 0xFF);
        buffer[offset + 1] = (byte) ((value >>> 48) & 0xFF);
        buffer[offset + 2] = (byte) ((value >>> 40) & 0xFF);
        buffer[offset + 3] = (byte) ((value >>> 32) & 0xFF);
        buffer[offset + 4] = (byte) ((value >>> 24) & 0xFF);
        buffer[offset + 5] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset + 6] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset + 7] = (byte) ((value >>> 0) & 0xFF);
    }

    /**
     * Euclid's algorithm by recursion: gcd(12, 18) becomes gcd(18, 12), then gcd(12, 6), then
     * gcd(6, 0), which returns 6.
     */
    public static int gcd(int a, int b) {
        if (b == 0)
            return a;
        else
            return gcd(b, a % b);
    }

    public static int lcm(int a, int b) {
        // For example lcm(4, 6) is 24 / 2 = 12.
        return a * b / gcd(a, b);
    }

    public static int lcmOf(Integer[] nums) {
        // Expects at least one element; {4, 6, 10} gives 12 first and then lcm(12, 10) = 60.
        int multiple = nums[0];
        for (int i = 1; i < nums.length; i++) {
            multiple = ByteMathUtils.lcm(multiple, nums[i]);
        }

        return multiple;
    }
}
