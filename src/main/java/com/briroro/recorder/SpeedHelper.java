/*
 * Maps source timestamps to playback time under speed factors held in order of range start.
 * speedAt gives the speed of the first range containing a time, and 1 elsewhere. mapTime
 * accumulates scaled time between successive calls. computeMappedDuration and isSpeedUpRange
 * measure how long a source span lasts after speed changes.
 */
package com.briroro.recorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpeedHelper {

    private final List<SpeedConfig> configs;
    private long lastTimeUs, mappedTimeUs;

    public SpeedHelper(List<SpeedConfig> configs) {
        if (configs != null && !configs.isEmpty()) {
            this.configs = new ArrayList<>(configs.size());
            this.configs.addAll(configs);
            Collections.sort(this.configs, new Comparator() {
                public int compare(Object lhs, Object rhs) {
                    return compareConfigs((SpeedConfig) lhs, (SpeedConfig) rhs);
                }

                public int compareConfigs(SpeedConfig first, SpeedConfig second) {
                    // The long start difference is clamped to -1, 0 or 1 before the int cast, so
                    // large gaps cannot overflow the result.
                    return (int) Math.max(Math.min(RangeUtils.getStart(first.range) - RangeUtils.getStart(second.range), 1L), -1L);
                }
            });
        } else {
            this.configs = null;
        }
    }

    public float speedAt(long timeUs) {
        if (configs == null) {
            return 1f;
        }
        for (SpeedConfig config : configs) {
            if (RangeUtils.contains(timeUs, config.range)) {
                return config.speed;
            }
        }
        return 1f;
    }

    public long mapTime(long timeUs) {
        float speed = speedAt(timeUs);
        // Each call adds the source time since the previous call divided by the current speed;
        // going from 0 to 40000 at speed 2 adds 20000. The first call measures from 0.
        mappedTimeUs = (long) (mappedTimeUs + (Math.abs(timeUs - lastTimeUs) / speed));
        lastTimeUs = timeUs;
        return mappedTimeUs;
    }

    public long computeMappedDuration(long srcStart, long srcEnd) {
        if (srcStart >= srcEnd) {
            return 0;
        }
        if (configs == null || configs.isEmpty()) {
            return (srcEnd - srcStart);
        }

        // Ranges are walked in start order; gaps run at speed 1, and a null range applies its
        // speed to everything left. Example: span 0..10 with [2,4] at speed 2 gives 2 + (4-2)/2 +
        // 6 = 9.
        long destStart = 0, srcPos = srcStart;
        for (SpeedConfig config : configs) {
            if (config.range == null) {
                destStart += (long) ((srcEnd - srcPos) / config.speed);
                srcPos = srcEnd;
                break;
            }
            long rStart = config.range.first, rEnd = Math.min(config.range.second, srcEnd);
            if (RangeUtils.contains(srcPos, config.range)) {
                destStart += (long) ((rEnd - srcPos) / config.speed);
                srcPos = rEnd;
            } else if (config.range.first >= srcPos && config.range.first < srcEnd) {
                destStart += (config.range.first - srcPos);
                srcPos = rEnd;
                destStart += (long) ((rEnd - rStart) / config.speed);
            } else if (config.range.first >= srcEnd) {
                destStart += (srcEnd - srcPos);
                srcPos = rEnd;
            }
            if (rEnd >= srcEnd) {
                break;
            }
        }
        if (srcPos < srcEnd) {
            destStart += (srcEnd - srcPos);
        }
        return destStart;
    }

    public boolean isSpeedUpRange(long srcStart, long srcEnd) {
        if (srcStart >= srcEnd) {
            return false;
        }
        long oriDur = srcEnd - srcStart;
        long speedDur = computeMappedDuration(srcStart, srcEnd);
        Logger.i("SpeedHelper", "oriDur:" + oriDur + " speedDur:" + speedDur);
        // A span counts as sped up only when it shrinks below two thirds. For a span of 10 the
        // limit is 10*2/3 = 6, so 5 qualifies and 9 does not.
        return speedDur < (oriDur * 2L / 3L);
    }
}
