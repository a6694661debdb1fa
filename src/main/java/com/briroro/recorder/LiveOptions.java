/*
 * Mutable flags and a title for a live session, with no behaviour.
 */
package com.briroro.recorder;

public class LiveOptions {
    public boolean fullScreen;
    public boolean audioOnly;
    public String streamTitle;
}
