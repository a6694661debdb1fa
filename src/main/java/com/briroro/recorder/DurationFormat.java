/*
 * Converts between colon-separated clock text and a millisecond count as a java.text.Format.
 * Parsing reads the fields from the right and multiplies each one by a further factor of 60.
 * Formatting splits a count back into hours, minutes and seconds. The MS scale turns the seconds
 * of the text into milliseconds in both directions.
 */
package com.briroro.recorder;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class DurationFormat extends Format {
    public enum TimeScale {MS}

    /**
     * The constructor overwrites this value. A null passed there makes toMillis and fromMillis
     * leave values unscaled.
     */
    private TimeScale unit = TimeScale.MS;

    public DurationFormat(TimeScale timeScale) {
        this.unit = timeScale;
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // Fields are summed right to left, so "1:02:03" gives 3 + 2*60 + 1*3600 = 3723, which is
        // returned as 3723000 for MS.
        String[] fields = source.split(":");
        // Only a source made entirely of colons splits into no fields. An empty source gives one
        // empty field, which then fails in parseLong.
        if (fields.length <= 0) {
            pos.setErrorIndex(0);
            return null;
        }

        // end is the total field length plus one per separator, so it is 7 for "1:02:03". index
        // walks back from there, so on a bad field it points at that field's first character.
        int end = fields.length - 1;
        for (String field : fields) end += field.length();
        int index = end;
        long result = 0;
        long multiplier = 1;
        try {
            for (int i = fields.length - 1; i >= 0; i--) {
                index -= fields[i].length();
                long num = Long.parseLong(fields[i]);
                result += num * multiplier;
                multiplier *= 60;
                index--;
            }
        } catch (NumberFormatException e) {
            if (AppConfig.debug) e.printStackTrace();
            pos.setErrorIndex(index);
            return null;
        }

        pos.setIndex(end);

        return toMillis(result, unit);
    }

    private static long toMillis(long value, TimeScale timeScale) {
        return TimeScale.MS.equals(timeScale) ? value * 1000 : value;
    }

    private static long fromMillis(long value, TimeScale timeScale) {
        return TimeScale.MS.equals(timeScale) ? value / 1000 : value;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer buf, FieldPosition pos) {
        if (obj instanceof Number) {
            Number iNum = (Number) obj;
            return appendDuration(iNum.longValue(), buf);
        }
        return buf;
    }

    private StringBuffer appendDuration(long duration, StringBuffer buf) {
        // Sub-second remainders are dropped. Hours appear only when non-zero and are not capped,
        // so 3723000 ms gives "01:02:03" and 65000 ms gives "01:05".
        duration = fromMillis(duration, unit);
        long hr = (duration / (60 * 60));
        long min = (duration / (60)) % 60;
        long sec = (duration) % 60;

        // Pad with zeros
        if (hr > 0) {
            if (hr < 10) {
                buf.append('0');
            }
            buf.append(hr);
            buf.append(":");
        }

        if (min < 10) {
            buf.append('0');
        }
        buf.append(min);
        buf.append(":");

        if (sec < 10) {
            buf.append('0');
        }
        buf.append(sec);
        return buf;
    }
}
