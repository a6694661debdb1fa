/*
 * A mutable holder pairing a type constant with an untyped payload. The type is also the
 * RecyclerView view type and tells readers which class to cast getData() to.
 */
package com.briroro.recorder;

public class ListItem {
    public static final int TYPE_BANNER = 0;
    public static final int TYPE_LOCAL_VIDEO = 1;
    private int type;
    public static final int TYPE_CLOUD_IMAGE = 2;
    public static final int TYPE_CLOUD_VIDEO = 3;
    public static final int TYPE_REPAIR_VIDEO = 4;

    private Object data;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
