/*
 * A speed change applied between startTime and endTime of a clip. copyFrom copies all four fields,
 * and toString lists them one per line. equals and hashCode compare segments by speed and bounds,
 * leaving id out.
 */
package com.briroro.recorder;

public class SpeedSegment {
    public long id;
    public float speed;
    public long startTime;
    public long endTime;

    public void copyFrom(SpeedSegment another) {
        id = another.id;
        speed = another.speed;
        startTime = another.startTime;
        endTime = another.endTime;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id:");
        builder.append(id);
        builder.append("\n");
        builder.append("speed:");
        builder.append(speed);
        builder.append("\n");
        builder.append("startTime:");
        builder.append(startTime);
        builder.append("\n");
        builder.append("endTime:");
        builder.append(endTime);
        builder.append("\n");
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SpeedSegment)) {
            return false;
        }

        SpeedSegment another = (SpeedSegment) obj;

        // The id is ignored, so two segments with the same speed, start and end are equal whatever
        // their ids.
        return ListUtils.isSameFloat(speed, another.speed) && startTime == another.startTime
            && endTime == another.endTime;
    }

    @Override
    public int hashCode() {
        // speed is left out because equals compares it through isSameFloat.
        int result = (int) (startTime ^ (startTime >>> 32));
        // Folds each long's high and low halves into the hash, combining start and end with the
        // usual factor of 31.
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }
}
