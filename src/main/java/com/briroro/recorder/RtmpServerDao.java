/*
 * Storage contract for RtmpServer rows: an observable load of all rows, insert, delete and batch
 * update.
 */
package com.briroro.recorder;

import android.arch.lifecycle.LiveData;

import java.util.List;

public interface RtmpServerDao {
    LiveData<List<RtmpServer>> loadAll();

    long insert(RtmpServer server);

    int delete(RtmpServer server);

    void update(RtmpServer... servers);
}
