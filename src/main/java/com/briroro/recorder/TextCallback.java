/*
 * Callback that receives text strings, set on a TextSource.
 */
package com.briroro.recorder;

public interface TextCallback {
    void onTextReceived(String text);
}
