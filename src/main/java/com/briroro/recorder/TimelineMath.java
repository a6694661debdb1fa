/*
 * renderMode 2 uses clip time unchanged, renderMode 1 applies only the trim range, and any other
 * value applies both the trim range and the clip's speed segments. For the trim, range.mode 1
 * keeps range.start to range.end, range.mode 2 cuts that span out, and other modes keep the whole
 * clip. measureLength and mapPosition measure through sumSpeedSpan, which shrinks time inside a
 * segment by its speed; mapIndexPosition runs the other way through inverseSpeedSpan. Images,
 * intros and outros skip all of this.
 */
package com.briroro.recorder;

import java.util.List;

/**
 * This tool is used for time calculation, including:
 * (1) getting the display length of MediaClip; (2) Determining the mapping
 * relationship between the timeline position and the file playback
 * position; (3) Determining the mapping relationship between index and
 * file position.
 */

public class TimelineMath {
    public static long measureLength(int renderMode, MediaClip clip) {
        if (clip.isImage() || clip.isIntroOrOutro()) {
            return clip.getTimelinePosition();
        }
        if (clip.isVideo()) {
            if (renderMode == 2) {
                return clip.getTimelinePosition();

            } else if (renderMode == 1) {
                // Example with getTimelinePosition() 10000 and range 1000 to 4000: range.mode 1
                // gives 3000, and range.mode 2 gives 10000 - 3000 = 7000.
                if (clip.range.mode == 1) {
                    return clip.range.end - clip.range.start;

                } else if (clip.range.mode == 2) {
                    return clip.getTimelinePosition() - (
                            clip.range.end - clip.range.start);

                } else {
                    return clip.getTimelinePosition();
                }

            } else {
                if (clip.range.mode == 1) {
                    return sumSpeedSpan(clip.range.start,
                            clip.range.end, clip.effects);

                } else if (clip.range.mode == 2) {
                    // The cut leaves two kept parts, before range.start and after range.end, and
                    // each is scaled separately.
                    return sumSpeedSpan(0, clip.range.start, clip.effects)
                            + sumSpeedSpan(clip.range.end, clip.getTimelinePosition(),
                            clip.effects);

                } else {
                    return sumSpeedSpan(0, clip.getTimelinePosition(),
                            clip.effects);
                }
            }
        }
        // Clips that are neither image, intro, outro nor video throw IllegalStateException.
        throw new IllegalStateException("Unknown type");
    }

    /**
     * make a mapping of time
     *
     * @param clip         media clip
     * @param timelinePosition timeline position
     * @return file playback position
     */
    public static long mapPosition(int renderMode, MediaClip clip,
                                   long timelinePosition) {
        if (clip.isImage() || clip.isIntroOrOutro()) {
            return timelinePosition;
        }
        if (clip.isVideo()) {
            if (renderMode == 2) {
                return timelinePosition;

            } else if (renderMode == 1) {
                return trimPosition(clip, timelinePosition);

            } else {
                // Positions at or before range.start give 0, because sumSpeedSpan returns 0 for an
                // empty span; positions past range.end are capped at it.
                if (clip.range.mode == 1) {
                    return sumSpeedSpan(clip.range.start,
                            Math.min(timelinePosition, clip.range.end),
                            clip.effects);

                } else if (clip.range.mode == 2) {
                    if (timelinePosition <= clip.range.start) {
                        return sumSpeedSpan(0, timelinePosition, clip.effects);

                    } else if (timelinePosition >= clip.range.end) {
                        return sumSpeedSpan(0, clip.range.start, clip.effects)
                                + sumSpeedSpan(clip.range.end, timelinePosition,
                                clip.effects);

                    } else {
                        // Inside the cut, every position maps to the scaled length of the kept
                        // head, where the cut begins.
                        return sumSpeedSpan(0, clip.range.start, clip.effects);
                    }

                } else {
                    return sumSpeedSpan(0, timelinePosition, clip.effects);
                }
            }
        }
        throw new IllegalStateException("Unknown type");
    }

