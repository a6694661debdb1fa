package com.briroro.recorder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Client for the Twitch API; every request carries the same Client-ID and Accept headers.
 */
public class TwitchClient {

    private static String tag = "TwitchClient";

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built client to
     * other threads.
     */
    private static volatile TwitchClient instance;

    private final cmb httpClient;

    private final crp retrofit;

    private static TwitchApi service;

    private static TwitchClient getInstance() {
        if (instance == null) {
            synchronized (TwitchClient.class) {
                if (instance == null) {
                    instance = new TwitchClient();
                }
            }
        }
        return instance;
    }

    private TwitchClient() {
        httpClient = new cmb.a()
                .a(new TwitchHeaderInterceptor())
                .c(15, TimeUnit.SECONDS)
                .a(15, TimeUnit.SECONDS)
                .b(15, TimeUnit.SECONDS)
                .a();
        retrofit = new crp.a()
                .a(httpClient)
                .a("https://api.twitch.tv/kraken/")
                .a(crs.a())
                .a();
    }

    public static TwitchApi getService() {
        if (service == null) {
            // Created on first use and reused afterwards.
            service = getInstance().retrofit.a(TwitchApi.class);
        }
        return service;
    }

    class TwitchHeaderInterceptor implements cly {
        private TwitchHeaderInterceptor() {}

        @Override
        public cmg intercept(cly.a chain) throws IOException {
            cme request = chain.a();
            // The Accept value asks for version 5 of the API in JSON.
            cme appRequest =
                    request.e().a("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                            .a("Accept","application/vnd.twitchtv.v5+json")
                              .a(request.b(), request.d())
                              .a();
            return chain.a(appRequest);
        }
    }
}
