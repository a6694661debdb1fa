/*
 * Hosts a WebView that walks the user through YouTube sign-in for live streaming. It starts at the
 * sign-in URL set by onHide. When a page title arrives for either mobile home URL, back is
 * disabled and the dashboard URL is loaded. When that dashboard reaches 100%, back is re-enabled
 * and onShow runs, which here sets RESULT_OK and finishes; subclasses override onShow to react to
 * success differently. The WebView is built in code, added to the layout container and torn down
 * in onDestroy.
 */
package com.briroro.recorder.components.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Logger;
import com.briroro.recorder.QuitBroadcastActivity;

public class YoutubeLiveEnabledActivity extends QuitBroadcastActivity {

    private static final String TAG = "ytbea";

    private WebView webView;
    private LinearLayout webContainer;
    /**
     * Starts as the sign-in URL, then tracks the last page that finished loading.
     */
    private String currentUrl;
    private String errorUrl;
    private ProgressBar progressBar;
    /**
     * Cleared while the redirect to the dashboard is in flight so back cannot interrupt it, and
     * set again once the dashboard reaches 100%.
     */
    private boolean backAllowed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_settings_faq_activity);

        // Sets the start URL; it has to run before loadUrl below, which would otherwise get a null
        // currentUrl.
        onHide();

        initTitleBar();

        //init WebView
        webContainer = findViewById(R.id.fenix_faq_webview_layout);
        webView = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 with MATCH_PARENT makes the WebView fill the space left in the linear
        // container.
        params.weight = 1.0f;
        webView.setLayoutParams(params);

        progressBar = findViewById(R.id.fenix_faq_pb);
        webContainer.addView(webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and script-opened windows are enabled, and wide viewport with overview mode
        // fits wide pages to the screen.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.loadUrl(currentUrl);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.log(TAG, "onPageStarted,load url:" + url);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView mWebView, String url) {
                super.onPageFinished(mWebView, url);
                Logger.log(TAG, "onPageFinished,load url:" + url);
                currentUrl = url;
            }

            // Returning true after loading the URL in the same view keeps each navigation inside
            // this WebView instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log(TAG, "load url:" + url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.log(TAG, "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
                errorUrl = failingUrl;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100% the bar is hidden for any page, but success needs the current URL to
                // equal the dashboard URL exactly; the same page with an extra query parameter
                // would not match.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    if (TextUtils.equals(view.getUrl(), "https://www.youtube.com/live_dashboard")) {
                        Logger.log(TAG, "progress is 100, success!!!!");
                        backAllowed = true;
                        onShow();
                    }
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String url = view.getUrl();
                Logger.log(TAG, "onReceivedTitle, title:" + title + ",\n originUrl:" + view.getOriginalUrl() + ",\n url:" + url);
                // Both parameter orders of the mobile home URL trigger the redirect, because
                // TextUtils.equals compares whole strings.
                if (TextUtils.equals(url, "https://m.youtube.com/?client=mv-google&layout=mobile")
                        || TextUtils.equals(url, "https://m.youtube.com/?layout=mobile&client=mv-google")) {
                    backAllowed = false;
                    view.loadUrl("https://www.youtube.com/live_dashboard");
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.log(TAG, "alert,message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    private void onHide() {
        currentUrl = "https://www.youtube.com/signin?action_prompt_identity=true&next=%2Flive_streaming_signup&app=desktop";
        errorUrl = currentUrl;
    }

    private void initTitleBar() {
        TextView title = findViewById(R.id.fenix_title);
        title.setText(R.string.fenix_youtube_web_login_title);
        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Hook for subclasses; the default reports RESULT_OK to the caller and closes.
     */
    protected void onShow() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onBackPressed() {
        Logger.log(TAG, "onBackPressed,currentURL :" + currentUrl);
        // While backAllowed is false, back presses, including the title-bar button, are ignored.
        if (backAllowed) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        // The view is stopped and detached from its container before destroy so the layout holds
        // no reference to a destroyed WebView.
        if (webView != null) {
            webView.stopLoading();
            webContainer.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }
}
