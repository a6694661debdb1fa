package com.briroro.recorder;

/**
 * Decodes the audio track of a file, between a start and an end time, to PCM on its own thread.
 * Each output buffer goes to the listener as a FrameBuffer; releasing it returns it to the codec.
 */
public class FileAudioDecoder extends AudioDecoder {

    public FileAudioDecoder() {
        super(false);
    }
}
