package com.briroro.recorder;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's cloud SDK remote-config "pipes": each registered pipe id is fetched
 * from the maker's config server ("GET {base}/pipe?id=..." answering the value as text) and handed
 * to its listener. The system property "fenix.cloud.base" points it at a local stand-in server
 * (the SDK's configured baseUrl otherwise).
 */
public final class GdprReporter {
    private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor();

    private GdprReporter() {
    }

    /** Receives a pipe's value. */
    public interface PipeListener {
        void onPipeValue(String pipeId, String value);
    }

    public static String getToken(Context context) {
        return AppInfoUtils.getToken(context);
    }

    /** Fetches the pipe's value (an empty id too) in the background; no server gives nothing. */
    public static void registerPipe(final String pipeId, final PipeListener listener) {
        final String base = System.getProperty("fenix.cloud.base", AppInfoUtils.configBase());
        if (base == null) {
            return;
        }
        FETCHER.execute(() -> {
            String value = fetch(base, pipeId);
            if (value != null) {
                listener.onPipeValue(pipeId, value);
            }
        });
    }

    private static String fetch(String base, String pipeId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/pipe?id=" + URLEncoder.encode(pipeId, "UTF-8"))
                    .openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            Logger.warn("GdprReporter", "pipe " + pipeId + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
