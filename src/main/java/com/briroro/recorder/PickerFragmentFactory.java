package com.briroro.recorder;

import android.os.Bundle;

/** Makes MediaPickerActivity's grid for the DATA_TYPE of its extras, under one tag per type. */
public class PickerFragmentFactory {

    public static String getFragmentTag(int dataType) {
        return "picker_fragment_" + dataType;
    }

    public static PickerFragment createFragment(Bundle extras) {
        PickerFragment fragment = new PickerFragment.Grid();
        fragment.setArguments(extras);
        return fragment;
    }
}
