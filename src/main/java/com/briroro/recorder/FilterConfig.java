package com.briroro.recorder;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlay pictures (TimelineEffects) drawn over a recording or an edited video.
 */
public class FilterConfig {
    private final List<TimelineEffect> effects;

    public FilterConfig(List<? extends TimelineEffect> effects) {
        this.effects = new ArrayList<>(effects);
    }

    public List<TimelineEffect> getEffects() {
        return effects;
    }

    public boolean hasFrameAt(long timeUs) {
        for (TimelineEffect effect : effects) {
            if (effect.isActiveAt(timeUs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an enabled effect shows at some time within [range.first, range.second] (µs).
     */
    public boolean containsRange(Pair range) {
        long start = ((Number) range.first).longValue();
        long end = ((Number) range.second).longValue();
        for (TimelineEffect effect : effects) {
            if (!effect.enabled) {
                continue;
            }
            Pair<Long, Long> r = effect.timeRange;
            if (r == null || (r.first <= end && r.second >= start)) {
                return true;
            }
        }
        return false;
    }

    /** The shortest positive picture interval of the effects, or 0 when all are still. */
    public long getFrameIntervalUs() {
        long interval = 0;
        for (TimelineEffect effect : effects) {
            long i = effect.getFrameIntervalUs();
            if (i > 0 && (interval == 0 || i < interval)) {
                interval = i;
            }
        }
        return interval;
    }

    public void release() {
        for (TimelineEffect effect : effects) {
            effect.release();
        }
    }
}
