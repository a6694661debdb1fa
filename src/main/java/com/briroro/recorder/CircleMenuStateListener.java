package com.briroro.recorder;

/** Told when the live floating menu starts and ends opening or closing. */
public interface CircleMenuStateListener {
    void onOpenStart();

    void onOpenEnd();

    void onCloseStart();

    void onCloseEnd();
}
