/*
 * Shows a help page in a WebView built at runtime and gives back navigation through a stack of
 * loaded URLs. onShow accepts only two known help addresses, swaps in a base from a system
 * property and appends a language query, and finishes the page for any other address. Each
 * successful load is pushed on the history stack; a load error switches to a bundled not-found
 * page, and an error while that page is current closes the activity. Back presses pop the stack
 * while the network is available. Page scripts can call the "faq" object to retry the failed URL
 * and fetch localized texts.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.Logger;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;

import java.util.Set;
import java.util.Stack;

/**
 * 帮助中心Activity
 */
public class FAQActivity extends BaseTrackedActivity {
    /**
     * Created in onCreate instead of inflated, added to webContainer, and destroyed in onDestroy.
     */
    private WebView webView;
    /**
     * Starts as the address built by onShow, then tracks each finished page; compared against
     * popped history entries and the not-found page.
     */
    private String currentUrl;
    private String langParam;
    /**
     * Last URL that reported an error; the script's reload call retries it.
     */
    private String failedUrl;
    /**
     * Successfully finished pages in load order; the not-found page is never pushed.
     */
    private Stack<String> history;
    private ProgressBar progressBar;
    /**
     * Cleared when a page starts and set on error, so onPageFinished does not push a page that
     * failed.
     */
    private boolean loadFailed;
    private LinearLayout webContainer;
    /**
     * Starts true, but onShow clears it for both accepted addresses, so logQuestionIndex then
     * returns early.
     */
    private boolean trackQuestionIndex = true;

