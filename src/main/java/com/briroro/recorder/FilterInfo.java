/*
 * Holds the filter chosen for a clip: its type and display name. equals passes only the types to
 * FilterUtils.isSame, so two instances that differ only in name count as equal.
 */
package com.briroro.recorder;

public class FilterInfo {
    public FilterType type = FilterType.NONE;
    public String name;

    public void copyFrom(FilterInfo info) {
        type = info.type;
        name = info.name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FilterInfo)) {
            return false;
        }
        FilterInfo r = (FilterInfo) o;
        return FilterUtils.isSame(type, r.type);
    }

    @Override
    public int hashCode() {
        // A null type hashes the same as NONE.
        return (type != null ? type : FilterType.NONE).hashCode();
    }

    @Override
    public String toString() {
        return "FilterInfo{" +
                "filterType='" + type + '\'' +
                "filterName='" + name + '\'' +
                '}';
    }
}
