/*
 * A mutable holder for start, end and an index that begins at zero.
 */
package com.briroro.recorder;

public class PageState {
    public int start;
    public int end;
    public int index = 0;
}
