/*
 * Lets a screen list, add, delete and switch the active RTMP server; a server counts as active
 * when its state is 1. It takes the DAO from the shared RtmpDatabase, wraps it in a repository and
 * exposes the stored rows as one cached LiveData. Inserts and activation run through ThreadUtils
 * off the caller's thread and read the current list from that LiveData. Deletion runs on the
 * calling thread.
 */
package com.briroro.recorder.module.live.platforms.rtmp.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import com.briroro.recorder.RtmpServer;
import com.briroro.recorder.RtmpServerDao;
import com.briroro.recorder.RtmpServerRepository;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.module.live.platforms.rtmp.model.RtmpDatabase;

import java.util.List;

public class ServerManagerViewModel extends AndroidViewModel {

    private RtmpServerDao serverInfoDao;
    private RtmpServerRepository repository;
    private LiveData<List<RtmpServer>> serverList;


    public ServerManagerViewModel(Application application) {
        super(application);
        serverInfoDao = RtmpDatabase.getInstance(application.getApplicationContext()).serverInfoDao();
        repository = new RtmpServerRepository(serverInfoDao);
    }

    public LiveData<List<RtmpServer>> getServerList() {
        // The repository query is made once, so every caller observes the same LiveData.
        if (serverList == null) {
            serverList = repository.loadAll();
        }
        return serverList;
    }

    public void addServer(final RtmpServer streamServer, final ResultCallback resultCallback) {
        ThreadUtils.runAsync(() -> insertServer(streamServer, resultCallback));
    }

    private void insertServer(RtmpServer streamServer, ResultCallback resultCallback) {
        // A returned row id of -1 is reported as failure and any other value as success; with a
        // null callback the outcome is dropped.
        long inserted = repository.insert(streamServer);
        if (resultCallback != null) {
            resultCallback.onResult(inserted != -1);
        }
    }

    /**
     * Only when a row was really removed and it was the active one does it schedule, 200 ms later,
     * promoting the first listed server.
     */
    public void refreshActiveServer(RtmpServer streamServer) {
        int deleteNum = repository.delete(streamServer);
        if (deleteNum > 0) {
            if (streamServer.getState() == 1) {
                ThreadUtils.runAsyncDelayed(this::activateFirstServer, 200);
            }
        }
    }

    private void activateFirstServer() {
        // getValue is null until the LiveData has delivered a list; then nothing changes.
        List<RtmpServer> serverInfos = getServerList().getValue();
        if (serverInfos != null && serverInfos.size() > 0) {
            RtmpServer activeServer = serverInfos.get(0);
            activeServer.setState(1);
            repository.update(new RtmpServer[]{activeServer});
        }
    }

    public void activateServerAsync(final RtmpServer server) {
        ThreadUtils.runAsync(() -> activateServer(server));
    }

    private void activateServer(final RtmpServer server) {
        List<RtmpServer> serverList = getServerList().getValue();
        // Sets state 1 on rows whose sid equals the chosen one and 0 on all others, then writes
        // the whole list back in one update. Nothing happens if the list is unloaded or empty.
        if (serverList != null && serverList.size() > 0) {
            for (RtmpServer streamServer : serverList) {
                if (server.getSid() == streamServer.getSid()) {
                    streamServer.setState(1);
                } else {
                    streamServer.setState(0);
                }
            }
            repository.update(serverList.toArray(new RtmpServer[serverList.size()]));
        }
    }

    public int nextSortIndex(List<RtmpServer> streamServerList) {
        // Returns one past the highest customNameId, or 1 for a null or empty list; ids 1, 3 and 2
        // give 4.
        if (streamServerList == null || streamServerList.isEmpty()) {
            return 1;
        }
        int maxSort = 0;
        for (RtmpServer streamServer : streamServerList) {
            maxSort = Math.max(maxSort, streamServer.getCustomNameId());
        }
        return maxSort + 1;
    }

    public RtmpServer findDefaultServer(List<RtmpServer> streamServers) {
        // Prefers the first row with state 1, falls back to the first row when none is active, and
        // returns null only for a null or empty list.
        if (streamServers != null && streamServers.size() > 0) {
            for (RtmpServer streamServer : streamServers) {
                if (streamServer.getState() == 1) {
                    return streamServer;
                }
            }
            return streamServers.get(0);
        }
        return null;
    }

    public interface ResultCallback {
        void onResult(boolean isOk);
    }
}
