/*
 * Wraps a Socket.IO client over HTTP long-polling and keeps a cookie jar across requests.
 * Set-Cookie headers on each response are stored by cookie name, and the stored cookies are
 * written into the cookie header of a request that carries none. connect only installs those
 * header hooks, while open starts the connection. The other methods pass listeners and emits
 * straight to the socket.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import java.net.HttpCookie;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;
import okhttp3.OkHttpClient;

public class CookieSocketClient {

    /**
     * Maps cookie name to value; a later Set-Cookie with the same name replaces the earlier value.
     */
    private Map<String, String> cookies = new HashMap<>();
    private Transport transport;
    private Socket socket;

    public CookieSocketClient(String url) {
        try {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"polling"};
            options.reconnectionAttempts = 100;
            options.reconnectionDelay = 2000;
            options.callFactory = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // forceNew gives this client its own Manager instead of sharing one for the same URL.
            options.forceNew = true;
            socket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            // On a malformed URL the error is only printed and socket stays null, so isConnected
            // then returns false.
            e.printStackTrace();
        }
    }

    public void connect() {
        socket.io().on("transport", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Runs for each transport the manager reports, replacing the stored transport
                // reference and hooking its headers.
                transport = (Transport) args[0];

                transport.on("requestHeaders", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Map<String, List<String>> headers = (Map<String, List<String>>) args[0];

                        // An existing cookie header list is left untouched; stored cookies are
                        // added only when the request has none.
                        List<String> cookieList = headers.get("cookie");
                        if (cookieList == null) {
                            cookieList = new ArrayList<>();
                            cookieList.add(getCookieHeader());
                        }
                        headers.put("cookie", cookieList);
                    }
                }).on("responseHeaders", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        if (args != null) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            if (headers != null && headers.get("Set-Cookie") != null) {
                                // Only the exact key "Set-Cookie" is read.
                                absorbCookies(headers.get("Set-Cookie"));
                            }
                        }
                    }
                });
            }
        });
    }

    public String getCookieHeader() {
        List<String> cookieList = new ArrayList<>();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            cookieList.add(entry.getKey() + "=" + entry.getValue());
        }

        // Example: a jar of sid=a and lang=en gives "sid=a; lang=en" in HashMap iteration order;
        // an empty jar gives an empty string.
        return TextUtils.join("; ", cookieList);
    }

    public void absorbCookies(List<String> cookies) {
        for (String cookie : cookies) {
            // The "Set-Cookie:" prefix makes HttpCookie.parse read the text as a Set-Cookie
            // header; only the first parsed cookie's name and value are kept, and attributes such
            // as expiry are dropped.
            List<HttpCookie> parsedCookies = HttpCookie.parse("Set-Cookie:" + cookie);
            this.cookies.put(parsedCookies.get(0).getName(), parsedCookies.get(0).getValue());
        }
    }

    public void open() {
        socket.connect();
    }

    public void addListener(final String eventName, final Emitter.Listener listener) {
        socket.on(eventName, listener);
    }

    public void removeListener(final String eventName, final Emitter.Listener listener) {
        socket.off(eventName, listener);
    }

    public void emit(final String event, final Object data) {
        socket.emit(event, data);
    }

    public void emitWithAck(final String event, final Object[] args, final Ack ackCallback) {
        socket.emit(event, args, ackCallback);
    }

    public void disconnect() {
        socket.disconnect();
    }

    public boolean isConnected() {
        // socket is null only when the constructor could not parse the URL.
        if (socket != null) {
            return socket.connected();
        }

        return false;
    }
}
