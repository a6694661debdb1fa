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

/**
 * Process-wide holder of one YoutubeApi whose HTTP client attaches the session token and reacts to
 * rejected credentials.
 */
public class YouTubeApiClient {

    private static YouTubeApiClient instance;

    private YoutubeApi api;

    /**
     * Lazily creates the instance under the class lock, so concurrent first calls still build
     * exactly one client.
     */
    private static YouTubeApiClient getInstance() {
        synchronized (YouTubeApiClient.class) {
            if (instance == null) {
                instance = new YouTubeApiClient();
            }
        }

        return instance;
    }

    private YouTubeApiClient() {
        cmb.a clientBuilder = new cmb.a()
                .a(new AuthInterceptor())
                .c(15, TimeUnit.SECONDS)
                .a(15, TimeUnit.SECONDS)
                .b(15, TimeUnit.SECONDS);

        // Body logging and the Stetho interceptor are added only when BuildFlags.DISABLED is true.
        if (BuildFlags.DISABLED) {
            cov logger = new cov(YouTubeApiClient::logRequest);
            logger.a(cov.a.BODY);
            clientBuilder.a(logger);

            clientBuilder.b(new StethoInterceptor());
        }


        // Every YoutubeApi call is resolved against this base URL.
        api = new crp.a()
                .a(clientBuilder.a())
                .a("https://www.googleapis.com/youtube/v3/")
                .a(crs.a())
                .a().a(YoutubeApi.class);
    }

    private static void logRequest(String request) {
        Logger.log("YtbClient", request);
    }

    /**
     * The first call builds the shared client, so the caller pays the construction cost.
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
            synchronized (TokenRefresher.class) {
                if (LoginSessionManager.getInstance().isExpired()) {
                    boolean success = false;
                    // Up to three attempts; false is returned only when all three fail.
                    for (int i = 0; i < 3; i++) {
                        success = BdussLogin.refreshTokenSync();
                        if (success) {
                            break;
                        }
                    }
                    return success;
                }
            }

            return true;
        }
    }

    /**
     * Runs the Bduss-based token refresh in the background and reports its start and outcome.
     */
    static class ReauthHandler {
        private static final AtomicBoolean running = new AtomicBoolean(false);

        static void handleInvalidCredentials() {
            triggerReauth();
        }

        private static void triggerReauth() {
            // Calls made while the flag is set are ignored; either callback clears it so a later
            // 401 can start another run.
            if (running.get()) {
                return;
            }

            running.set(true);

            // Submitted to a worker so the interceptor returns the 401 response without waiting
            // for the refresh.
            ThreadUtils.submit(ReauthHandler::runReauth);
        }

        private static void runReauth() {
            LiveAnalytics.reportRefreshToken(true);
            TokenRefreshTask.refresh(new BdussLogin.Callback() {
                @Override
                public void onSuccess() {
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
    class AuthInterceptor implements cly {

        private AuthInterceptor() {}

        /**
         * True only for a 401 whose JSON body has error.message exactly "Invalid Credentials"; any
         * parse failure counts as false.
         */
        private boolean isInvalidCredentials(cmg response) {
            if (response != null && response.b() == 401 && response.g() != null) {
                try {
                    String body = response.g().string();
                    JsonObject root = new JsonParser().a(body).k();
                    YouTubeJsonError error = new Gson().a(root.a("error"), YouTubeJsonError.class);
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
        public cmg intercept(cly.a chain) throws IOException {
            cme.a newRequestBuilder = chain.a().e();
            // When the stored token is empty, no Authorization header is set and the request goes
            // out unauthenticated.
            String token = LoginSessionManager.getInstance().getRefreshToken();
            if (!TextUtils.isEmpty(token)) {
                newRequestBuilder.b("Authorization", "Bearer " + token);
            }
            cmg response = chain.a(newRequestBuilder.a());

            boolean invalid = isInvalidCredentials(response);
            Logger.log("YtbClient", "intercept invalid credentials:" + invalid);
            if (invalid) {
                // Access token is expired, we expire current one token and refresh a new token.
                LoginSessionManager.getInstance().expireToken();

                // With a Bduss session, reauth runs asynchronously and the 401 response is
                // returned unchanged; otherwise a synchronous refresh is tried before one retry.
                if (LoginSessionManager.getInstance().hasBduss()) {
                    ReauthHandler.handleInvalidCredentials();
                } else {
                    boolean refreshSuc = TokenRefresher.refreshToken();
                    Logger.log("YtbClient", "refresh token : " + refreshSuc);
                    if (refreshSuc) {
                        // If we refresh a new token, we rebuild current request to retry this request
                        cme.a retryRequestBuilder = response.a().e();
                        retryRequestBuilder.b("Authorization");
                        retryRequestBuilder.b("Authorization", "Bearer " +
                                LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getGoogleAccountToken());
                        // Only one retry is made; its response is returned whatever its status.
                        response = chain.a(retryRequestBuilder.a());
                    }
                }
            }

            return response;
        }
    }
}
