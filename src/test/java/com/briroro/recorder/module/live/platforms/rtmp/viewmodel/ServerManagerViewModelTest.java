package com.briroro.recorder.module.live.platforms.rtmp.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.briroro.recorder.RtmpServer;
import com.briroro.recorder.module.live.platforms.rtmp.model.RtmpDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerManagerViewModelTest {

    private static RtmpServer server(String url, int state) {
        RtmpServer s = new RtmpServer();
        s.setCustomNameId(state == 1 ? 3 : 7);
        s.setServerUrl(url);
        s.setPassword("key");
        s.setState(state);
        return s;
    }

    @Test
    public void serversAreKeptInRoomAndOneStaysDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerManagerViewModel model = new ServerManagerViewModel(app);
        List<RtmpServer>[] seen = new List[1];
        model.getServerList().observeForever(list -> seen[0] = list);
        for (RtmpServer s : new RtmpServer[]{server("rtmp://a/live", 1), server("rtmps://b/app", 0)}) {
            CountDownLatch done = new CountDownLatch(1);
            model.addServer(s, ok -> {
                assertTrue(ok);
                done.countDown();
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        long end = System.currentTimeMillis() + 5000;
        while ((seen[0] == null || seen[0].size() < 2) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(2, seen[0].size());
        assertEquals("rtmp://a/live", model.findDefaultServer(seen[0]).getServerUrl());
        assertEquals(8, model.nextSortIndex(seen[0]));

        // deleting the default promotes the first remaining server
        model.refreshActiveServer(model.findDefaultServer(seen[0]));
        end = System.currentTimeMillis() + 5000;
        int state = 0;
        while (state != 1 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            try (Cursor c = RtmpDatabase.getInstance(app).query("SELECT state FROM rtmp", null)) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                state = c.getInt(0);
            }
        }
        assertEquals(1, state);
        assertEquals("rtmp_server.db", RtmpDatabase.getInstance(app).getOpenHelper().getDatabaseName());
    }
}
