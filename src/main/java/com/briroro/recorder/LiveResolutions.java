/*
 * Supplies the labels for live resolution choices, a picker dialog for them and a default. The
 * options depend on premium status and the shorter screen side, and the default is picked from
 * that same side.
 */
package com.briroro.recorder;

import android.content.Context;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LiveResolutions {

    /**
     * A thin wrapper over the settings list builder; selectedItem marks the current choice in the
     * list.
     */
    public static void showResolutionPicker(Context context, List<String> items, String selectedItem
            , SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem> onItemClickListener) {
        new SettingListDialogWrapper.SettingListDialogBuilder()
                .setOnItemClickListener(onItemClickListener)
                .setItems(items)
                .setSelectedItem(selectedItem)
                .setTitle(context.getString(R.string.fenix_live_resolution))
                .build(context)
                .show();
    }

    public static List<String> getResolutionOptions(boolean isPremiumUser) {
        ArrayList<String> options = new ArrayList<>();
        // Premium adds 1080p, and also 1440p first when the shorter side is over 1080 px, so the
        // list stays in descending order. A 1440-wide screen gets six options; non-premium users
        // get four.
        if (isPremiumUser) {
            int smallLength = Math.min(DeviceInfo.getScreenHeight(FenixRecorderApplication.getAppContext())
                    , DeviceInfo.getScreenWidth(FenixRecorderApplication.getAppContext()));
            if (smallLength > 1080) {
                options.add("1440p");
            }
            options.add("1080p");
        }
        options.add("720p");
        options.add("480p");
        options.add("360p");
        options.add("240p");
        return options;
    }

    public static String getDefaultResolution() {
        int smallLength = Math.min(DeviceInfo.getScreenHeight(FenixRecorderApplication.getAppContext())
                , DeviceInfo.getScreenWidth(FenixRecorderApplication.getAppContext()));
        // The largest preset the shorter side can fit is chosen: a 540 px side gives the 480p
        // label, and anything under 360 gives 240p.
        if (smallLength >= 720) {
            return ResolutionPresets.preset720p().resolution.label;
        } else if (smallLength >= 480) {
            return ResolutionPresets.preset480p().resolution.label;
        } else if (smallLength >= 360) {
            return ResolutionPresets.preset360p().resolution.label;
        }
        return ResolutionPresets.preset240p().resolution.label;
    }
}
