/*
 * Pairs a display name with a Typeface. Equality between two FontItems compares only their
 * typefaces, treats two null typefaces as equal and ignores the name.
 */
package com.briroro.recorder;

import android.graphics.Typeface;

public class FontItem {

    public String name;
    public Typeface typeface;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FontItem) {
            FontItem other = (FontItem) obj;
            if (other == null) {
                return false;
            }
            if (typeface != null) {
                return typeface.equals(other.typeface);
            } else {
                return other.typeface == null;
            }
        }
        return super.equals(obj);
    }
}
