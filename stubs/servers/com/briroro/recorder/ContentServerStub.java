package com.briroro.recorder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's content backend (tests only): serves the theme packages, the video
 * frames (api/sticker/listVideoBoardStickers and their pictures) and the camera frames' sticker
 * list (api/sticker/listBoardStickers, with their pictures), the cloud SDK's remote-config pipes
 * (pipe?id=..., e.g. the editor's intro/outro templates, with their pictures), the SDK's event
 * reports (event, gdpr: kept in reports), pages such as the FAQ, and answers the app update check
 * (api/update/check) from what the test gives it.
 */
public class ContentServerStub extends HttpStub {
    private final Map<String, String> files = new HashMap<>();
    public int latestVersionCode;
    public int minVersionCode;
    private final JsonArray stickers = new JsonArray();
    private final Map<String, byte[]> pictures = new HashMap<>();
    /** The video frames api/sticker/listVideoBoardStickers lists. */
    public final JsonArray frames = new JsonArray();
    /** The remote-config pipes' values by pipe id. */
    public final Map<String, String> pipes = new HashMap<>();
    /** The event reports received, as their JSON bodies. */
    public final List<String> reports = new ArrayList<>();

    public ContentServerStub() throws IOException {
        super();
    }

    /** Publishes a theme package and returns the URL the theme list names for it. */
    public String putTheme(String id, int versionCode, String content) {
        return putFile("themes/" + id + "/" + versionCode + ".THEME", content);
    }

    /** Lists a camera-frame sticker with its picture (PNG bytes) and padding percents; returns its picture's URL. */
    public String putSticker(String id, byte[] png, int paddingPercent) {
        String path = "stickers/" + id + ".png";
        JsonObject sticker = new JsonObject();
        sticker.addProperty("id", id);
        sticker.addProperty("thumbUrl", baseUrl() + path);
        sticker.addProperty("originUrl", baseUrl() + path);
        for (String side : new String[]{"top", "bottom", "start", "end"}) {
            sticker.addProperty(side + "PaddingPercent", paddingPercent);
        }
        synchronized (files) {
            pictures.put(path, png);
            stickers.add(sticker);
        }
        return baseUrl() + path;
    }

    /** Publishes a text file (a page) under path and returns its URL. */
    public String putFile(String path, String content) {
        synchronized (files) {
            files.put(path, content);
        }
        return baseUrl() + path;
    }

    /** Publishes a frame's picture and returns its URL. */
    public String putFramePicture(String name, String content) {
        return putFile("frames/" + name, content);
    }

    /** Publishes a picture (PNG bytes) under path and returns its URL. */
    public String putPicture(String path, byte[] png) {
        synchronized (files) {
            pictures.put(path, png);
        }
        return baseUrl() + path;
    }

    @Override
    protected Object[] handle(Call call) throws IOException {
        if (call.path.equals("event") || call.path.equals("gdpr")) {
            synchronized (reports) {
                reports.add(new String(call.body, StandardCharsets.UTF_8));
            }
            return reply(200, null);
        }
        if (call.path.equals("pipe")) {
            String value = pipes.get(call.query.get("id"));
            return value == null ? reply(404, null) : reply(200, value);
        }
        if (call.path.equals("api/sticker/listBoardStickers")) {
            JsonObject body = new JsonObject();
            body.addProperty("code", 200);
            synchronized (files) {
                body.add("result", stickers.deepCopy());
            }
            return reply(200, body);
        }
        byte[] picture;
        synchronized (files) {
            picture = pictures.get(call.path);
        }
        if (picture != null) {
            return reply(200, picture);
        }
        if (call.path.equals("api/sticker/listVideoBoardStickers")) {
            JsonObject body = new JsonObject();
            body.add("result", frames);
            return reply(200, body);
        }
        String content;
        synchronized (files) {
            content = files.get(call.path);
        }
        if (content != null) {
            return reply(200, content);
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
