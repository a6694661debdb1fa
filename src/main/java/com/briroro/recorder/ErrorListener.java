/*
 * Receives the label-and-exception text that GroupFilter and MergeGroupFilter report.
 */
package com.briroro.recorder;

public interface ErrorListener {
    void onError(String message);
}
