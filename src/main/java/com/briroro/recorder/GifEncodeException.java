package com.briroro.recorder;

/**
 * A GIF frame that could not be written.
 */
public class GifEncodeException extends Exception {
    public GifEncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
