package com.briroro.recorder;

/** The fields of an H.264 sequence parameter set that decide profile and level. */
public class SpsInfo {
    public int profileIdc;
    public int levelIdc;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpsInfo)) {
            return false;
        }
        SpsInfo other = (SpsInfo) o;
        return profileIdc == other.profileIdc && levelIdc == other.levelIdc;
    }

    @Override
    public int hashCode() {
        return profileIdc * 31 + levelIdc;
    }

    @Override
    public String toString() {
        return "SpsInfo{profileIdc=" + profileIdc + ", levelIdc=" + levelIdc + "}";
    }
}
