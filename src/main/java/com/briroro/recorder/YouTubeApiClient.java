/*
 * Builds one Retrofit client for the YouTube Data API and handles expired credentials. Every
 * request passes through AuthInterceptor, which adds the bearer token and inspects a 401 reply.
 * When the reply's error message is "Invalid Credentials", it expires the token and either starts
 * a background re-login through ReauthHandler or refreshes synchronously through TokenRefresher
 * and retries the request once. TokenRefresher serializes refreshes with a class lock, and
 * ReauthHandler allows one re-login at a time with an AtomicBoolean.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class YouTubeApiClient {

    /**
     * Created on the first getApi call; getInstance locks on every call.
     */
    private static YouTubeApiClient instance;

    private YoutubeApi api;

    private static YouTubeApiClient getInstance() {
        synchronized (YouTubeApiClient.class) {
            if (instance == null) {
                instance = new YouTubeApiClient();
            }
        }

        return instance;
    }

    private YouTubeApiClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor())
                .writeTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS);

        // Body logging and the Stetho network interceptor are added only when BuildFlags.DISABLED
        // is true.
        if (BuildFlags.DISABLED) {
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor(YouTubeApiClient::logRequest);
            logger.setLevel(HttpLoggingInterceptor.Level.BODY);
            clientBuilder.addInterceptor(logger);

            clientBuilder.addNetworkInterceptor(new StethoInterceptor());
        }


        // The base URL can be overridden with the "fenix.youtube.base" system property; otherwise
        // the public v3 endpoint is used.
        api = new Retrofit.Builder()
                .client(clientBuilder.build())
                .baseUrl(System.getProperty("fenix.youtube.base", "https://www.googleapis.com/youtube/v3/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(YoutubeApi.class);
    }

    private static void logRequest(String request) {
        Logger.log("YtbClient", request);
    }

    /**
     * The only public entry point; callers get the API interface, never the client instance.
     */
    public static YoutubeApi getApi() {
        return getInstance().api;
    }

    static class TokenRefresher {

        /**
         * Refresh token synchronously.
         * We make sure only one thread could refresh token simultaneously
         * and we don't refresh token if current one session is valid
         *
         * @return true if refresh successfully or no refresh is needed
         */
        public static boolean refreshToken() {
            // Callers are serialized by the class lock, and each one re-checks isExpired after
            // acquiring it.
            synchronized (TokenRefresher.class) {
                if (LoginSessionManager.getInstance().isExpired()) {
                    boolean success = false;
                    // Up to three attempts; the result is false only if all three fail.
                    for (int i = 0; i < 3; i++) {
                        success = BdussLogin.refreshTokenSync();
                        if (success) {
                            break;
                        }
                    }
                    return success;
                }
            }

            // Also reached when the session isn't expired, so no refresh counts as success.
            return true;
        }
    }

    static class ReauthHandler {
        /**
         * True while a re-login is in flight.
         */
        private static final AtomicBoolean running = new AtomicBoolean(false);

        static void handleInvalidCredentials() {
            triggerReauth();
        }

        private static void triggerReauth() {
            // Only the caller that flips the flag from false to true starts a re-login; the others
            // return at once.
            if (!running.compareAndSet(false, true)) {
                return;
            }

            ThreadUtils.submit(ReauthHandler::runReauth);
        }

        private static void runReauth() {
            // Reports the attempt before the request starts; the callbacks report its outcome.
            LiveAnalytics.reportRefreshToken(true);
            BdussRequester.request(new BdussLogin.Callback() {
                @Override
                public void onSuccess() {
                    // Both callbacks clear the flag, so the next invalid-credentials reply can
                    // start a new re-login.
                    running.set(false);
                    LiveAnalytics.reportRefreshTokenSuccess(true);
                }

                @Override
                public void onFailure(String result) {
                    running.set(false);
                    LiveAnalytics.reportRefreshTokenFail(true, result);
                }
            });
        }
    }

    /**
     * Adds the bearer token to every request and retries once after a token refresh
     * when the server reports invalid credentials.
     */
    class AuthInterceptor implements Interceptor {

        /**
         * Private; only the enclosing client creates it.
         */
        private AuthInterceptor() {}

        private boolean isInvalidCredentials(Response response) {
            if (response != null && response.code() == 401 && response.body() != null) {
                try {
                    // peekBody copies the body without consuming it, so the caller can still read
                    // the returned response.
                    String body = response.peekBody(Long.MAX_VALUE).string();
                    JsonObject root = new JsonParser().parse(body).getAsJsonObject();
                    // Any parse failure, such as a non-JSON body, counts as not invalid.
                    YouTubeJsonError error = new Gson().fromJson(root.get("error"), YouTubeJsonError.class);
                    if (error != null && TextUtils.equals(error.getMessage(), "Invalid Credentials")) {
                        return true;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            return false;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder newRequestBuilder = chain.request().newBuilder();
            String token = LoginSessionManager.getInstance().getAccessToken();
            // With no stored token, the request goes out without an Authorization header.
            if (!TextUtils.isEmpty(token)) {
                newRequestBuilder.addHeader("Authorization", "Bearer " + token);
            }
            Response response = chain.proceed(newRequestBuilder.build());

            boolean invalid = isInvalidCredentials(response);
            Logger.log("YtbClient", "intercept invalid credentials:" + invalid);
            if (invalid) {
                // Access token is expired, we expire current one token and refresh a new token.
                LoginSessionManager.getInstance().expireToken();

                if (LoginSessionManager.getInstance().hasBduss()) {
                    // This path returns the original 401 response; the re-login runs in the
                    // background and the request is not retried.
                    ReauthHandler.handleInvalidCredentials();
                } else {
                    boolean refreshSuc = TokenRefresher.refreshToken();
                    Logger.log("YtbClient", "refresh token : " + refreshSuc);
                    if (refreshSuc) {
                        // If we refresh a new token, we rebuild current request to retry this request
                        Request.Builder retryRequestBuilder = response.request().newBuilder();
                        retryRequestBuilder.removeHeader("Authorization");
                        retryRequestBuilder.addHeader("Authorization", "Bearer " +
                                LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getGoogleAccountToken());
                        // Closes the 401 response to release its connection before the retry.
                        response.close();
                        response = chain.proceed(retryRequestBuilder.build());
                    }
                }
            }

            // Returns the retried response when a refresh succeeded, otherwise the first response.
            return response;
        }
    }
}
