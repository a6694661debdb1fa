/*
 * Keeps a static map from an activity's local class name to a list of its text views, and removes
 * one view from its activity's list when that entry exists.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ActivityTextViewRegistry {

    private static Map<String, List<TextView>> viewsByActivity = new HashMap<>();

    static void unregisterView(Activity activity, TextView tv) {
        if (viewsByActivity.containsKey(activity.getLocalClassName())) {
            viewsByActivity.get(activity.getLocalClassName()).remove(tv);
        }
    }
}
