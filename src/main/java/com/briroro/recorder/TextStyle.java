package com.briroro.recorder;

/**
 * How a caption is drawn on the saved video: its text, colour, size and font file.
 */
public class TextStyle {
    public boolean enabled;
    public String text;
    public int textColor;
    public float textSize;
    public String typeface;
}
