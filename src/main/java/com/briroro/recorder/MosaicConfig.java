/*
 * Describes one mosaic segment: the time range in microseconds it applies to, the bitmap to draw
 * and its shape.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.util.Pair;

public class MosaicConfig {
    public Pair<Long, Long> ptsRangeUs;
    public Bitmap bitmap;
    public FocusShape style;

    public MosaicConfig(Pair<Long, Long> ptsRangeUs, Bitmap bitmap, FocusShape style) {
        this.ptsRangeUs = ptsRangeUs;
        // A non-mutable ARGB_8888 copy is kept, so the caller may recycle its own bitmap;
        // MosaicTrack.release recycles this copy.
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        this.style = style;
    }

    @Override
    public String toString() {
        return "MosaicConfig{" +
                "rangeUs=" + ptsRangeUs +
                ", bitmap=" + bitmap +
                ", style=" + style + "}";
    }
}
