/*
 * Holds an ordered array of ad types for one placement, with a cursor over it; callers read
 * getCurrentType and advance with moveNext.
 */
package com.briroro.recorder;

public class AdTypeSequence {

    protected final AdPlacement placement;

    //广告类型序列
    private AdType[] adTypes = null;

    //广告类型序列的index
    private int currentIndex = 0;

    public AdTypeSequence(AdPlacement placement, AdType[] sequence) {
        this.placement = placement;

        this.adTypes = sequence;
    }

    public AdType getCurrentType() {
        AdType type = AdType.NULL;
        // Past the end, or with no array, it returns AdType.NULL instead of throwing.
        if (adTypes != null && adTypes.length > currentIndex) {
            type = adTypes[currentIndex];
        }

        return type;
    }

    public boolean moveNext() {

        boolean result = false;
        // It advances while currentIndex < length. With two types it returns true twice, moving
        // 0→1→2, then returns false; at index 2, getCurrentType gives AdType.NULL.
        if (adTypes != null && currentIndex < adTypes.length) {//还有index才更新, 否则结束
            ++currentIndex;
            result = true;
        }
        return result;
    }

}
