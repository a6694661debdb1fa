/*
 * Holds a rotation tagged with an id. copyFrom overwrites both fields, equals compares both, and
 * toString prints them.
 */
package com.briroro.recorder;

public class RotationInfo {
    public int id;
    public int rotation;

    public void copyFrom(RotationInfo another) {
        id = another.id;
        rotation = another.rotation;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RotationInfo)) {
            return false;
        }

        RotationInfo another = (RotationInfo) obj;

        // Two instances are equal only when id and rotation both match.
        return id == another.id && rotation == another.rotation;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(">>RotationInfo: \n");
        builder.append(" id:");
        builder.append(id);
        builder.append("rotation:");
        builder.append(rotation);
        builder.append("\n");
        return builder.toString();
    }
}
