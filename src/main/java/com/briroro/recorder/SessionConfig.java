/*
 * Immutable holder for a session's settings: context, session id, player factory source, handler,
 * stages, formatter, a verbose flag and an item filter. All fields are final and set once in the
 * constructor, and the list and set are stored as the references passed in.
 */
package com.briroro.recorder;

import android.content.Context;

import java.util.List;
import java.util.Set;

public class SessionConfig {

    public final OpenHelper.PlayerFactoryInterface source;
    private final Set<Integer> excludedIds;
    public final boolean filterEnabled;
    public final ComponentFactory.Formatter formatter;
    public final ComponentFactory.Handler handler;
    public final List<ComponentFactory.Stage> stages;
    public final String sessionId;
    public final Context context;
    public final boolean verbose;

    public SessionConfig(Context context, String sessionId, OpenHelper.PlayerFactoryInterface source,
                         ComponentFactory.Handler handler, List<ComponentFactory.Stage> stages, boolean verbose,
                         ComponentFactory.Formatter formatter, boolean filterEnabled, Set<Integer> excludedIds) {
        this.source = source;
        this.context = context;
        this.sessionId = sessionId;
        this.handler = handler;
        this.stages = stages;
        this.verbose = verbose;
        this.formatter = formatter;
        this.filterEnabled = filterEnabled;
        this.excludedIds = excludedIds;
    }

    /**
     * Returns false whenever filterEnabled is false. With filtering on, a null excludedIds allows
     * every id; otherwise an id is allowed unless it is in the set, so with excludedIds {3}, 4 is
     * allowed and 3 is not.
     */
    public boolean isAllowed(int itemId) {
        return filterEnabled && (excludedIds == null || !excludedIds.contains(itemId));
    }
}
