/*
 * Performs Google OAuth authorization for YouTube inside a WebView and returns the authorization
 * code to a static callback. onCreate reads the redirect URL and web client ID, builds the
 * authorization URL, sets up the WebView with a loading overlay and loads the URL. The
 * WebViewClient checks each page start, and each finished page on the redirect URL, for a code or
 * error query parameter. It also restarts a 30-second timeout on every page start. Errors either
 * end the flow through the callback or load a bundled error page, whose script calls the js
 * interface to retry; back and home end the flow as a user cancel.
 */
package com.briroro.recorder.components.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.HomeKeyMonitor;
import com.briroro.recorder.Logger;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.YouTubeLoginStrategy;

public class YouTubeWebLoginActivity extends BaseTrackedActivity {

    /**
     * Intent extra keys written by launch and read in readIntentExtras and buildLoginUrl.
     */
    private static final String WEB_CLIENT_ID = "webClientId";
    private static final String LOGIN_HINT = "login_hint";
    private static final String REDIRECT_URL = "redirectUrl";

    /**
     * Set by launch and cleared by onHide from onDestroy.
     */
    private static YouTubeLoginStrategy.WebLoginCallback callback;
    private String loginUrl;
    private String redirectUrl;
    private String webClientId;
    private String loginHint;
    private WebView webView;
    private FrameLayout webContainer;
    private View loadingView;
    /**
     * Code of the last error shown. retryLoad uses it to choose between reloading loginUrl,
     * reloading lastUrl or finishing.
     */
    private int errorCode;
    /**
     * Set when a code is delivered and reset by retryLoad. While it is true, showError and
     * handleUrl do nothing.
     */
    private boolean finished = false;
    /**
     * URL shown in the WebView when the timeout fired; retryLoad reloads it for error 1011.
     */
    private String lastUrl;
    private WebViewClient webViewClient = new WebViewClient() {
        // Non-null only while a timeout is pending; cancelTimeout sets it back to null.
        private Handler timeoutHandler;
        private Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                Logger.debug("ytbwla", "timeout execute:" + timeoutHandler);
                // A task that still runs after cancelTimeout or after onDestroy sees a null
                // handler or WebView and does nothing.
                if (timeoutHandler != null && webView != null) {
                    lastUrl = webView.getUrl();
                    webView.stopLoading();
                    showError(1011, "timeout", false);
                }
            }
        };

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            showLoading(true);
            // Returning the default result lets the WebView load the URL itself; this override
            // only shows the overlay.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoading(true);
            // The timeout restarts on every page start, including redirect and error pages, before
            // the finished check.
            startTimeout();
            if (finished) {
                return;
            }
            // Checking on page start catches the redirect before its page finishes loading.
            handleUrl(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debug("ytbwla", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
            // Any reported load error shows the error page with 1010, so a retry reloads loginUrl
            // from the start.
            showError(1010, description, false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            cancelTimeout();
            // A redirect page is checked again when it finishes, and finished prevents a second
            // delivery. Any other page just hides the overlay.
            if (url.contains(redirectUrl)) {
                Logger.debug("ytbwla", "finish load redirect url : " + url);
                if (finished) {
                    return;
                }
                handleUrl(url);
            } else {
                showLoading(false);
            }
        }

        private void handleUrl(String url) {
            if (matchesRedirect(url, "?code=") || matchesRedirect(url, "&code=")) {
                cancelTimeout();
                String code = Uri.parse(url).getQueryParameter("code");
                Logger.debug("ytbwla", "oauth code received:" + (code != null));
                // If the URL matched but parsing yields no code parameter, the error page is shown
                // with 1008 and a retry starts again from loginUrl.
                if (code != null) {
                    deliverCode(code);
                } else {
                    Logger.debug("ytbwla", "Failed to login...");
                    ToastUtils.showToast(R.string.fenix_fail_to_login_google);
                    showError(1008, "no_code", false);
                }
            } else if (matchesRedirect(url, "?error=") || matchesRedirect(url, "&error=")) {
                cancelTimeout();
                // Reached only when no code marker matched, so a URL with both a code and an error
                // is handled as success.
                String error = Uri.parse(url).getQueryParameter("error");
                Logger.debug("ytbwla", "error:" + error);
                Logger.debug("ytbwla", "Failed to login...");
                ToastUtils.showToast(R.string.fenix_fail_to_login_google);
                // access_denied, the OAuth error for refused consent, ends the flow through the
                // callback; any other error shows the retry page.
                if ("access_denied".equals(error)) {
                    showError(1010, error, true);
                } else {
                    showError(1010, error, false);
                }
            }
        }

        private void startTimeout() {
            // Cancelling first leaves at most one pending timeout.
            cancelTimeout();
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutTask, 30 * DateUtils.SECOND_IN_MILLIS);
        }

        private void cancelTimeout() {
            if (timeoutHandler != null) {
                // Passing null removes every pending callback and message on this handler.
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            timeoutHandler = null;
        }
    };

    @SuppressWarnings("SameParameterValue")
    public static void launch(Context context, String loginHint, String redirectUrl, String webClientId, YouTubeLoginStrategy.WebLoginCallback webCallback) {
        callback = webCallback;
        Intent intent = new Intent(context, YouTubeWebLoginActivity.class);
        intent.putExtra(LOGIN_HINT, loginHint);
        intent.putExtra(REDIRECT_URL, redirectUrl);
        intent.putExtra(WEB_CLIENT_ID, webClientId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Must run before buildLoginUrl, which builds loginUrl from redirectUrl and
     * webClientId.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        redirectUrl = intent.getStringExtra(REDIRECT_URL);
        webClientId = intent.getStringExtra(WEB_CLIENT_ID);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fenix_live_ytb_login_layout);
        // Order matters: readIntentExtras reads the extras, buildLoginUrl then builds
        // loginUrl from them, and loadUrl uses it further down.
        readIntentExtras();
        buildLoginUrl();
        webContainer = findViewById(R.id.fenix_webview_layout);
        webContainer.setDescendantFocusability(FrameLayout.FOCUS_AFTER_DESCENDANTS);
        // Created from the application context; onDestroy removes it from webContainer and
        // destroys it.
        webView = new WebView(getApplicationContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        // createLoadingView returns the loading overlay. It is added after the WebView so it
        // draws on top.
        loadingView = createLoadingView();
        webContainer.addView(webView);
        webContainer.addView(loadingView);

        WebSettings webSettings = webView.getSettings();
        // JavaScript lets the error page's script reach the js interface registered below.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Pages loaded in this WebView can call reload, getNoNetText and getReloadText on
        // window.js.
        webView.addJavascriptInterface(new JsObject(), "js");
        webSettings.setUserAgentString("Mozilla/5.0 (Linux) AppleWebKit/537.36" +
                " (KHTML, like Gecko) Chrome Safari/537.36");
        webView.loadUrl(loginUrl);
        // Pressing home ends the flow with 1009 as a user cancel, the same as back.
        HomeKeyMonitor.register(this, "ytbwla", new HomeKeyMonitor.HomeKeyListener() {
            @Override
            public boolean onHomePressed() {
                Logger.debug("ytbwla", "home key clicked");
                showError(1009, "UserCancel", true);
                return true;
            }
        });
    }

    /**
     * Builds a white, full-size overlay holding a centered indeterminate spinner; showLoading
     * toggles its visibility.
     */
    private View createLoadingView() {
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundResource(R.color.fenix_white);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setProgressDrawable(getDrawable(R.drawable.fenix_create_live_avatar_loading));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lp);
        frameLayout.addView(progressBar);
        return frameLayout;
    }

    /**
     * Reads the optional login hint and builds the authorization URL. The access_type=offline and
     * prompt=consent parameters ask Google for a code that can be exchanged for a refresh token.
     * The redirect URI, client ID and hint are percent-encoded, while the scopes are appended as
     * written and separated by spaces.
     */
    private void buildLoginUrl() {
        Intent intent = getIntent();
        if (intent != null) {
            loginHint = intent.getStringExtra(LOGIN_HINT);
        }
        StringBuilder builder = new StringBuilder();
        builder.append("https://accounts.google.com/o/oauth2/auth");
        builder.append("?redirect_uri=");
        builder.append(Uri.encode(redirectUrl));
        builder.append("&response_type=code");
        builder.append("&access_type=offline");
        builder.append("&client_id=");
        builder.append(Uri.encode(webClientId));
        builder.append("&scope=");
        builder.append("openid email profile ");
        builder.append("https://www.googleapis.com/auth/youtube");
        builder.append(" ");
        builder.append("https://www.googleapis.com/auth/youtube.force-ssl");
        builder.append("&prompt=consent");

        if (loginHint != null) {
            builder.append("&login_hint=");
            builder.append(Uri.encode(loginHint));
        }
        loginUrl = builder.toString();
        Logger.debug("ytbwla", "login url=" + loginUrl);
    }

    /**
     * Returns false when the redirect URL, the URL or the argument is empty. Otherwise the URL
     * must start with redirectUrl and contain the argument anywhere.
     */
    private boolean matchesRedirect(String url, String arg) {
        return !(TextUtils.isEmpty(redirectUrl) || TextUtils.isEmpty(url) || TextUtils.isEmpty(arg))
                && url.startsWith(redirectUrl) && url.contains(arg);
    }

    private void deliverCode(String code) {
        // Set before the callback, so page events that arrive afterwards are ignored.
        finished = true;
        if (callback != null) {
            callback.onSuccess(code, webClientId);
        }
        finish();
    }

    /**
     * Ignored once a code has been delivered. With canExit, the callback gets the failure and the
     * activity finishes. Otherwise the bundled error page is loaded, and its own page events
     * restart the timeout and hide the overlay when it finishes.
     */
    private void showError(int errorCode, String error, boolean canExit) {
        if (finished) {
            return;
        }
        showLoading(false);
        this.errorCode = errorCode;
        if (canExit) {
            if (callback != null) {
                callback.onFailure(errorCode, error);
            }
            finish();
        } else {
            if (webView != null) {
                webView.loadUrl("file:///android_asset/ytb_wlogin/error_page.html");
            }
        }
    }

    /**
     * Runs on the UI thread from JsObject.reload. Codes 1008 and 1010 restart from loginUrl, 1011
     * reloads the URL that timed out, and any other value, including the initial 0, finishes the
     * activity.
     */
    private void retryLoad() {
        Logger.debug("ytbwla", "handle reload:" + errorCode);
        switch (errorCode) {
            case 1008:
            case 1010:
                showLoading(true);
                if (webView != null) {
                    finished = false;
                    webView.loadUrl(loginUrl);
                }
                break;
            case 1011:
                showLoading(true);
                if (webView != null) {
                    finished = false;
                    webView.loadUrl(lastUrl);
                }
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("ytbwla", "onNewIntent:" + intent);
    }

    @Override
    public void onBackPressed() {
        // Back does not navigate the WebView history; it ends the flow as a user cancel with 1009.
        Logger.debug("ytbwla", "onBackPressed,currentURL :" + loginUrl);
        showError(1009, "UserCancel", true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDestroy() {
        Logger.debug("ytbwla", "onDestroy");
        // The client is detached before stopLoading, so teardown triggers no URL handling;
        // exceptions thrown during teardown are ignored.
        if (webView != null) {
            try {
                webView.setWebViewClient(null);
                webView.stopLoading();
                webContainer.removeView(webView);
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception ignored) {

            }
            webView = null;
        }
        HomeKeyMonitor.unregister(this, "ytbwla");
        // Clears the static callback so it is not held after the activity is gone.
        onHide();
        super.onDestroy();
    }

    @Keep
    public class JsObject {
        JsObject() {
        }

        @JavascriptInterface
        public void reload() {
            Logger.debug("ytbwla", "reload start");
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Without a network the retry is skipped, a toast is shown and the error page
                    // stays.
                    if (NetworkUtils.isNetworkAvailable(YouTubeWebLoginActivity.this)) {
                        retryLoad();
                    } else {
                        ToastUtils.showToast(YouTubeWebLoginActivity.this, R.string.fenix_no_internet_connection);
                    }
                }
            });
        }

        /**
         * getNoNetText and getReloadText give the error page its localized error and reload
         * strings.
         */
        @JavascriptInterface
        public String getNoNetText() {
            Logger.debug("ytbwla", "getNoNetText");
            return getResources().getString(R.string.fenix_youtube_login_error);
        }

        @JavascriptInterface
        public String getReloadText() {
            Logger.debug("ytbwla", "getReloadText");
            return getResources().getString(R.string.fenix_reload);
        }
    }

    /**
     * Hiding the overlay also moves focus into the WebView, so key and touch input go to the page.
     */
    private void showLoading(boolean show) {
        Logger.debug("ytbwla", "show loading:" + show);
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            if (webView != null) {
                webView.requestFocus();
                webView.requestFocusFromTouch();
                webView.requestFocus(View.FOCUS_DOWN);
            }
            loadingView.setVisibility(View.GONE);
        }
    }

    public static void onShow() {
        // Clears all WebView cookies, so a later web login does not reuse an earlier Google
        // session. The null callback means completion is not awaited.
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void onHide() {
        // Drops the stored callback; onDestroy calls this.
        YouTubeWebLoginActivity.callback = null;
    }
}