    public static void launch(Context context, String url, String title) {
        Intent intent = new Intent(context, FAQActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_settings_faq_activity);

        // onShow must run before the WebView loads, since it sets currentUrl.
        onShow();
        onHide();

        history = new Stack<>();

        webContainer = findViewById(R.id.fenix_faq_webview_layout);
        webView = new WebView(this);
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 lets the WebView fill the space the container leaves after its other children.
        webViewParams.weight = 1.0f;
        webView.setLayoutParams(webViewParams);
        progressBar = findViewById(R.id.fenix_faq_pb);
        webContainer.addView(webView);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl(currentUrl);
        // Exposes FAQJsObject to page scripts under the name "faq".
        webView.addJavascriptInterface(new FAQJsObject(), "faq");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.log("DuFAQActivity", "onPageStarted,load url:" + url);
                loadFailed = false;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.log("DuFAQActivity", "onPageFinished,load url:" + url);
                currentUrl = url;
                // Failed loads and the not-found page stay off the history, so back never returns
                // to the error screen.
                if (!loadFailed && !TextUtils.equals(url, "file:///android_asset/faq/web_page_not_found.html")) {
                    Logger.log("DuFAQActivity", "add to history,url:" + url);
                    history.push(url);
                    logQuestionIndex(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log("DuFAQActivity", "load url:" + url);
                // Every navigation stays inside this WebView instead of being handed to another
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.log("DuFAQActivity", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
                loadFailed = true;
                failedUrl = failingUrl;
                // currentUrl is the last finished page; when that is already the not-found page
                // there is nothing left to fall back to, so the activity closes.
                if ("file:///android_asset/faq/web_page_not_found.html".equals(currentUrl)) {
                    finish();
                } else {
                    view.loadUrl("file:///android_asset/faq/web_page_not_found.html");
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden instead of filled; onPageStarted shows it again for the
                // next load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Logger.log("DuFAQActivity", "onReceivedTitle, title:" + title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.log("DuFAQActivity", "alert，message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });

    }

    /**
     * Example: with a language string of "en", an accepted address keeps its path, gets the base
     * from the "fenix.faq.base" property (the same base when unset) and ends in "?lang=en".
     */
    private void onShow() {
        langParam = "lang=" + getResources().getString(R.string.fenix_current_language);
        Intent callIntent = this.getIntent();
        String url = callIntent.getStringExtra("url");
        if ("http://faq.example/show_touch_description/FAQ.html".equals(url)
                || "http://faq.example/rtmp_faq/FAQ.html".equals(url)) {
            currentUrl = url.replace("http://faq.example", System.getProperty("fenix.faq.base", "http://faq.example")) + "?" + langParam;
            trackQuestionIndex = false;
        } else {
            finish();
        }
    }

    /**
     * Titles the page from the "title" extra, using the generic help string when empty, and routes
     * the toolbar back button to onBackPressed.
     */
    private void onHide() {
        Intent callIntent = this.getIntent();
        String title = callIntent.getStringExtra("title");
        TextView fenix_title = findViewById(R.id.fenix_title);
        if (TextUtils.isEmpty(title)) {
            fenix_title.setText(R.string.fenix_FAQ);
        } else {
            fenix_title.setText(title);
        }
        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public String getPageName() {
        return this.getClass().getName();
    }

    /**
     * Offline, the activity closes at once instead of loading a page that would fail; online, the
     * previous history entry is loaded, and the activity closes when none is left.
     */
    @Override
    public void onBackPressed() {
        Logger.log("DuFAQActivity", "onBackPressed,currentURL :" + currentUrl);
        if (NetworkUtils.isNetworkAvailable(this)) {
            String url = popHistoryUrl();
            if (url != null) {
                Logger.log("DuFAQActivity", "go back, url:" + url);
                webView.loadUrl(url);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Skips entries equal to the page on screen. Example: history [A, B] with currentUrl B pops B,
     * recurses and returns A, leaving the stack empty; loading A then pushes A again.
     */
    private String popHistoryUrl() {
        if (!history.empty()) {
            String s = history.pop();
            Logger.log("DuFAQActivity", "history pop url:" + s);
            if (TextUtils.equals(currentUrl, s)) {
                return popHistoryUrl();
            }
            return s;
        } else {
            Logger.log("DuFAQActivity", "history is empty.");
            return null;
        }
    }

    @Override
    public void onDestroy() {
        Logger.log("DuFAQActivity", "onDestroy");
        // The WebView is stopped, detached from its container and destroyed before the activity's
        // own teardown, and the field cleared so it is not used again.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Reads an integer "index" query parameter and only logs it; non-hierarchical URIs and
     * non-numeric values end in the empty catch blocks.
     */
    private void logQuestionIndex(String urlStr) {
        if (!trackQuestionIndex) {
            return;
        }

        if (urlStr != null) {
            Uri uri = Uri.parse(urlStr);
            Set<String> set = null;
            try {
                set = uri.getQueryParameterNames();
                Logger.log("DuFAQActivity", "parameter names:" + set);
                if (set != null && set.contains("index")) {
                    String questionIndex = uri.getQueryParameter("index");
                    if (questionIndex != null) {
                        int index = Integer.valueOf(questionIndex);
                        Logger.log("DuFAQActivity", "question index:" + index);
                    }
                }
            } catch ( UnsupportedOperationException e) {
            } catch (NumberFormatException ne) {
            }
        }
    }

    @Keep
    public class FAQJsObject {
        FAQJsObject() {
        }

        /**
         * Retries failedUrl when the network is up; otherwise shows a toast and stays on the
         * current page.
         */
        @JavascriptInterface
        public void reload() {
            Logger.log("DuFAQActivity", "reload start");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtils.isNetworkAvailable(FAQActivity.this)) {
                        webView.loadUrl(failedUrl);
                    } else {
                        ToastUtils.showToast(FAQActivity.this, R.string.fenix_no_internet_connection);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getNoNetText() {
            Logger.log("DuFAQActivity", "getNoNetText");
            return getResources().getString(R.string.fenix_no_internet_connection);
        }

        @JavascriptInterface
        public String getReloadText() {
            Logger.log("DuFAQActivity", "getReloadText");
            return getResources().getString(R.string.fenix_reload);
        }
    }

}
