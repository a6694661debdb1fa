/*
 * Passed to each filter as its runner; GroupFilter calls onChanged whenever its filter list
 * changes.
 */
package com.briroro.recorder;

public interface ChangeCallback {
    void onChanged();
    void post(Runnable task);
}
