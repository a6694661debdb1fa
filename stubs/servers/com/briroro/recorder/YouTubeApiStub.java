package com.briroro.recorder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the YouTube Data API v3 and its upload endpoint (tests only): the signed-in user's
 * channel, one persistent broadcast bound to one stream (ready again once a live ends), broadcast
 * updates and transitions, the stream's ingestion address, live viewers, chat messages, recent
 * subscribers and thumbnails, all kept in memory between calls. Requests need
 * "Authorization: Bearer <token>".
 * The app reaches it through the system properties fenix.youtube.base and fenix.youtube.upload.
 */
public class YouTubeApiStub extends HttpStub {
    private static final List<String> LIFE_CYCLE = Arrays.asList("ready", "testing", "live", "complete");
    public volatile String token = "token-1";
    public final Map<String, JsonObject> broadcasts = new LinkedHashMap<>();
    public final Map<String, JsonObject> streams = new LinkedHashMap<>();
    public final List<JsonObject> chat = new ArrayList<>();
    public final Map<String, byte[]> thumbnails = new LinkedHashMap<>();
    public final List<String> subscribers = new ArrayList<>();
    public volatile int concurrentViewers;
    /** Ids of the broadcasts whose lives have ended, in order. */
    public final List<String> completed = new ArrayList<>();
    private final Map<String, String> uploads = new LinkedHashMap<>();
    private int nextId = 1;

    public YouTubeApiStub(String ingestionAddress, String streamName) throws IOException {
        JsonObject broadcast = new JsonObject();
        broadcast.addProperty("id", "broadcast-1");
        JsonObject snippet = new JsonObject();
        snippet.addProperty("title", "");
        snippet.addProperty("channelId", "channel-1");
        snippet.addProperty("liveChatId", "chat-1");
        broadcast.add("snippet", snippet);
        JsonObject details = new JsonObject();
        details.addProperty("boundStreamId", "stream-1");
        details.addProperty("enableEmbed", true);
        broadcast.add("contentDetails", details);
        JsonObject status = new JsonObject();
        status.addProperty("lifeCycleStatus", "ready");
        status.addProperty("privacyStatus", "public");
        broadcast.add("status", status);
        broadcasts.put("broadcast-1", broadcast);
        JsonObject ingestion = new JsonObject();
        ingestion.addProperty("streamName", streamName);
        ingestion.addProperty("ingestionAddress", ingestionAddress);
        JsonObject cdn = new JsonObject();
        cdn.add("ingestionInfo", ingestion);
        JsonObject stream = new JsonObject();
        stream.addProperty("id", "stream-1");
        stream.add("cdn", cdn);
        streams.put("stream-1", stream);
    }

    /** Base URL of the Data API (…/youtube/v3/). */
    public String apiBase() {
        return baseUrl() + "youtube/v3/";
    }

    public String uploadBase() {
        return baseUrl() + "upload/youtube/v3/";
    }

    private static JsonObject list(Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        JsonObject root = new JsonObject();
        root.add("items", array);
        return root;
    }

