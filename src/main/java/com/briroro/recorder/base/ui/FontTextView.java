/*
 * AppCompatTextView that picks its typeface from an optional layout attribute: index 0 of its
 * styleable gives a typeface number for TypefaceLoader, which defaults to 2 when the attribute is
 * absent.
 */
package com.briroro.recorder.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.briroro.recorder.AppResources;
import android.support.v7.widget.AppCompatTextView;
import com.briroro.recorder.TypefaceLoader;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontAttributes(context, attrs);
    }

    private void applyFontAttributes(Context context, AttributeSet attrs) {
        // With no attributes, as when built in code, no typeface is set at all, so the default of
        // 2 applies only to views inflated from XML.
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.CanvasRatioStyleable.FontTextView);
        int count = a.getIndexCount();
        int typefaceIndex = 2;
        // Iterates only the attributes present in the XML; typefaceIndex stays 2 when attribute 0
        // is not among them.
        for (int i = 0; i < count; ++i) {
            int attributeIndex = a.getIndex(i);
            switch (attributeIndex) {
                case 0:
                    typefaceIndex = a.getInteger(attributeIndex, 2);
                    break;
            }
        }
        // Recycled before the typeface is loaded; the TypedArray must not be used after this.
        a.recycle();

        Typeface typeface = TypefaceLoader.getTypeface(context, typefaceIndex);
        setTypeface(typeface);
    }
}
