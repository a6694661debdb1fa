package com.briroro.recorder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Twitch API v5 ("kraken", tests only): ingest servers, the signed-in user's
 * channel with its stream key and logo, channel updates (title and game), the live stream's viewers and the
 * game search, kept in memory. Channel calls need "Authorization: OAuth <token>".
 * The app reaches it through the system property fenix.twitch.base.
 */
public class TwitchApiStub extends HttpStub {
    public volatile String token = "twitch-token";
    public final String ingestTemplate;
    public volatile String title = "";
    public volatile String game = "";
    public volatile Integer viewers;
    public final List<String> games = new ArrayList<>();
    /** The channel's logo picture (PNG bytes). */
    public volatile byte[] logo;

    public TwitchApiStub(String ingestTemplate) throws IOException {
        this.ingestTemplate = ingestTemplate;
    }

    public String apiBase() {
        return baseUrl() + "kraken/";
    }

    private JsonObject channel() {
        JsonObject c = new JsonObject();
        c.addProperty("_id", "42");
        c.addProperty("name", "standin");
        c.addProperty("display_name", "Stand-in");
        c.addProperty("email", "standin@127.0.0.1");
        c.addProperty("logo", baseUrl() + "logo.png");
        c.addProperty("url", "https://www.twitch.tv/standin");
        c.addProperty("stream_key", "live_42_key");
        c.addProperty("status", title);
        c.addProperty("game", game);
        return c;
    }

    @Override
    protected synchronized Object[] handle(Call c) {
        if (c.path.equals("logo.png") && logo != null) {
            return reply(200, logo);
        }
        if (!c.path.startsWith("kraken/")) {
            return reply(404, null);
        }
        String p = c.path.substring("kraken/".length());
        if (p.equals("ingests")) {
            JsonObject ingest = new JsonObject();
            ingest.addProperty("_id", 1);
            ingest.addProperty("name", "Stand-in ingest");
            ingest.addProperty("default", true);
            ingest.addProperty("availability", 1.0);
            ingest.addProperty("url_template", ingestTemplate);
            JsonArray list = new JsonArray();
            list.add(ingest);
            JsonObject root = new JsonObject();
            root.add("ingests", list);
            return reply(200, root);
        }
        if (p.equals("search/games")) {
            JsonArray list = new JsonArray();
            String query = c.query.getOrDefault("query", "").toLowerCase();
            for (String name : games) {
                if (name.toLowerCase().contains(query)) {
                    JsonObject box = new JsonObject();
                    box.addProperty("medium", baseUrl() + "box/" + list.size() + ".jpg");
                    JsonObject g = new JsonObject();
                    g.addProperty("name", name);
                    g.add("box", box);
                    list.add(g);
                }
            }
            JsonObject root = new JsonObject();
            root.add("games", list);
            return reply(200, root);
        }
        if (p.startsWith("streams/")) {
            JsonObject root = new JsonObject();
            if (viewers == null) {
                root.add("stream", null);
            } else {
                JsonObject stream = new JsonObject();
                stream.addProperty("viewers", viewers);
                root.add("stream", stream);
            }
            return reply(200, root);
        }
        if (!("OAuth " + token).equals(c.header("Authorization"))) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "Unauthorized");
            err.addProperty("status", 401);
            err.addProperty("message", "invalid oauth token");
            return reply(401, err);
        }
        if (p.equals("channel")) {
            return reply(200, channel());
        }
        if (p.equals("channels/42") && c.method.equals("PUT")) {
            JsonObject update = c.json().getAsJsonObject("channel");
            if (update != null && update.has("status")) {
                title = update.get("status").getAsString();
            }
            if (update != null && update.has("game")) {
                game = update.get("game").getAsString();
            }
            return reply(200, channel());
        }
        return reply(404, null);
    }
}
