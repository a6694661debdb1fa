/*
 * Abstract text producer that takes a callback; onMessage does nothing by default.
 */
package com.briroro.recorder;

public abstract class TextSource {
    public abstract void setCallback(TextCallback callback);

    public void onMessage(String text) {
    }
}
