/*
 * Logs the request URI, every header and every parameter under the "LogPlugin" tag, skipping
 * whichever of them is null. It always returns null, so it never answers the request itself.
 */
package com.briroro.recorder;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Map;
import java.util.Set;

public class LogRequestPlugin implements RequestPlugin {
    @Override
    public Response serve(Map<String, String> headers, Map<String, String> parms, IHTTPSession session, String uri) {
        if (uri != null) {
            Logger.log("LogPlugin", "uri:" + uri);
        }

        if (headers != null) {
            Set<String> HeaderKeys = headers.keySet();
            Logger.log("LogPlugin", "====headers====");
            // Each entry is logged as "key:value" on its own line after a section marker.
            for (String key : HeaderKeys) {
                String value = headers.get(key);
                Logger.log("LogPlugin", key + ":" + value);
            }
        }

        if (parms != null) {
            Set<String> ParmsKeys = parms.keySet();
            Logger.log("LogPlugin", "====parms====");
            for (String key : ParmsKeys) {
                String value = parms.get(key);
                Logger.log("LogPlugin", key + ":" + value);
            }
        }
        return null;
    }
}
