package com.briroro.recorder;

import net.sourceforge.jaad.aac.AACDecoderConfig;
import net.sourceforge.jaad.aac.AACException;
import net.sourceforge.jaad.aac.syntax.BitStream;
import net.sourceforge.jaad.aac.syntax.SyntacticElements;

import java.util.Arrays;

/**
 * Finds where a raw AAC frame (as stored in an MP4's mdat, without ADTS headers) ends, by reading
 * its syntax elements with JAAD's parser for the stream's AudioSpecificConfig.
 */
public class AacDecoder {

    /** 6144 bits a channel for at most 8 channels: no raw frame is longer. */
    private static final int MAX_FRAME_BYTES = 6144;

    private final SyntacticElements elements;
    private final BitStream in = new BitStream();

    public AacDecoder(byte[] decoderSpecificInfo) throws FlaggedIoException {
        try {
            elements = new SyntacticElements(AACDecoderConfig.parseMP4DecoderSpecificInfo(decoderSpecificInfo));
        } catch (AACException e) {
            throw new FlaggedIoException(e);
        }
    }

    /**
     * Reads the frame at the start of the data and returns its length in bytes.
     */
    public int decodeFrame(byte[] data) throws FlaggedIoException {
        try {
            in.setData(Arrays.copyOf(data, Math.min(data.length, MAX_FRAME_BYTES)));
            elements.startNewFrame();
            elements.decode(in);
            in.byteAlign();
            return in.getPosition() / 8;
        } catch (AACException | RuntimeException e) {
            throw new FlaggedIoException(e);
        }
    }
}
