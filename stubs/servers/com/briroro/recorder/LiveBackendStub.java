package com.briroro.recorder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the live part of the maker's backend (account.example, tests only): the Google
 * code exchange for a bduss and token, token refresh, the login page settings, the PayPal donation
 * account (email, donatable, minimum reward, unbind), the donation rank, the subscriber count, and
 * the chat proxies of YouTube (answering from the YouTube stand-in's live chat) and Twitch, kept in
 * memory. Calls that need a session carry the "bduss" it handed out. The app reaches it through the system property fenix.api.base.
 */
public class LiveBackendStub extends HttpStub {
    public volatile String googleCode = "google-code";
    public volatile String bduss;
    public volatile String accessToken;
    public volatile String paypalEmail;
    public volatile int donatable;
    public volatile long minReward = 100;
    public volatile int subscribers;
    public final List<String[]> donations = new ArrayList<>();
    /** The YouTube stand-in whose live chat the YouTube chat proxy answers from. */
    public volatile YouTubeApiStub youtube;
    public final List<String[]> twitchChat = new ArrayList<>();
    private int tokens;

    public LiveBackendStub() throws IOException {
    }

    private static JsonObject ok(Object result) {
        JsonObject root = new JsonObject();
        root.addProperty("code", 200);
        root.addProperty("message", "ok");
        if (result instanceof JsonObject || result instanceof JsonArray) {
            root.add("result", GSON.toJsonTree(result));
        }
        return root;
    }

    private static JsonObject fail(int code, String message) {
        JsonObject root = new JsonObject();
        root.addProperty("code", code);
        root.addProperty("message", message);
        return root;
    }

    private Map<String, String> form(Call c) throws IOException {
        Map<String, String> map = new HashMap<>(c.query);
        String body = new String(c.body, StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private JsonObject account() {
        JsonObject a = new JsonObject();
        a.addProperty("userId", "user-1");
        a.addProperty("email", paypalEmail);
        a.addProperty("donatable", donatable);
        a.addProperty("minRewardAmountFloat", minReward);
        a.addProperty("tpType", "paypal");
        a.addProperty("donateUrl", baseUrl() + "donate/user-1");
        return a;
    }

    /** The calls of a signed-in user (a bduss header); any other path the backend doesn't know. */
    private static final java.util.Set<String> SIGNED_IN = java.util.Set.of("user/logout", "user/donateScope",
            "payment/getDonateRank", "user/update", "user/unbindPaypal", "user/checkDonateAvailable",
            "user/checkUserEmail", "user/getSubcribeCount");

    @Override
    protected synchronized Object[] handle(Call c) throws IOException {
        String p = c.path;
        if (p.equals("identity/google/login/info")) {
            JsonObject config = new JsonObject();
            config.addProperty("type", c.query.getOrDefault("type", "WEB_APPLICATION"));
            config.addProperty("clientId", "stand-in-client");
            config.addProperty("redirect_uri", "http://localhost");
            return reply(200, ok(config));
        }
        if (p.equals("identity/google/login") || p.equals("identity/google/refreshToken")) {
            boolean login = p.endsWith("login");
            if (login ? !googleCode.equals(c.query.get("code")) : bduss == null) {
                return reply(200, fail(401, "bad code"));
            }
            tokens++;
            bduss = "bduss-" + tokens;
            accessToken = "token-" + tokens;
            JsonObject user = new JsonObject();
            user.addProperty("userId", "user-1");
            user.addProperty("channelId", "channel-1");
            user.addProperty("channelTitle", "Stand-in channel");
            user.addProperty("email", "standin@127.0.0.1");
            user.addProperty("donatable", donatable);
            JsonObject data = new JsonObject();
            data.addProperty("open_id", "open-1");
            data.addProperty("bduss", bduss);
            data.addProperty("access_token", accessToken);
            data.addProperty("expires_in", 3600);
            data.addProperty("login_email", "standin@127.0.0.1");
            data.addProperty("includeRefreshToken", true);
            data.add("userInfo", user);
            return reply(200, ok(data));
        }
        if (p.equals("callProxy/youtube/chatMessage")) {
            // the YouTube stand-in's messages of that live chat, from the page token on
            JsonArray items = new JsonArray();
            int from = c.query.get("pageToken") != null && !c.query.get("pageToken").isEmpty()
                    ? Integer.parseInt(c.query.get("pageToken")) : 0;
            int size = 0;
            if (youtube != null) {
                synchronized (youtube) {
                    size = youtube.chat.size();
                    for (int i = from; i < size; i++) {
                        JsonObject m = youtube.chat.get(i);
                        if (m.getAsJsonObject("snippet").get("liveChatId").getAsString().equals(c.query.get("liveChatId"))) {
                            items.add(m.deepCopy());
                        }
                    }
                }
            }
            JsonObject page = new JsonObject();
            page.add("items", items);
            page.addProperty("nextPageToken", String.valueOf(size));
            return reply(200, ok(page));
        }
        if (p.startsWith("callProxy/")) {
            JsonArray items = new JsonArray();
            for (int i = 0; i < twitchChat.size(); i++) {
                JsonObject m = new JsonObject();
                m.addProperty("name", twitchChat.get(i)[0]);
                m.addProperty("message", twitchChat.get(i)[1]);
                m.addProperty("timestamp", i);
                items.add(m);
            }
            return reply(200, ok(items));
        }
        if (!SIGNED_IN.contains(p)) {
            return reply(404, null);
        }
        if (bduss == null || !bduss.equals(c.header("bduss"))) {
            return reply(200, fail(401, "bad bduss"));
        }
        switch (p) {
            case "user/logout":
                bduss = null;
                return reply(200, ok(null));
            case "user/donateScope": {
                JsonObject range = new JsonObject();
                range.addProperty("minRewardScopeLeft", 100);
                range.addProperty("minRewardScopeRight", 10000);
                return reply(200, ok(range));
            }
            case "payment/getDonateRank": {
                JsonArray list = new JsonArray();
                for (String[] d : donations) {
                    JsonObject o = new JsonObject();
                    o.addProperty("senderName", d[0]);
                    o.addProperty("amount", d[1]);
                    list.add(o);
                }
                return reply(200, ok(list));
            }
            case "user/update": {
                Map<String, String> f = form(c);
                if (f.containsKey("email")) {
                    paypalEmail = f.get("email");
                }
                if (f.containsKey("donatable")) {
                    donatable = Integer.parseInt(f.get("donatable"));
                }
                if (f.containsKey("minRewardAmountFloat")) {
                    minReward = Long.parseLong(f.get("minRewardAmountFloat"));
                }
                return reply(200, ok(account()));
            }
            case "user/unbindPaypal":
                paypalEmail = null;
                donatable = 0;
                return reply(200, ok(null));
            case "user/checkDonateAvailable": {
                JsonObject a = new JsonObject();
                a.addProperty("paypalAvailable", paypalEmail != null);
                return reply(200, ok(a));
            }
            case "user/checkUserEmail": {
                JsonObject a = new JsonObject();
                String email = c.query.getOrDefault("email", "");
                a.addProperty("available", email.contains("@"));
                return reply(200, ok(a));
            }
            case "user/getSubcribeCount": {
                JsonObject s = new JsonObject();
                s.addProperty("subcribeCount", subscribers);
                return reply(200, ok(s));
            }
            default:
                return reply(404, fail(404, "not found"));
        }
    }
}
