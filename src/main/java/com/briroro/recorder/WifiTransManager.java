/*
 * Lazily created singleton that owns at most one running transfer server. start builds the handler
 * chain and tries to bind; on failure it retries up to three more times on higher ports. stop
 * shuts the server down and clears the reference, so start can run again. getHost and getPort
 * report the running server, or "" and 0 when there is none.
 */
package com.briroro.recorder;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.IOException;

public class WifiTransManager {

    private static WifiTransManager _instance;
    /**
     * Upper bound of the random multiplier applied to 100 when shifting the port on a retry.
     */
    private static final int ADDITIVE_RANDOM = 5;

    private WifiTransHttpServer mServer;

    public static WifiTransManager getInstance() {
        synchronized (WifiTransManager.class) {
            if (_instance == null) {
                _instance = new WifiTransManager();
            }
        }
        return _instance;
    }

    public void start(String host, int port) {
        if (mServer != null) {
            return;
        }
        startWithRetry(host, port, 3);
    }

    private void startWithRetry(String host, int port, int retries) {
        WifiTransHttpServer server = new WifiTransHttpServer(host, port);
        server.addHandler(new LogRequestPlugin());
        // Handlers are tried in this order, so the asset-copy handler runs on every request ahead
        // of the CSS and script handlers; the transfer plugin only sees requests that no earlier
        // handler answered.
        server.addHandler(new WifiTransAssetHandler());
        server.addHandler(new ReportPlugin());
        String template = StoragePaths.wifiTrans.getWebRootDir();
        // Without a web root nothing is started and mServer stays null.
        if (template == null) {
            ToastUtils.showLongToast(R.string.fenix_cut_video_no_space);
            return;
        }
        server.addHandler(new CssFileHandler(template));
        server.addHandler(new ScriptFilePlugin(template));
        for (String dir : StoragePaths.wifiTrans.getMediaDirs()) {
            server.addHandler(new FileResourcePlugin(dir));
        }
        server.addHandler(new WifiTransferPlugin(host, port));
        try {
            // NanoHTTPD's socket read timeout, 10 000 ms. mServer is set only after start
            // succeeds.
            server.start(10 * 1000);
            mServer = server;
        } catch (IOException e) {
            if (retries > 0) {
                // Retry on a randomly shifted port.
                int additive = (int) (Math.random() * ADDITIVE_RANDOM + 1);
                startWithRetry(host, port + additive * 100, retries - 1);
            } else {
                AnalyticsReporter.reportCrash(e);
            }
        }
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
        mServer = null;
    }

    public String getHost() {
        if (mServer != null) {
            return mServer.getHostname();
        }
        return "";
    }

    public int getPort() {
        if (mServer != null) {
            return mServer.getListeningPort();
        }
        return 0;
    }

}
