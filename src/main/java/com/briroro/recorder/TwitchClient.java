/*
 * Provides a lazily built Retrofit service for a remote API whose base URL comes from a system
 * property, with a default address. Every request gets a fixed Client-ID header and a
 * version-specific Accept header from TwitchHeaderInterceptor. Unlike ApiClient, it uses
 * Retrofit's stock Gson converter, so parse errors surface as exceptions instead of null, and
 * non-2xx responses are not turned into exceptions.
 */
package com.briroro.recorder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitchClient {

    private static String tag = "TwitchClient";

    private static volatile TwitchClient instance;

    private final OkHttpClient httpClient;

    private final Retrofit retrofit;

    /**
     * Cached without locking after the first call, while the instance behind it is created with
     * double-checked locking.
     */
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
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new TwitchHeaderInterceptor())
                .writeTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(System.getProperty("fenix.twitch.base", "https://api.twitch.tv/kraken/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static TwitchApi getService() {
        if (service == null) {
            service = getInstance().retrofit.create(TwitchApi.class);
        }
        return service;
    }

    class TwitchHeaderInterceptor implements Interceptor {
        private TwitchHeaderInterceptor() {}

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // header() replaces any existing value with the same name, so callers cannot override
            // these two headers.
            Request appRequest =
                    request.newBuilder().header("Client-ID", "YOUR_TWITCH_CLIENT_ID")
                            .header("Accept","application/vnd.twitchtv.v5+json")
                              .method(request.method(), request.body())
                              .build();
            return chain.proceed(appRequest);
        }
    }
}
