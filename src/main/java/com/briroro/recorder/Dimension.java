/*
 * Holds a width and a height as ints. The setters change them in place, and toString prints them
 * as <WxH>.
 */
package com.briroro.recorder;

public class Dimension {
    private int width;
    private int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A 1280 by 720 instance prints as <1280x720>.
        sb.append("<").append(width).append("x").append(height).append(">");

        return sb.toString();
    }
}
