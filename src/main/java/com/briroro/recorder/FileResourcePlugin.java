/*
 * Serves files under rootPath through the embedded NanoHTTPD server as download attachments. serve
 * filters URIs, strips the root prefix and URL-decodes the rest. It then checks that the result is
 * a regular file inside the root before passing it to serveFile. serveFile computes an ETag and
 * handles byte ranges, If-Range and If-None-Match, answering 200, 206, 304 or 416, or 403 when
 * reading fails. Returning null means this plugin gives no response; subclasses reuse isInsideRoot
 * and serveFile.
 */
package com.briroro.recorder;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.IStatus;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class FileResourcePlugin implements RequestPlugin {
    /**
     * Directory that served paths are resolved against; null makes serve return null.
     */
    protected String rootPath;

    public FileResourcePlugin(String rootPath) {
        this.rootPath = rootPath;
    }

    @Override
    public Response serve(Map<String, String> headers, Map<String, String> parms, IHTTPSession session, String uri) {
        if (rootPath == null) {
            return null;
        }

        // Only URIs containing the asset marker or the root path itself are handled.
        if (!uri.contains("webservice_asset") && !uri.contains(rootPath)) {
            return null;
        }

        //对路径进行URLEncode，所以在这里要decode
        uri = uri.trim();
        // Removes every occurrence of rootPath before decoding, e.g. "/sdcard/rec/a%20b.mp4" with
        // root "/sdcard/rec" becomes "/a%20b.mp4", then "/a b.mp4".
        uri = uri.replace(rootPath, "");
        try {
            uri = URLDecoder.decode(uri, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        // The decoded remainder is appended to rootPath again, so the checks run against the real
        // filesystem path.
        File wwwRoot = new File(rootPath + uri);
        if (!wwwRoot.exists() || !wwwRoot.isFile() || !isInsideRoot(wwwRoot)) {
            return null;
        }

        File file = new File(rootPath + uri);
        Response fileResponse = serveFile(uri, headers, wwwRoot, getMimeType(file));
        // An attachment disposition makes browsers download the file instead of displaying it.
        fileResponse.addHeader("Content-Disposition", "attachment");
        return fileResponse;
    }

    // Keeps requests with ".." segments from reaching files outside the root directory
    protected boolean isInsideRoot(File file) {
        // With no root configured every file is accepted.
        if (rootPath == null) {
            return true;
        }
        try {
            String root = new File(rootPath).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator stops a sibling like "/data/rec2" from matching the root
            // "/data/rec".
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.equals(root) || path.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as outside the root.
            return false;
        }
    }

    protected String getMimeType(File file) {
        String filename = file.getName();
        // Matches on the name ending only, with no dot check; unknown endings get an empty MIME
        // type.
        if (filename.endsWith("mp4")) {
            return "video/mp4";
        } else if (filename.endsWith("jpg") || filename.endsWith("jpeg")) {
            return "image/jpeg";
        } else if (filename.endsWith("png")) {
            return "image/png";
        } else if (filename.endsWith("gif")) {
            return "image/gif";
        }
        return "";
    }

    protected Response serveFile(String uri, Map<String, String> header, File file, String mime) {
        Response res;
        try {
            // Calculate etag
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // -1 marks an open end; it is clamped to the last byte further down.
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // "bytes=100-" sets startFrom 100 and the empty end fails to parse,
                        // leaving endAt -1; "bytes=-500" has minus 0, so the defaults stay and the
                        // whole file goes out as a 206.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            String ifRange = header.get("if-range");
            // An If-Range that differs from the ETag drops the range and leads to a full or
            // not-modified response.
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));
            boolean hasIfNoneMatch = header.containsKey("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching = hasIfNoneMatch && ("*".equals(header.get("if-none-match")) || etag.equals(header.get("if-none-match")));

            long fileLen = file.length();
            // JPEG and PNG always get a full 200, ignoring ranges and conditional headers.
            if ("image/jpeg".equals(mime) || "image/png".equals(mime)) {
                res = buildFileResponse(file, mime);
                res.addHeader("Content-Length", "" + fileLen);
                res.addHeader("ETag", etag);
            } else {
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                    // return the partial content
                    if (headerIfNoneMatchPresentAndMatching) {
                        res = createResponse(Status.NOT_MODIFIED, mime, "");
                        res.addHeader("ETag", etag);
                    } else {
                        // E.g. fileLen 1000 and "bytes=200-": endAt clamps to 999, newLen is 800,
                        // Content-Range is "bytes 200-999/1000".
                        if (endAt < 0 || endAt >= fileLen) {
                            endAt = fileLen - 1;
                        }
                        long newLen = endAt - startFrom + 1;
                        // An end before the start, such as "bytes=500-100", yields a zero-length
                        // body.
                        if (newLen < 0) {
                            newLen = 0;
                        }

                        FileInputStream fis = new FileInputStream(file);
                        // Positions the stream at the range start; the fixed-length response then
                        // reads only newLen bytes.
                        fis.skip(startFrom);

                        res = NanoHTTPD.newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, newLen);
                        res.addHeader("Accept-Ranges", "bytes");
                        res.addHeader("Content-Length", "" + newLen);
                        res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                        res.addHeader("ETag", etag);
                    }
                } else {
                    // A start at or past the end of the file gets 416 with the total size in
                    // Content-Range.
                    if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                        // return the range not satisfiable
                        res = createResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                        res.addHeader("Content-Range", "bytes */" + fileLen);
                        res.addHeader("ETag", etag);
                    } else {
                        if (range == null && headerIfNoneMatchPresentAndMatching) {
                            // full-file-fetch request
                            // would return entire file
                            res = createResponse(Status.NOT_MODIFIED, mime, "");
                            res.addHeader("ETag", etag);
                        } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                            // range request that doesn't match current etag
                            // would return entire (different) file
                            res = createResponse(Status.NOT_MODIFIED, mime, "");
                            res.addHeader("ETag", etag);
                        } else {
                            // supply the file
                            res = buildFileResponse(file, mime);
                            res.addHeader("Content-Length", "" + fileLen);
                            res.addHeader("ETag", etag);
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            // Any IOException, including a file that cannot be opened, becomes a 403.
            res = createForbiddenResponse("Reading file failed.");
        }

        return res;
    }

    /**
     * Adds Accept-Ranges so clients learn ranges are supported even on status-only replies.
     */
    public Response createResponse(IStatus status, String mimeType, String message) {
        Response res = NanoHTTPD.newFixedLengthResponse(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    protected Response createForbiddenResponse(String s) {
        return NanoHTTPD.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    /**
     * The open stream is handed to NanoHTTPD as the body of a 200 with the full file length.
     */
    private Response buildFileResponse(File file, String mime) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(file);
        Response res = NanoHTTPD.newFixedLengthResponse(Status.OK, mime, in, file.length());
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

}
