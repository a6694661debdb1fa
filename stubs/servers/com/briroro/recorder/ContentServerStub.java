package com.briroro.recorder;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's content backend (tests only): serves the theme packages and answers the
 * app update check (api/update/check) from what the test gives it.
 */
public class ContentServerStub extends HttpStub {
    private final Map<String, String> files = new HashMap<>();
    public int latestVersionCode;
    public int minVersionCode;

    public ContentServerStub() throws IOException {
        super();
    }

    /** Publishes a theme package and returns the URL the theme list names for it. */
    public String putTheme(String id, int versionCode, String content) {
        String path = "themes/" + id + "/" + versionCode + ".THEME";
        synchronized (files) {
            files.put(path, content);
        }
        return baseUrl() + path;
    }

    @Override
    protected Object[] handle(Call call) {
        if (call.path.startsWith("themes/")) {
            String content;
            synchronized (files) {
                content = files.get(call.path);
            }
            return content == null ? reply(404, null) : reply(200, content);
        }
        if (call.path.equals("api/update/check")) {
            JsonObject body = new JsonObject();
            body.addProperty("versionCode", latestVersionCode);
            body.addProperty("minVersionCode", minVersionCode);
            return reply(200, body);
        }
        return reply(404, null);
    }
}
