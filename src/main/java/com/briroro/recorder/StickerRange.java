package com.briroro.recorder;

import android.util.Pair;

/**
 * One background-music piece for the saved video: the file, its volume, whether it loops, the
 * part of the music used (sourceRange) and where it plays on the output (targetRange), in us.
 */
public class StickerRange {
    public boolean looper;
    public String path;
    public String name;
    public float volume;
    public Pair<Long, Long> sourceRange;
    public Pair<Long, Long> targetRange;
}
