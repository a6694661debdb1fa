package com.briroro.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** DownloadRequest on a local HTTP server: the ".recf" temp file, progress, and failures. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRequestTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private final byte[] data = new byte[64 * 1024];

    private final List<Integer> progress = new ArrayList<>();
    private String success;
    private String failure;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private DownloadCallback callback() {
        return new DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int p) {
                progress.add(p);
            }

            @Override
            public void onSuccess(String path) {
                success = path;
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFail(String error) {
                failure = error;
            }
        };
    }

    private void awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (success == null && failure == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadsThroughTempFileWithProgress() throws Exception {
        File target = new File(tmp.getRoot(), "music/clip.mp4");
        new DownloadRequest(base + "/clip.mp4", target.getPath(), callback()).start();
        awaitResult();

        assertNull(failure);
        assertEquals(target.getPath(), success);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".recf").exists());
        assertFalse(progress.isEmpty());
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void existingFileIsReportedWithoutDownload() throws Exception {
        File target = tmp.newFile("already.mp4");
        new DownloadRequest(base + "/missing", target.getPath(), callback()).start();
        awaitResult();

        assertEquals(target.getPath(), success);
        assertTrue(progress.isEmpty());
    }

    @Test
    public void errorReplyFailsAndLeavesNoFile() throws Exception {
        File target = new File(tmp.getRoot(), "gone.mp4");
        new DownloadRequest(base + "/missing", target.getPath(), callback()).start();
        awaitResult();

        assertNotNull(failure);
        assertNull(success);
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".recf").exists());
    }
}
