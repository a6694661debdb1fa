/*
 * Callbacks keyed by an int id for toggling and selecting items.
 */
package com.briroro.recorder;

public interface ValueChangeListener{

    boolean shouldToggle(int id, boolean isToggled);

    void onToggled(int id, boolean isToggled);

    void onSelected(int id);
}
