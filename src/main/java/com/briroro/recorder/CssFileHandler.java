/*
 * Serves URIs ending in ".css" from a root directory as text/css. It returns null for other URIs,
 * or for paths resolving outside the root, so the next handler can try.
 */
package com.briroro.recorder;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class CssFileHandler extends FileResourcePlugin {

    public CssFileHandler(String rootPath) {
        super(rootPath);
    }

    @Override
    public Response serve(Map<String, String> headers, Map<String, String> params,
                     IHTTPSession session, String uri) {
        if (uri.endsWith("" + ".css")) {
            File file = new File(rootPath, uri);
            if (!isInsideRoot(file)) {
                return null;
            }
            return serveFile(uri, headers, file, "text/css");
        } else {
            return null;
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. With root /w,
     * /w/a.css passes but /wx/a.css fails, because the prefix keeps the trailing separator; an
     * IOException counts as outside.
     */
    protected boolean isInsideRoot(File file) {
        try {
            String base = new File(rootPath, "").getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
