/*
 * Request handler that copies ten bundled web files into the Wi-Fi transfer asset directory on
 * every request, then returns null so the server passes the same request to later handlers. The
 * copier remembers names, so only the first request per handler rewrites the files; later requests
 * restore only files that have gone missing.
 */
package com.briroro.recorder;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Map;

public class WifiTransAssetHandler implements RequestPlugin {

    private AssetCopier copier = new AssetCopier();

    @Override
    public Response serve(Map<String, String> headers, Map<String, String> params,
                            IHTTPSession session, String uri) {
        copyAssets();
        return null;
    }

    private void copyAssets() {
        copier.copyAsset("style.css", getTemplate());
        copier.copyAsset("jquery-3.1.1.js", getTemplate());
        copier.copyAsset("script.js", getTemplate());
        copier.copyAsset("fenix_wifi_labe.jpg", getTemplate());
        copier.copyAsset("fenix_wifi_video_normal.png", getTemplate());
        copier.copyAsset("fenix_wifi_video_selected.png", getTemplate());
        copier.copyAsset("fenix_wifi_image_normal.png", getTemplate());
        copier.copyAsset("fenix_wifi_image_selected.png", getTemplate());
        copier.copyAsset("fenix_wifi_button1.png", getTemplate());
        copier.copyAsset("fenix_wifi_button2.png", getTemplate());
    }

    private String getTemplate() {
        return StoragePaths.wifiTrans.getAssetCopyDir();
    }

}
