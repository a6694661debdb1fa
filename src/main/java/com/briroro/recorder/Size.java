/*
 * A mutable width and height pair, both 0 by default and both changeable after construction
 * through the setters.
 */
package com.briroro.recorder;

public class Size {
    private int width = 0;
    private int height = 0;

    public Size(int width, int height) {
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
        // Formats as angle brackets around width x height, for example <1280x720>.
        return "<" + width + "x" + height + ">";
    }
}
