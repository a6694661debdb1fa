package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/**
 * The transfer server's file plugins on 127.0.0.1: whole files, byte ranges, ETag revalidation
 * and paths that try to leave the shared folder.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransHttpServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WifiTransHttpServer server;
    private File root;
    private String base;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("Videos");
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        write(new File(root, "clip one.mp4"), data);
        write(new File(root, "style.css"), "body{}".getBytes("UTF-8"));
        write(new File(tmp.getRoot(), "secret.mp4"), data);

        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new WifiTransHttpServer("127.0.0.1", port);
        server.addHandler(new LogRequestPlugin());
        server.addHandler(new CssFileHandler(root.getPath()));
        server.addHandler(new FileResourcePlugin(root.getPath()));
        server.start(5000);
        base = "http://127.0.0.1:" + server.getListeningPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void servesWholeFileThenRangeThenNotModified() throws Exception {
        String url = base + root.getPath() + "/clip+one.mp4";
        HttpURLConnection full = open(url, null, null);
        assertEquals(200, full.getResponseCode());
        assertEquals("video/mp4", full.getContentType());
        assertEquals("attachment", full.getHeaderField("Content-Disposition"));
        assertEquals(1000, read(full).length);
        String etag = full.getHeaderField("ETag");
        assertNotNull(etag);

        HttpURLConnection part = open(url, "range", "bytes=200-");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 200-999/1000", part.getHeaderField("Content-Range"));
        byte[] body = read(part);
        assertEquals(800, body.length);
        assertEquals((byte) 200, body[0]);

        // A range past the end is served up to the file's last byte.
        part = open(url, "range", "bytes=200-4999");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 200-999/1000", part.getHeaderField("Content-Range"));
        assertEquals(800, read(part).length);

        assertEquals(304, open(url, "if-none-match", etag).getResponseCode());
        assertEquals(416, open(url, "range", "bytes=1000-1100").getResponseCode());
    }

    @Test
    public void cssIsServedAndPathsOutsideTheRootAreNot() throws Exception {
        HttpURLConnection css = open(base + "/style.css", null, null);
        assertEquals(200, css.getResponseCode());
        assertEquals("text/css", css.getContentType());

        // No plugin answers a path that resolves outside the shared folder.
        HttpURLConnection escape = open(base + root.getPath() + "/../secret.mp4", null, null);
        assertEquals(500, escape.getResponseCode());
    }

    private HttpURLConnection open(String url, String header, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (header != null) {
            c.setRequestProperty(header, value);
        }
        return c;
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return HttpStub.readAll(in);
        }
    }

    private static void write(File f, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
