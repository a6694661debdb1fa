package com.briroro.recorder;

/**
 * A program config element (ISO/IEC 14496-3, 4.4.1.1): the channel elements of one program.
 */
public class ProgramConfig {

    private int objectType;
    private int sampleRateIndex;
    private int channelCount;
    private String comment = "";

    public void decode(BitReader reader) throws FlaggedIoException {
        // element_instance_tag
        reader.readBits(4);
        objectType = reader.readBits(2);
        sampleRateIndex = reader.readBits(4);
        int front = reader.readBits(4);
        int side = reader.readBits(4);
        int back = reader.readBits(4);
        int lfe = reader.readBits(2);
        int assocData = reader.readBits(3);
        int validCc = reader.readBits(4);
        // mono and stereo mixdown, each with a 4-bit element number when present
        if (reader.readBool()) {
            reader.readBits(4);
        }
        if (reader.readBool()) {
            reader.readBits(4);
        }
        // matrix mixdown index and pseudo-surround flag
        if (reader.readBool()) {
            reader.readBits(3);
        }
        channelCount = readElements(reader, front) + readElements(reader, side) + readElements(reader, back) + lfe;
        reader.skipBits(lfe * 4 + assocData * 4 + validCc * 5);
        reader.byteAlign();
        int commentBytes = reader.readBits(8);
        byte[] text = new byte[commentBytes];
        for (int i = 0; i < commentBytes; i++) {
            text[i] = (byte) reader.readBits(8);
        }
        comment = new String(text);
    }

    /** Each element is a pair (2 channels) or a single channel, with its tag. */
    private static int readElements(BitReader reader, int count) throws FlaggedIoException {
        int channels = 0;
        for (int i = 0; i < count; i++) {
            channels += reader.readBool() ? 2 : 1;
            reader.readBits(4);
        }
        return channels;
    }
}
