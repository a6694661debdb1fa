/*
 * NanoHTTPD server that hands each request to its registered handlers in the order they were
 * added.
 */
package com.briroro.recorder;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiTransHttpServer extends NanoHTTPD {

    private List<RequestPlugin> handlers;

    public WifiTransHttpServer(String host, int port) {
        super(host, port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        Map<String, String> parameters = session.getParms();
        String uri = session.getUri();
        Response response = null;
        // The first handler that returns a response wins.
        for (RequestPlugin handler:handlers) {
            response = handler.serve(headers, parameters, session, uri);
            if (response != null) {
                break;
            }
        }
        // Returns null when no handler answered.
        return response;
    }

    /**
     * Null plugins are dropped, and the list is created on the first add; the order of addHandler
     * calls fixes the order in which requests are tried.
     */
    public void addHandler(RequestPlugin plugin) {
        if (plugin == null) {
            return;
        }
        if (handlers == null) {
            handlers = new ArrayList<>();
        }
        handlers.add(plugin);
    }

}
