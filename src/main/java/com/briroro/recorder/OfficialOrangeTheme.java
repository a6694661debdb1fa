/*
 * Built-in theme that needs no download, using local icon and thumbnail resources instead of the
 * URLs in ThemeInfo.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Color;

import com.fenix.videoeditor.screenrecorder.R;

public class OfficialOrangeTheme extends ThemeInfo {
    private int iconRes;
    private Integer[] thumbResIds;

    public OfficialOrangeTheme(Context context) {
        iconRes = R.drawable.fenix_theme_offical_orange_icon;
        thumbResIds = new Integer[]{
                R.drawable.fenix_theme_offical_orange_thumb_1,
                R.drawable.fenix_theme_offical_orange_thumb_2
        };
        // Matches the default theme name in ThemePrefs, so this theme counts as selected until
        // another is chosen.
        setId("OFFICAL_ORANGE");
        setName(context.getResources().getString(R.string.fenix_theme_offical_orange));
        setSize(0);
        backgroundColor = Color.parseColor("#ff8827");
    }

    public int getIconRes() {
        return iconRes;
    }

    public Integer[] getThumbResIds() {
        return thumbResIds;
    }
}
