/*
 * Maps a number of grid items to how many items go in each row, so the row counts add up to the
 * key; for example, 7 items become rows of 3, 2 and 2. The table is filled once, and the getter
 * hands back that same mutable map.
 */
package com.briroro.recorder;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于gridLayout的SpanSize规则的分辨表格
 *
 */
public class GridSpanTable {
    private static Map<Integer, Integer[]> spanLayouts = new HashMap<>();

    static {
        spanLayouts.put(2, new Integer[]{2});
        spanLayouts.put(3, new Integer[]{3});
        spanLayouts.put(4, new Integer[]{2, 2});
        spanLayouts.put(5, new Integer[]{3, 2});
        spanLayouts.put(6, new Integer[]{3, 3});
        spanLayouts.put(7, new Integer[]{3, 2, 2});
    }

    public static Map<Integer, Integer[]> getSpanLayouts() {
        return spanLayouts;
    }

}
