/*
 * RecyclerView that ignores scrollBy and smoothScrollBy calls made from inside its own listeners'
 * onScrolled. Each added listener is wrapped so that a suppress flag is raised around onScrolled.
 * A map from the caller's listener to its wrapper lets removal find the wrapper that was actually
 * registered.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public class ScrollLockRecyclerView extends RecyclerView {
    private boolean suppressScroll = false;
    private Map<OnScrollListener, OnScrollListener> listenerMap = new HashMap<>();

    public ScrollLockRecyclerView(Context context) {
        super(context);
    }

    @Override
    public void scrollBy(int x, int y) {
        // Set only while a wrapped onScrolled runs, so a listener reacting to a scroll cannot
        // start another scroll.
        if (suppressScroll) {
            return;
        }
        super.scrollBy(x, y);
    }

    @Override
    public void smoothScrollBy(int scrollX, int scrollY) {
        if (suppressScroll) {
            return;
        }
        super.smoothScrollBy(scrollX, scrollY);
    }

    @Override
    public void addOnScrollListener(final OnScrollListener onScrollListener) {
        OnScrollListener instead = new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                suppressScroll = true;
                onScrollListener.onScrolled(recyclerView, dx, dy);
                suppressScroll = false;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                onScrollListener.onScrollStateChanged(recyclerView, newState);
            }
        };
        // Adding the same listener twice keeps only the later wrapper in the map, so only that
        // wrapper can be removed.
        listenerMap.put(onScrollListener, instead);
        super.addOnScrollListener(instead);
    }

    @Override
    public void removeOnScrollListener(OnScrollListener listener) {
        OnScrollListener instead = listenerMap.get(listener);
        listenerMap.remove(listener);
        super.removeOnScrollListener(instead);
    }
}
