/*
 * Holds mosaic configs sorted by range start and answers which one covers a frame time, shifted by
 * a settable offset. Lookups consume the list: configs for which the queried time is after their
 * range are removed, so times must be queried in non-decreasing order.
 */
package com.briroro.recorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MosaicTrack {

    private long ptsOffset;
    private final List<MosaicConfig> configs;
    private MosaicConfig currentConfig;

    public MosaicTrack(List<MosaicConfig> mosaicConfigs) {
        // A null or empty list leaves configs null, and every lookup then returns null.
        if (mosaicConfigs == null || mosaicConfigs.isEmpty()) {
            configs = null;
        } else {
            configs = new ArrayList<>(mosaicConfigs.size());
            configs.addAll(mosaicConfigs);
            Collections.sort(configs, new Comparator<MosaicConfig>() {
                @Override
                public int compare(MosaicConfig left, MosaicConfig right) {
                    long delta = RangeUtils.getStart(left.ptsRangeUs) - RangeUtils.getStart(right.ptsRangeUs);
                    // The long difference is clamped to -1, 0 or 1 rather than cast directly,
                    // because casting a large gap such as 5,000,000,000 µs would wrap to an
                    // unrelated int.
                    return (int) Math.max(Math.min(delta, 1L), -1L);
                }
            });
        }
    }

    public void setPtsOffset(long offset) {
        ptsOffset = offset;
    }

    public MosaicConfig findConfigAt(long presentationTimeUs) {
        if (configs == null) {
            return null;
        }
        final long timeUs = presentationTimeUs - ptsOffset;
        currentConfig = null;
        List<MosaicConfig> removedConfigs = new ArrayList<>();
        // The scan stops at the first config that the time has neither passed nor falls within;
        // among overlapping ranges, the last matching one wins.
        for (MosaicConfig c : configs) {
            if (RangeUtils.isAfter(timeUs, c.ptsRangeUs)) {
                removedConfigs.add(c);
            } else if (RangeUtils.contains(timeUs, c.ptsRangeUs)) {
                currentConfig = c;
            } else {
                break;
            }
        }
        configs.removeAll(removedConfigs);
        return currentConfig;
    }

    public void release() {
        if (configs != null) {
            for (MosaicConfig config : configs) {
                config.bitmap.recycle();
                config.bitmap = null;
            }
        }
    }
}
