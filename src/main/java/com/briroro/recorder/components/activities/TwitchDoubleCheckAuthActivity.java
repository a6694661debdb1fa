/*
 * Shows the Twitch two-factor setup page in a WebView built in code and reports back to its caller
 * through an activity result. The page client updates currentUrl for retries, drives the progress
 * bar, swaps in an error view when a load fails, and finishes with RESULT_OK once navigation
 * reaches the account security settings. A back press also returns RESULT_OK, and onDestroy
 * detaches and destroys the WebView.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Logger;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.ActivityHelper;

public class TwitchDoubleCheckAuthActivity extends QuitBroadcastActivity {
    private static final String TAG = "TwitchDoubleCheckAuthActivity";

    private String currentUrl;
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout webViewContainer;
    private View errorContainer;
    private View retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.applyWindowFlags(this);
        ActivityHelper.applySystemUi(this);
        setContentView(R.layout.fenix_twitch_double_check_auth_activity);
        // The start address comes from onShow; afterwards currentUrl follows the last finished
        // page, and retry reloads that.
        currentUrl = onShow();
        webViewContainer = findViewById(R.id.fenix_twitch_webview_layout);
        // Created in code rather than in the layout so that onDestroy can remove it from its
        // container and destroy it.
        webView = new WebView(this);
        // Weight 1 lets the WebView fill the container.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 with MATCH_PARENT makes the WebView take all space left in the LinearLayout
        // beside the progress bar.
        layoutParams.weight = 1.0F;
        webView.setLayoutParams(layoutParams);
        progressBar = findViewById(R.id.fenix_twitch_pb);
        webViewContainer.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl(currentUrl);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                Logger.debug(TAG, "onPageStarted,load url:" + url);
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                // Reaching the security settings page counts as finished setup: the result is set
                // to OK and the activity closes as soon as that page starts loading.
                if (url.contains("https://www.twitch.tv/settings/security")) {
                    setResult(RESULT_OK);
                    finish();
                }
            }

            public void onPageFinished(WebView webView, String url) {
                currentUrl = url;
                Logger.debug(TAG, "onPageFinished url:" + url);
                if (TextUtils.isEmpty(url)) {
                    return;
                }
            }

            // Every link is loaded inside this same WebView and true is returned in all cases, so
            // navigation never goes to an outside browser.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Logger.debug(TAG, "load url:" + url);
                webView.loadUrl(url);
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                return true;
            }

            // Any load error hides the WebView and shows the retry page in its place.
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                TwitchDoubleCheckAuthActivity.this.webView.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
                Logger.debug(TAG, "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView webView, int newProgress) {
                // At 100 the bar hides; onPageStarted shows it again for the next page.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                Logger.debug(TAG, "onReceivedTitle, title:" + title);
            }

            public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
                Logger.debug(TAG, "alert\uff0cmessage:" + message);
                return super.onJsAlert(webView, url, message, result);
            }
        });
        errorContainer = findViewById(R.id.fenix_twitch_errorpage_container);
        retryButton = findViewById(R.id.fenix_twitch_webview_errorpage_retry);
        retryButton.setOnClickListener((v)->onRetryClicked(v));
    }

    /**
     * Loading a blank page first clears the failed content before currentUrl is loaded again.
     */
    private void onRetryClicked(View v) {
        errorContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl("about:blank");
        webView.loadUrl(currentUrl);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onBackPressed() {
        // Back also reports OK, so the caller refreshes login info whether or not setup finished.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Started for a result; the caller checks the request code in its onActivityResult.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, TwitchDoubleCheckAuthActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // The null check runs teardown once; the view is stopped and detached from its container
        // before destroy.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webViewContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private String onShow() {
        return "https://passport.twitch.tv/register_2fa/new";
    }

    @Override
    public String getAffinity() {
        return "twitch";
    }
}
