/*
 * Start and end callbacks for a drag. MediaViewHolder shows its drag background between the two
 * calls.
 */
package com.briroro.recorder;

public interface DragStateListener {
    void onDragStarted();

    void onDragEnded();
}
