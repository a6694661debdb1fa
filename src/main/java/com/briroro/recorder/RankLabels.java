/*
 * Maps the rank range codes 1, 7 and 30 to localized label and title strings, treating any other
 * value as all time. It also gives the full label list in a fixed order.
 */
package com.briroro.recorder;

import android.content.Context;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class RankLabels {
    public static String getRankRangeLabel(Context context, int range) {
        if (range == 1) {
            return context.getString(R.string.fenix_live_tools_rank_range_by_single_stream);
        } else if (range == 7) {
            return context.getString(R.string.fenix_live_tools_rank_range_by_week);
        } else if (range == 30) {
            return context.getString(R.string.fenix_live_tools_rank_range_by_month);
        } else {
            return context.getString(R.string.fenix_live_tools_rank_range_by_all_time);
        }
    }

    /**
     * Range 1 has no list title and gives an empty string; other values follow the same mapping as
     * getRankRangeLabel.
     */
    public static String getRankListTitle(Context context, int range) {
        if (range == 1) {
            return "";
        } else if (range == 7) {
            return context.getString(R.string.fenix_live_tools_rank_weekly_list);
        } else if (range == 30) {
            return context.getString(R.string.fenix_live_tools_rank_monehly_list);
        } else {
            return context.getString(R.string.fenix_live_tools_rank_totally_list);
        }
    }

    /**
     * Labels come in the order 1, 7, 30, then all time, so list indexes 0 to 3 line up with those
     * ranges.
     */
    public static List<String> getRankRangeLabels(Context context) {
        List<String> labels = new ArrayList<>();
        labels.add(context.getString(R.string.fenix_live_tools_rank_range_by_single_stream));
        labels.add(context.getString(R.string.fenix_live_tools_rank_range_by_week));
        labels.add(context.getString(R.string.fenix_live_tools_rank_range_by_month));
        labels.add(context.getString(R.string.fenix_live_tools_rank_range_by_all_time));
        return labels;
    }
}
