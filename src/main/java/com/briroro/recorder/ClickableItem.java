/*
 * Base for list items that carry a view type and layout resource fixed at construction, with
 * subclasses defining onAction against a Database.
 */
package com.briroro.recorder;

public abstract class ClickableItem {
    public final int type;
    public final int layoutRes;

    public ClickableItem(int type, int layoutRes) {
        this.type = type;
        this.layoutRes = layoutRes;
    }

    public abstract void onAction(Database database);
}