    /**
     * Same mapping without speed. Example with range 1000 to 4000 and getTimelinePosition() 10000:
     * range.mode 1 maps 500 to 0, 2500 to 1500 and 5000 to 3000. range.mode 2 maps 500 to 500,
     * 2000 to 1000, 6000 to 3000 and 12000 to 7000. Other range modes return the position
     * unchanged.
     */
    private static long trimPosition(MediaClip clip, long timelinePosition) {
        if (clip.range.mode == 1) {
            if (timelinePosition < clip.range.start) {
                timelinePosition = 0;

            } else if (timelinePosition < clip.range.end) {
                timelinePosition -= clip.range.start;

            } else {
                timelinePosition = clip.range.end - clip.range.start;
            }

        } else if (clip.range.mode == 2) {
            if (timelinePosition < 0) {
                timelinePosition = 0;

            } else if (timelinePosition < clip.range.start) {
                // position stays as is

            } else if (timelinePosition >= clip.range.start
                    && timelinePosition < clip.range.end) {
                timelinePosition = clip.range.start;

            } else if (timelinePosition <= clip.getTimelinePosition()) {
                timelinePosition -= (clip.range.end - clip.range.start);

            } else {
                timelinePosition = clip.getTimelinePosition() - (
                        clip.range.end - clip.range.start);
            }
        }
        return timelinePosition;
    }

    /**
     * Make a mapping of the index.
     * Only the clip itself is taken into account, no previous clips.
     *
     * @param clip      media clip
     * @param index     the buffer index
     * @return file playback pts(millisecond)
     */
    public static long mapIndexPosition(int renderMode, MediaClip clip,
                                        int index) {
        if (clip.isImage() || clip.isIntroOrOutro()) {
            return index;
        }
        if (renderMode == 2) {
            return index;

        } else if (renderMode == 1) {
            return trimIndex(clip, index);

        } else {
            if (clip.range.mode == 1) {
                return inverseSpeedSpan(index, clip.range.start, clip.effects);

            } else if (clip.range.mode == 2) {
                // Scaled length of the kept head before the cut; indices below it fall inside the
                // head, the rest continue from range.end. Example without segments and range 1000
                // to 4000: index 500 gives 500, and index 1500 gives 4500.
                long rightFrameCount = sumSpeedSpan(0, clip.range.start,
                        clip.effects);
                if (index < rightFrameCount) {
                    return inverseSpeedSpan(index, 0, clip.effects);

                } else {
                    return inverseSpeedSpan(index - rightFrameCount,
                            clip.range.end, clip.effects);
                }

            } else {
                return inverseSpeedSpan(index, 0, clip.effects);
            }
        }
    }

    /**
     * Trim-only mapping from an index to a clip time, with range.start clamped to at least 0 and
     * range.end to at most getTimelinePosition(). Example with range 1000 to 4000 and length
     * 10000: range.mode 1 maps 0 to 1000, 2000 to 3000 and 5000 to 4000. range.mode 2 maps 500 to
     * 500, 2000 to 5000 and 8000 to 10000.
     */
    private static long trimIndex(MediaClip clip, int index) {
        long clipStart = Math.max(0, clip.range.start);
        long clipEnd = Math.min(clip.range.end, clip.getTimelinePosition());
        if (clip.range.mode == 1) {
            long result = clipStart;
            if (index > 0) {
                if (index <= (clipEnd - clipStart)) {
                    result = clipStart + index;

                } else {
                    result = clipEnd;
                }
            }
            return result;

        } else if (clip.range.mode == 2) {
            long result;
            if (index <= 0) {
                // Index 0 maps to time 0, unless the cut starts at 0; then the first kept time is
                // clipEnd.
                result = (clipStart != 0) ? 0 : clipEnd;

            } else if (index <= clipStart) {
                result = index;

            } else if (index < clip.getTimelinePosition()
                    - (clipEnd - clipStart)) {
                result = index + (clipEnd - clipStart);

            } else if (clipEnd != clip.getTimelinePosition()) {
                // Indices at or past the kept length clamp to the clip's end, or to the cut's
                // start when the cut runs to the end.
                result = clip.getTimelinePosition();

            } else {
                result = clipStart;
            }
            return result;

        } else {
            return index;
        }
    }

