/*
 * Maps a broadcast visibility value to its localized label, treating any value other than
 * "private" or "unlisted" as public.
 */
package com.briroro.recorder;

import android.content.Context;

import com.fenix.videoeditor.screenrecorder.R;

public final class VisibilityLabelHelper {
    public static String getVisibilityLabel(Context context, String visibility) {
        if ("private".equals(visibility)) {
            return context.getString(R.string.fenix_common_private);
        } else if ("unlisted".equals(visibility)) {
            return context.getString(R.string.fenix_common_unlisted);
        } else {
            return context.getString(R.string.fenix_common_public);
        }
    }
}
