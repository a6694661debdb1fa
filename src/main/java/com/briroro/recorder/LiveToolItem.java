/*
 * Base for tool-list entries, holding an immutable item id and a type code (1 for switch, 2 for
 * button), with factory methods for both kinds.
 */
package com.briroro.recorder;

public class LiveToolItem {
    public final int itemType;
    public final int itemId;
    public String title;

    protected LiveToolItem(int itemId, int itemType) {
        this.itemId = itemId;
        this.itemType = itemType;
    }

    public static LiveSwitchItem newSwitchItem(int itemId) {
        return new LiveSwitchItem(itemId);
    }

    public static LiveToolButtonItem newButtonItem(int itemId) {
        return new LiveToolButtonItem(itemId);
    }
}
