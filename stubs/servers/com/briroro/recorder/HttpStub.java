package com.briroro.recorder;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the stand-in JSON APIs (tests only): an HTTP server on 127.0.0.1 that hands each request
 * to handle() and records the paths it served.
 */
public abstract class HttpStub implements AutoCloseable {
    protected static final Gson GSON = new Gson();
    private final HttpServer server;
    public final List<String> calls = new ArrayList<>();
    /** When named, prints each request it answers under this name (for the start's output). */
    public String logName;

    protected HttpStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** One request: method, path (without the leading slash), query, headers and body. */
    protected static class Call {
        public String method;
        public String path;
        public Map<String, String> query = new HashMap<>();
        public HttpExchange exchange;
        public byte[] body;

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public JsonObject json() {
            JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    /** Returns {status, body}; body is a JsonElement, a String, bytes or null. */
    protected abstract Object[] handle(Call call) throws IOException;

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call();
            call.exchange = exchange;
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getPath().substring(1);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    call.query.put(k, v);
                }
            }
            call.body = readAll(exchange.getRequestBody());
            synchronized (calls) {
                calls.add(call.method + " " + call.path);
            }
            Object[] result = handle(call);
            if (logName != null) {
                System.out.println("stand-in " + logName + ": " + call.method + " /" + call.path
                        + (raw == null ? "" : "?" + raw) + " -> " + result[0]);
            }
            byte[] out = result[1] == null ? new byte[0] : result[1] instanceof byte[] ? (byte[]) result[1]
                    : (result[1] instanceof String ? (String) result[1] : GSON.toJson(result[1])).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders((Integer) result[0], out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } finally {
            exchange.close();
        }
    }

    protected static Object[] reply(int status, Object body) {
        return new Object[]{status, body};
    }

    protected static JsonObject error(int code, String message, String reason) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject item = new JsonObject();
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
        errors.add(item);
        err.add("errors", errors);
        JsonObject root = new JsonObject();
        root.add("error", err);
        return root;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
