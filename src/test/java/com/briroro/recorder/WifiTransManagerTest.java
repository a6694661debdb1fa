package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/**
 * The Wi-Fi transfer job as WiFiTransActivity starts it: the manager's server on 127.0.0.1 serves
 * the page listing the recordings, the page's stylesheet, and each listed file.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransManagerTest {

    @After
    public void tearDown() {
        WifiTransManager.getInstance().stop();
    }

    @Test
    public void servesThePageAndTheRecordingsItLists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoragePaths.init(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File video = new File(StoragePaths.videoDir.getPath(), "20250101_120000.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[2048]);
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        WifiTransManager manager = WifiTransManager.getInstance();
        manager.start("127.0.0.1", port);
        assertEquals(port, manager.getPort());
        String base = "http://127.0.0.1:" + port;

        String page = new String(get(base + "/"), "UTF-8");
        assertTrue(page, page.contains("20250101_120000.mp4"));
        String link = base + video.getParent() + "/20250101_120000.mp4";
        assertTrue(page, page.contains(link));
        assertTrue(page.contains(base + "/webservice_asset/style.css"));

        assertEquals(2048, get(link).length);
        HttpURLConnection css = (HttpURLConnection) new URL(base + "/webservice_asset/style.css").openConnection();
        assertEquals(200, css.getResponseCode());
        assertEquals("text/css", css.getContentType());
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return HttpStub.readAll(in);
        }
    }
}