    // ========== PRIVATE FUNCTIONS ========== //

    /**
     * 计算缩放速度后的区间长度
     *
     * @param start         起始时间
     * @param end           结束时间
     * @param speedSegments 缩放速度的区间实体列表
     * @return 处理后的长度
     */
    private static long sumSpeedSpan(long start, long end,
                                     List<SpeedSegment> speedSegments) {
        if (start >= end) {
            return 0;
        }
        if (speedSegments == null || speedSegments.isEmpty()) {
            return end - start;
        }

        // Walks the segments in list order and moves start past each part already measured. Gaps
        // before a segment count at full length, and time inside a segment is divided by its speed
        // and truncated. Example: span 0 to 3000 with one segment 1000 to 2000 at speed 2 gives
        // 1000 + 500, and the uncovered 2000 to 3000 adds 1000, for 2500.
        long total = 0;
        // 遍历区间内的缩放策略
        for (SpeedSegment speedSegment : speedSegments) {
            long speedEnd = Math.min(speedSegment.endTime, end);
            if (RangeUtils.isBetween(start, speedSegment.startTime,
                    speedSegment.endTime)) {
                total += (long) ((speedEnd - start) / speedSegment.speed);
                start = speedEnd;

            } else if (speedSegment.startTime >= start
                    && speedSegment.startTime < end) {
                total += speedSegment.startTime - start;
                total += (long) ((speedEnd - speedSegment.startTime) / speedSegment.speed);
                start = speedEnd;

            } else if (speedSegment.startTime >= end) {
                // A segment starting at or past end leaves the rest of the span unscaled; speedEnd
                // equals end here, so the loop stops.
                total += end - start;
                start = speedEnd;
            }
            if (speedEnd >= end) {
                break;
            }
        }
        // 修复未被遍历到的区域
        if (start < end) {
            total += end - start;
        }
        return total;
    }

    /**
     * 根据已处理的区间长度计算时间
     *
     * @param count         已计算的区间长度
     * @param start         起始时间
     * @param speedSegments 缩放速度的区间实体列表
     * @return 缩放后的pts时间
     */
    private static long inverseSpeedSpan(long count, long start,
                                         List<SpeedSegment> speedSegments) {
        // Without segments, the count maps one to one onto time after start.
        long result = start + count;
        if (speedSegments == null || speedSegments.isEmpty()) {
            return result;
        }

        // from is the time reached so far, countAdd the scaled length covered up to the current
        // step, and preCountAdd the length before that step; the answer lies in the first step
        // whose countAdd reaches count.
        long from = start;
        long preCountAdd = 0;
        long countAdd = preCountAdd;
        for (SpeedSegment speedSegment : speedSegments) {
            long end = speedSegment.endTime;
            if (RangeUtils.isBetween(from, speedSegment.startTime,
                    speedSegment.endTime)) {
                countAdd += (long) ((end - from) / speedSegment.speed);
                if (countAdd >= count) {
                    // Inside a segment, the remaining count is multiplied back by the speed.
                    result = (long) (from + (count - preCountAdd) *
                            speedSegment.speed);
                    break;
                }
                preCountAdd = countAdd;
                from = end;

            } else if (speedSegment.startTime >= from) {
                countAdd += speedSegment.startTime - from;
                if (countAdd >= count) {
                    result = from + (count - preCountAdd);
                    break;
                }
                preCountAdd = countAdd;

                countAdd += (long) ((end - speedSegment.startTime)
                        / speedSegment.speed);
                // Example: count 1200 from 0 with segment 1000 to 2000 at speed 2. The gap brings
                // countAdd to 1000 and the segment brings it to 1500, so the result is 1000 + 200
                // * 2 = 1400, and sumSpeedSpan(0, 1400) gives back 1200.
                if (countAdd >= count) {
                    result = (long) (speedSegment.startTime +
                            (count - preCountAdd) * speedSegment.speed);
                    break;
                }
                preCountAdd = countAdd;
                from = end;
            }
        }

        // A count beyond the last segment continues at normal speed from where the walk stopped.
        if (countAdd < count) {
            result = count - countAdd + from;
        }
        return result;
    }
}
