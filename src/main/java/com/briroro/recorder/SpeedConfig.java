/*
 * Pairs a playback speed factor with the source time range it applies to. toString labels the
 * range in microseconds, and the range may be null.
 */
package com.briroro.recorder;

import android.util.Pair;

/**
 * 变速参数
 */
public class SpeedConfig {

    /** 应用此变速参数的时间段范围 */
    public Pair<Long, Long> range;
    /** 对应的变速参数 */
    public float speed;

    public SpeedConfig(Pair<Long, Long> range, float speed) {
        this.range = range;
        this.speed = speed;
    }

    @Override
    public String toString() {
        return "SpeedConfig rangeUs:<" + (range != null ? range.first + "~" + range.second : null) + "> speed:" + speed;
    }
}
