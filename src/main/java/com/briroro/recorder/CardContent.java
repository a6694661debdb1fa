/*
 * Contract for card payloads: a ParamBinder can be set on them and they return their text.
 */
package com.briroro.recorder;

public interface CardContent {
    void setBinder(ParamBinder binder);

    String getText();

}
