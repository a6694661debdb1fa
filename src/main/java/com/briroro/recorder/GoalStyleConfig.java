/*
 * Holds per-style metric arrays; the goal style views read only element 0, converting it from dp
 * to pixels as a total width.
 */
package com.briroro.recorder;

public class GoalStyleConfig {
    public static final int[] defaultGoalMetrics = new int[]{212, 44, 8, 212, 18};
    public static final int[] secondaryGoalMetrics = new int[]{212, 48, 8, 212, 20};
    public static final int[] textGoalMetrics = new int[]{176, 97, 16, 80, 97};
    public static final int[] colourfulGoalMetrics = new int[]{174, 75, 9, 174, 33};
    public static final int[] circleGoalMetrics = new int[]{212, 144, 14, 90, 45, 65};

    /**
     * True only for style 2.
     */
    public static boolean isTypeTwo(int style) {
        return style == 2;
    }
}
