package com.briroro.recorder;

import java.util.ArrayList;
import java.util.List;

/** A named group of picker items (a folder of the device's media). */
public class MediaFolder<T> {
    private final String name;
    private List<T> items = new ArrayList<>();

    public MediaFolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
