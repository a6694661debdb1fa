/*
 * Tab layout that, after being linked to a ViewPager, walks its own view tree and gives every
 * TextView the typeface TypefaceLoader returns for index 2, with fake bold turned off.
 */
package com.briroro.recorder.base.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briroro.recorder.BaseTabLayout;
import com.briroro.recorder.TypefaceLoader;

public class FenixTabLayout extends BaseTabLayout {

    public FenixTabLayout(Context context) {
        super(context);
    }

    public FenixTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        // Deferred with post, so the walk runs on a later turn of the message loop rather than
        // inside setupWithViewPager.
        post(new Runnable() {
            @Override
            public void run() {
                applyTypefaceRecursively(FenixTabLayout.this);
            }
        });
    }

    protected void applyTypefaceRecursively(View view) {
        if (view == null) {
            return;
        }
        // ViewGroups are recursed into and only leaf TextViews are styled; other leaf views are
        // left alone.
        if (view instanceof ViewGroup) {
            ViewGroup wrapper = (ViewGroup) view;
            int count = wrapper.getChildCount();
            for (int i = 0; i < count; i++) {
                applyTypefaceRecursively(wrapper.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            Typeface typeface = TypefaceLoader.getTypeface(getContext(), 2);
            TextView textView = (TextView) view;
            textView.setTypeface(typeface);
            // Clears fake bold so the loaded typeface alone sets the weight.
            textView.getPaint().setFakeBoldText(false);
        }
    }
}
