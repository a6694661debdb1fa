/*
 * Holds one camera frame choice: the image source chosen by frameType, list-state flags, the
 * shape, color and padding that CameraFrameConfig persists, and an optional click callback.
 */
package com.briroro.recorder;

public class CameraFrame {
    public String id;
    public String url = "";
    public int imageResId;
    public String imagePath = "";
    public int frameType;
    public boolean loading;
    public boolean selected;
    public boolean premium;
    public int shape = 1;
    public int color = -1;
    public float paddingTop;
    public float paddingStart;
    public float paddingEnd;
    public float paddingBottom;

    public OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(CameraFrame item, int position);
    }
}
