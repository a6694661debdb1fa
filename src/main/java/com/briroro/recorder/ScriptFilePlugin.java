/*
 * Serves only URIs ending in ".js" as text/javascript, resolving them against rootPath and
 * rejecting any outside it before reusing the parent's range-aware serveFile. Unlike the parent,
 * it does not decode the URI or add an attachment header.
 */
package com.briroro.recorder;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.util.Map;

public class ScriptFilePlugin extends FileResourcePlugin {
    public ScriptFilePlugin(String rootPath) {
        super(rootPath);
    }

    @Override
    public Response serve(Map<String, String> headers, Map<String, String> parms, IHTTPSession session, String uri) {
        if (!uri.endsWith(".js")) {
            return null;
        }
        // A missing file is not checked here; opening it in serveFile fails and yields a 403.
        File file = new File(rootPath, uri);
        if (!isInsideRoot(file)) {
            return null;
        }
        return serveFile(uri, headers, file, "text/javascript");
    }
}
