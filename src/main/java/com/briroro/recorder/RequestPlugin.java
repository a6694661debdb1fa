/*
 * Contract for an HTTP request handler: serve returns a NanoHTTPD response, or null when it does
 * not answer the request.
 */
package com.briroro.recorder;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Map;

public interface RequestPlugin {
    Response serve(Map<String, String> headers, Map<String, String> parms, IHTTPSession session, String uri);
}
