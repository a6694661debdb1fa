/*
 * IOException subclass for failures while repairing MP4 files, so plain IOException handlers also
 * catch it. Its four constructors match those of IOException.
 */
package com.briroro.recorder.module.media.mp4repair.util;

import android.support.annotation.Keep;

import java.io.IOException;

@Keep
public class RepairException extends IOException {

    public RepairException() {
        super();
    }

    public RepairException(String msg) {
        super(msg);
    }

    public RepairException(Throwable cause) {
        super(cause);
    }

    public RepairException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
