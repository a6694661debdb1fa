/*
 * Formats millisecond durations as zero-padded clock text, formats grouped numbers for a language
 * taken from a string resource, and tests whether two instants fall on the same local calendar
 * day. The grouping format is cached with the language it was built for and rebuilt when that
 * language text changes.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatUtil {
    private static int[] digitBuffer = new int[10];

    /**
     * 3723000 ms gives "01:02:03" and 65000 ms gives "01:05". With alwaysDisplayHours it gives
     * "00:01:05", and hours over 99 print in full.
     */
    public static String formatDuration(long position, boolean alwaysDisplayHours) {
        long hr = (position / (60 * 60 * 1000));
        long min = (position / (60 * 1000)) % 60;
        long sec = (position / (1000)) % 60;

        // Pad with zeros
        StringBuilder builder = new StringBuilder();
        if (hr > 0 || alwaysDisplayHours) {
            if (hr < 10) {
                builder.append('0');
            }
            builder.append(hr);
            builder.append(':');
        }

        if (min < 10) {
            builder.append('0');
        }
        builder.append(min);
        builder.append(':');

        if (sec < 10) {
            builder.append('0');
        }
        builder.append(sec);

        return builder.toString();
    }

    public static String formatDuration(long position) {
        return formatDuration(position, false);
    }

    /**
     * 缓存的国际化的逗号。
     */
    private static DecimalFormat delimiterFormat;

    private static String cachedLanguage;

    /**
     * 带千分位逗号的分割。
     */
    public static String formatNumberWithDelimiter(long number, int languageName) {
        // languageName is a string resource id, and its text is used as the language of a Locale.
        // With "de", 1234567 formats as "1.234.567". Any change in that text drops the cached
        // format so it is rebuilt.
        String language = FenixRecorderApplication.getAppContext().getString(languageName);
        if (cachedLanguage == null || !TextUtils.equals(language, cachedLanguage)) {
            Logger.v("TimeUtil", "[formatNumberWithDelimiter] language changed from " + cachedLanguage + " to " + language);
            delimiterFormat = null;
            cachedLanguage = language;
        }
        if (delimiterFormat == null) {
            delimiterFormat = new DecimalFormat("#,###", new DecimalFormatSymbols(new Locale(cachedLanguage)));
        }
        return delimiterFormat.format(number);
    }

    /**
     * 判断两个时间是否处于同一个自然日内
     */
    public static boolean isSameDay(long time1, long time2) {
        // Each instant is shifted by the default zone's offset at that moment, daylight saving
        // included, and divided into whole days. In UTC+8, 23:00 and 01:00 of the next local day
        // get different day numbers and give false.
        long intervalMillis = (time1 + TimeZone.getDefault().getOffset(time1))
                / (24 * 60 * 60 * 1000) - (time2 + TimeZone.getDefault().getOffset(time2)) / (24 * 60 * 60 * 1000);
        return intervalMillis == 0;
    }

    /**
     * Days are unpadded and shown only when non-zero, and hours are always shown. 90061000 ms is 1
     * day, 1 hour, 1 minute and 1 second, so it prints "1:01:01:01".
     */
    public static String formatDurationWithDays(long position) {
        long day = (position / (24 * 60 * 60 * 1000));
        long hr = (position / (60 * 60 * 1000)) % 24;
        long min = (position / (60 * 1000)) % 60;
        long sec = (position / (1000)) % 60;

        // Pad with zeros
        StringBuilder builder = new StringBuilder();
        if (day > 0) {
            builder.append(day);
            builder.append(":");
        }

        if (hr < 10) {
            builder.append('0');
        }
        builder.append(hr);
        builder.append(':');

        if (min < 10) {
            builder.append('0');
        }
        builder.append(min);
        builder.append(':');

        if (sec < 10) {
            builder.append('0');
        }
        builder.append(sec);

        return builder.toString();
    }

}
