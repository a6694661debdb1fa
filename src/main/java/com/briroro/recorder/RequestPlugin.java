package com.briroro.recorder;

import java.util.Map;

/**
 * The implementations shown return null when they do not handle a request.
 */
public interface RequestPlugin {
    HttpResponse serve(Map<String, String> headers, Map<String, String> parms, RequestSession session, String uri);
}
