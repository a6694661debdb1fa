/*
 * Contract for a player controller: it receives the MergeRender item to control and an int
 * position.
 */
package com.briroro.recorder;

public interface VideoControlListener {
    void setMediaItem(MergeRender item);

    void setPosition(int position);
}
