package com.briroro.recorder;

/**
 * The preview's name for an ErrorListener that its GL layers report to.
 */
public interface FilterErrorListener extends ErrorListener {
}