    @Override
    protected synchronized Object[] handle(Call c) {
        if (!("Bearer " + token).equals(c.header("Authorization"))) {
            return reply(401, error(401, "Invalid Credentials", "authError"));
        }
        String p = c.path;
        if (p.startsWith("upload/youtube/v3/thumbnails/set")) {
            return thumbnail(c);
        }
        if (!p.startsWith("youtube/v3/")) {
            return reply(404, error(404, "Not Found", "notFound"));
        }
        p = p.substring("youtube/v3/".length());
        if (p.equals("liveBroadcasts") && c.method.equals("GET")) {
            if (c.query.containsKey("id")) {
                JsonObject b = broadcasts.get(c.query.get("id"));
                return reply(200, list(b == null ? new ArrayList<>() : Arrays.asList(b)));
            }
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject b : broadcasts.values()) {
                if ("true".equals(c.query.get("mine"))) {
                    mine.add(b);
                }
            }
            return reply(200, list(mine));
        }
        if (p.equals("liveBroadcasts") && c.method.equals("PUT")) {
            JsonObject update = c.json();
            JsonObject b = update.has("id") ? broadcasts.get(update.get("id").getAsString()) : null;
            if (b == null) {
                return reply(404, error(404, "Broadcast not found", "liveBroadcastNotFound"));
            }
            for (String part : new String[]{"snippet", "contentDetails", "status"}) {
                if (update.has(part) && update.get(part).isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : update.getAsJsonObject(part).entrySet()) {
                        if (!e.getKey().equals("lifeCycleStatus")) {
                            b.getAsJsonObject(part).add(e.getKey(), e.getValue());
                        }
                    }
                }
            }
            return reply(200, b);
        }
        if (p.equals("liveBroadcasts/transition")) {
            JsonObject b = broadcasts.get(c.query.get("id"));
            if (b == null) {
                return reply(404, error(404, "Broadcast not found", "liveBroadcastNotFound"));
            }
            JsonObject status = b.getAsJsonObject("status");
            int from = LIFE_CYCLE.indexOf(status.get("lifeCycleStatus").getAsString());
            int to = LIFE_CYCLE.indexOf(c.query.get("broadcastStatus"));
            if (to <= from) {
                return reply(403, error(403, "Invalid transition", "invalidTransition"));
            }
            status.addProperty("lifeCycleStatus", c.query.get("broadcastStatus"));
            if (to < LIFE_CYCLE.size() - 1) {
                return reply(200, b);
            }
            // the live has ended: the channel's persistent broadcast is ready again for the next one
            completed.add(b.get("id").getAsString());
            JsonObject ended = b.deepCopy();
            status.addProperty("lifeCycleStatus", "ready");
            return reply(200, ended);
        }
        if (p.equals("liveStreams")) {
            JsonObject s = streams.get(c.query.get("id"));
            return reply(200, list(s == null ? new ArrayList<>() : Arrays.asList(s)));
        }
        if (p.equals("videos")) {
            JsonObject details = new JsonObject();
            details.addProperty("concurrentViewers", String.valueOf(concurrentViewers));
            JsonObject video = new JsonObject();
            video.addProperty("id", c.query.get("id"));
            video.add("liveStreamingDetails", details);
            return reply(200, list(broadcasts.containsKey(c.query.get("id")) ? Arrays.asList(video) : new ArrayList<>()));
        }
        if (p.equals("channels")) {
            JsonObject snippet = new JsonObject();
            snippet.addProperty("title", "Stand-in channel");
            JsonObject channel = new JsonObject();
            channel.addProperty("id", "channel-1");
            channel.add("snippet", snippet);
            return reply(200, list(Arrays.asList(channel)));
        }
        if (p.equals("subscriptions")) {
            List<JsonObject> items = new ArrayList<>();
            int max = Integer.parseInt(c.query.getOrDefault("maxResults", "5"));
            for (int i = subscribers.size() - 1; i >= 0 && items.size() < max; i--) {
                JsonObject s = new JsonObject();
                s.addProperty("title", subscribers.get(i));
                s.addProperty("channelId", "subscriber-" + i);
                JsonObject item = new JsonObject();
                item.add("subscriberSnippet", s);
                items.add(item);
            }
            return reply(200, list(items));
        }
        if (p.equals("liveChat/messages") && c.method.equals("POST")) {
            JsonObject message = c.json();
            JsonObject snippet = message.getAsJsonObject("snippet");
            if (snippet == null || !"chat-1".equals(snippet.get("liveChatId").getAsString())) {
                return reply(403, error(403, "Live chat not found", "liveChatNotFound"));
            }
            message.addProperty("id", "message-" + nextId++);
            snippet.addProperty("displayMessage", snippet.getAsJsonObject("textMessageDetails").get("messageText").getAsString());
            snippet.addProperty("type", "textMessageEvent");
            if (!message.has("authorDetails")) {
                JsonObject author = new JsonObject();
                author.addProperty("displayName", "Stand-in channel");
                message.add("authorDetails", author);
            }
            chat.add(message);
            return reply(200, message);
        }
        return reply(404, error(404, "Not Found", "notFound"));
    }

    /** Resumable upload: the first POST returns the session URL, the PUT to it carries the image. */
    private Object[] thumbnail(Call c) {
        if (c.query.containsKey("upload_id")) {
            String videoId = uploads.remove(c.query.get("upload_id"));
            if (videoId == null) {
                return reply(404, error(404, "Upload not found", "notFound"));
            }
            thumbnails.put(videoId, c.body);
            JsonObject image = new JsonObject();
            image.addProperty("url", baseUrl() + "thumbnails/" + videoId + ".jpg");
            JsonObject set = new JsonObject();
            set.add("default", image);
            JsonArray items = new JsonArray();
            items.add(set);
            JsonObject root = new JsonObject();
            root.addProperty("kind", "youtube#thumbnailSetResponse");
            root.add("items", items);
            return reply(200, root);
        }
        String videoId = c.query.get("videoId");
        if (!broadcasts.containsKey(videoId)) {
            return reply(404, error(404, "Video not found", "videoNotFound"));
        }
        String id = "u" + nextId++;
        uploads.put(id, videoId);
        if (!"resumable".equals(c.query.get("uploadType"))) {
            return thumbnail(withUpload(c, id));
        }
        c.exchange.getResponseHeaders().set("Location", uploadBase() + "thumbnails/set?upload_id=" + id);
        return reply(200, null);
    }

    private static Call withUpload(Call c, String id) {
        c.query.put("upload_id", id);
        return c;
    }
}
