/*
 * Fixed table of two layout and ten drawable resource ids, handed out as one array.
 */
package com.briroro.recorder;

import com.fenix.videoeditor.screenrecorder.R;

public class ThemeResIds {
    private static int[] resIds = {
            R.layout.fenix_theme_recorder_notify_oneline_layout,
            R.layout.fenix_theme_recorder_notify_layout,
            R.drawable.fenix_float_live_normal,
            R.drawable.fenix_float_rec_videos_1,
            R.drawable.fenix_float_tools_normal,
            R.drawable.fenix_float_rec_start_normal,
            R.drawable.fenix_float_rec_stop_normal,
            R.drawable.fenix_float_rec_pause_normal,
            R.drawable.fenix_float_rec_continue_normal,
            R.drawable.fenix_rec_noti_exit,
            R.drawable.fenix_livefloat_comment_normal,
            R.drawable.fenix_livefloat_comment_close_normal
    };

    /**
     * Returns the array itself, so a caller writing into it changes the table for every later
     * caller.
     */
    public static int[] getResIds() {
        return resIds;
    }
}
