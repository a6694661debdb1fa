/*
 * Fluent request contract: set the permissions and a no-argument listener, then call execute().
 */
package com.briroro.recorder;

public interface RequestChain {
    RequestChain setPermissions(String[] permissions);
    RequestChain setListener(Listener listener);
    void execute();

    public interface Listener {
        void onAction();
    }
}
