/*
 * One picker row: string and drawable resource ids plus the filter type it selects.
 */
package com.briroro.recorder;

class FilterItem {
    public int iconRes;
    public int nameRes;
    public FilterType type;
}
