/*
 * A lazily created singleton TextSource whose setCallback ignores the callback it is given, so a
 * caller that registers through it never receives any text.
 */
package com.briroro.recorder;

public class EmptyProfileFetcher extends TextSource {
    private static volatile EmptyProfileFetcher instance;

    private EmptyProfileFetcher() {
    }

    public static EmptyProfileFetcher getInstance() {
        if (instance == null) {
            synchronized (EmptyProfileFetcher.class) {
                if (instance == null) {
                    instance = new EmptyProfileFetcher();
                }
            }
        }
        return instance;
    }

    @Override
    public void setCallback(final TextCallback callback) {
        // do nothing.
    }
}
