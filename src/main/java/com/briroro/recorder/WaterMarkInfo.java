/*
 * Holds whether the user closed the watermark; copyFrom, equals and toString all use that one
 * flag.
 */
package com.briroro.recorder;

public class WaterMarkInfo {
    public boolean userClose;

    public void copyFrom(WaterMarkInfo waterMarkInfo) {
        this.userClose = waterMarkInfo.userClose;
    }

    @Override
    public String toString() {
        return ">>WaterMarkInfo \n" + "userClose:" + this.userClose + "\n";
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof WaterMarkInfo)) {
            return false;
        }
        WaterMarkInfo waterMarkInfo = (WaterMarkInfo)object;
        return this.userClose == waterMarkInfo.userClose;
    }
}
