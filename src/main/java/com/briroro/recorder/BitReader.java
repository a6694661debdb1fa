package com.briroro.recorder;

/**
 * Reads an AAC bitstream most significant bit first. Reading past the end throws.
 */
public class BitReader {

    private final byte[] data;
    private int bitPosition;

    public BitReader(byte[] data) {
        this.data = data;
    }

    /** Reads up to 32 bits as an unsigned value. */
    public int readBits(int count) throws FlaggedIoException {
        if (count < 0 || count > 32 || bitPosition + count > data.length * 8) {
            throw new FlaggedIoException("Cannot read " + count + " bits at " + bitPosition);
        }
        int value = 0;
        for (int i = 0; i < count; i++) {
            int bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
            value = (value << 1) | bit;
            bitPosition++;
        }
        return value;
    }

    public int readBit() throws FlaggedIoException {
        return readBits(1);
    }

    public boolean readBool() throws FlaggedIoException {
        return readBits(1) == 1;
    }

    public int peekBits(int count) throws FlaggedIoException {
        int position = bitPosition;
        int value = readBits(count);
        bitPosition = position;
        return value;
    }

    public void skipBits(int count) throws FlaggedIoException {
        if (count < 0 || bitPosition + count > data.length * 8) {
            throw new FlaggedIoException("Cannot skip " + count + " bits at " + bitPosition);
        }
        bitPosition += count;
    }

    /** Moves to the next byte boundary. */
    public void byteAlign() {
        bitPosition = (bitPosition + 7) & ~7;
    }
}
