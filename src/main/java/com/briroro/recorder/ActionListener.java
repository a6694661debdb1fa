/*
 * Single-method callback that receives a value of type T when an action fires.
 */
package com.briroro.recorder;

public interface ActionListener<T> {
    void onAction(T data);
}
