/*
 * Groups checked exception types for media work as static nested classes, each able to hold a
 * message and, if given, a cause. All of them extend Exception directly, so the only way to tell
 * them apart is by type. @Keep on each one stops code shrinking from removing or renaming them.
 * AudioRecordTask extends PTSNegativeException for its negative start timestamp report.
 */
package com.briroro.recorder.module.media.util;

import android.support.annotation.Keep;

public class ExceptionUtil {

    @Keep
    public static class UnsupportedFileException extends Exception {
        public UnsupportedFileException(String msg) {
            super(msg);
        }

        public UnsupportedFileException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    @Keep
    public static class OutOfSpaceException extends Exception {
        public OutOfSpaceException(String msg) {
            super(msg);
        }

        public OutOfSpaceException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * A checked Exception that only shares the name of java.lang.InterruptedException. Code that
     * imports this nested type, and code inside this class, gets this type instead, so a catch for
     * it does not catch thread interrupts.
     */
    @Keep
    public static class InterruptedException extends Exception {
        public InterruptedException(String msg) {
            super(msg);
        }

        public InterruptedException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    @Keep
    public static class AVSyncException extends Exception {
        public AVSyncException(String msg) {
            super(msg);
        }

        public AVSyncException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    @Keep
    public static class PTSErrorException extends Exception {
        public PTSErrorException(String msg) {
            super(msg);
        }

        public PTSErrorException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Not final, and subclassed by AudioRecordTask.AudioPTSNegativeException, so handlers for this
     * type also catch the audio case.
     */
    @Keep
    public static class PTSNegativeException extends Exception {
        public PTSNegativeException(String msg) {
            super(msg);
        }

        public PTSNegativeException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    @Keep
    public static class FileTooLargeException extends Exception {
        public FileTooLargeException(String msg) {
            super(msg);
        }

        public FileTooLargeException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    @Keep
    public static class LargePTSIntervalException extends Exception {
        public LargePTSIntervalException(String msg) {
            super(msg);
        }

        public LargePTSIntervalException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
