/*
 * Passes each storage call straight through to the RtmpServerDao it is given, adding no caching,
 * threading or checks, so callers get the DAO's own results and exceptions.
 */
package com.briroro.recorder;

import android.arch.lifecycle.LiveData;

import java.util.List;

public class RtmpServerRepository {
    private RtmpServerDao dao;

    public RtmpServerRepository(RtmpServerDao dao) {
        this.dao = dao;
    }

    public LiveData<List<RtmpServer>> loadAll() {
        return dao.loadAll();
    }

    public long insert(RtmpServer server) {
        return dao.insert(server);
    }

    public int delete(RtmpServer server) {
        return dao.delete(server);
    }

    public void update(RtmpServer...servers) {
        dao.update(servers);
    }
}
