package com.briroro.recorder;

/** ThreadUtils under the name part of the code gives it. */
public class ThreadHelper extends ThreadUtils {
}
