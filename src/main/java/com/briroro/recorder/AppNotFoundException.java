package com.briroro.recorder;

/** No installed app can open what was asked for (a store page, a link). */
public class AppNotFoundException extends Exception {
    public AppNotFoundException(String message) {
        super(message);
    }
}
