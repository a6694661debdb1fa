/*
 * An IOException that carries a fatal flag, set only by the two-argument constructor; the
 * message-only and cause constructors leave it false.
 */
package com.briroro.recorder;

import java.io.IOException;

/**
 * IOException with a fatal flag.
 */
public class FlaggedIoException extends IOException {
    private final boolean fatal;

    public FlaggedIoException(String message) {
        this(message, false);
    }

    public FlaggedIoException(String message, boolean fatal) {
        super(message);
        this.fatal = fatal;
    }

    public FlaggedIoException(Throwable throwable) {
        super(throwable);
        this.fatal = false;
    }

    boolean getFatal() {
        return this.fatal;
    }
}
