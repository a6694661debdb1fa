/*
 * Logs the "report" header for URIs starting with "/report" and returns null for every request, so
 * it never produces a response; uri must be non-null.
 */
package com.briroro.recorder;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Map;

public class ReportPlugin implements RequestPlugin {
    @Override
    public Response serve(Map<String, String> headers, Map<String, String> parms, IHTTPSession session, String uri) {
        if (uri.startsWith("/report")) {
            String action = headers.get("report");
            if (action != null) {
                Logger.log("ReportActionPlugin", "action:" + action);
            }
        }
        return null;
    }
}
