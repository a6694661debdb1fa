package com.briroro.recorder;

/**
 * A text field of an intro/outro template: where it sits (fractions of the frame), its style and
 * the text the user typed. closed hides it.
 */
public class IntroOutroElement {
    public String key;
    public String text;
    public int index;
    public boolean closed;
    public String fontPath;
    public Style style = new Style();
    public Bounds bounds = new Bounds();

    public static class Style {
        public float textSize;
        public String textColor = "#FFFFFF";
        public int gravity = 1;
        public float lineSpacing = 1f;
    }

    public static class Bounds {
        public float leftRatio;
        public float topRatio;
        public float widthRatio = 1f;
        public float heightRatio;
    }

    public IntroOutroElement() {
    }

    public IntroOutroElement(IntroOutroElement other) {
        key = other.key;
        text = other.text;
        index = other.index;
        closed = other.closed;
        fontPath = other.fontPath;
        style = new Style();
        style.textSize = other.style.textSize;
        style.textColor = other.style.textColor;
        style.gravity = other.style.gravity;
        style.lineSpacing = other.style.lineSpacing;
        bounds = new Bounds();
        bounds.leftRatio = other.bounds.leftRatio;
        bounds.topRatio = other.bounds.topRatio;
        bounds.widthRatio = other.bounds.widthRatio;
        bounds.heightRatio = other.bounds.heightRatio;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IntroOutroElement)) {
            return false;
        }
        IntroOutroElement e = (IntroOutroElement) o;
        return closed == e.closed && index == e.index && java.util.Objects.equals(key, e.key)
                && java.util.Objects.equals(text, e.text) && java.util.Objects.equals(fontPath, e.fontPath);
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }
}
