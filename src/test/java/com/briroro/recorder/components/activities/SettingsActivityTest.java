package com.briroro.recorder.components.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.ResolutionOptions;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The settings screen: a tap on a row's switch saves its preference; the float-window row is
 * stored inverted (switch on means the window hides while recording).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void switchesSaveTheirPreferences() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycleview);

        boolean audio = ResolutionOptions.getInstance(activity).isAudioEnabled();
        row(list, activity.getString(R.string.fenix_setting_record_audio)).findViewById(R.id.setting_item_switch).performClick();
        assertEquals(!audio, ResolutionOptions.getInstance(activity).isAudioEnabled());

        boolean floating = AppSettings.getInstance(activity).isFloatWhenRecording();
        row(list, activity.getString(R.string.fenix_setting_record_float_switch)).findViewById(R.id.setting_item_switch).performClick();
        assertEquals(!floating, AppSettings.getInstance(activity).isFloatWhenRecording());
    }

    /** Scrolls the list until the row titled so is laid out, and returns it (the settings-row tests share it). */
    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && hasText(holder.itemView, title)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
