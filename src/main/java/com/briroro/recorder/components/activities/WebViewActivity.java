/*
 * Shows one web page named by the 'url' extra, with a toolbar title and a progress bar that
 * follows loading. The title is a literal string extra or, if that is missing, a string resource
 * id extra. JavaScript is on only when the caller asks for it, and form-data saving, password
 * saving and zoom are off. LoadingWebViewClient turns page start, navigation, finish and error
 * events into calls to setLoading, which shows or hides the bar. The static starters build the
 * extras that onCreate reads.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.Logger;

public class WebViewActivity extends BaseTrackedActivity {

    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_webview_activity);
        Intent intent = getIntent();

        String url = intent.getStringExtra("url");
        // With no URL there is nothing to show, so the screen closes before any view setup.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        String titleStr = intent.getStringExtra("title_string");
        // The literal title takes priority. If it is null or empty the 'title' resource id is
        // used, with a fallback string resource when that extra is absent.
        if (TextUtils.isEmpty(titleStr)) {
            titleStr = getString(intent.getIntExtra("title", com.tencent.bugly.crashreport.R.string.app_name));
        }
        setToolbarTitle(titleStr);

        progressBar = findViewById(R.id.progress_bar);

        // JavaScript stays off when the extra is missing.
        boolean enableJs = intent.getBooleanExtra("enable_js", false);
        LoadingWebViewClient client = new LoadingWebViewClient();
        // The client is connected to setLoading before loadUrl, so the first onPageStarted already
        // shows the bar.
        client.setLoadingListener(this::setLoading);

        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();

        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(enableJs);

        webView.setWebViewClient(client);

        webView.loadUrl(url);
        Logger.log("webview", "url:" + url);

    }

    private void setLoading(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    private void setToolbarTitle(String title) {
        TextView textView = findViewById(R.id.fenix_title);
        textView.setText(title);

        // Back closes the screen directly; it does not step back through page history.
        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public static void startWithTitle(Context context, String url, String title, boolean enableJs) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title_string", title);
        intent.putExtra("enable_js", enableJs);
        context.startActivity(intent);
    }

    /**
     * Sends the title as a resource id; onCreate uses it only when no string title was sent.
     */
    public static void startWithTitleRes(Context context, String url, int title, boolean enableJs) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("enable_js", enableJs);
        context.startActivity(intent);
    }

    public static void startWithTitleResNoJs(Context context, String url, int title) {
        startWithTitleRes(context, url, title, false);
    }

    /**
     * Opens a bundled HTML asset with JavaScript off and a title taken from a resource.
     */
    public static void openUserAgreement(Context context) {
        startWithTitleResNoJs(context, "file:///android_asset/user-agreement.html", R.string.fenix_about_protocol);
    }

    public static void openPrivacyPolicy(Context context) {
        startWithTitleResNoJs(context, "file:///android_asset/privacy-policy.html", R.string.fenix_privacy_policy);
    }

    /**
     * WebViewClient that reduces page events to one boolean loading signal; with no listener set
     * it just defers to the base class.
     */
    public static class LoadingWebViewClient extends WebViewClient {

        public interface LoadingListener {
            void onLoading(boolean loading);
        }

        private LoadingListener listener;

        public void setLoadingListener(LoadingListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.log("webview", "onPageStarted:");
            // Loading starts when a page starts and at each navigation the WebView asks about; a
            // finish or an error ends it.
            if (listener != null) {
                listener.onLoading(true);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (listener != null) {
                listener.onLoading(false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (listener != null) {
                listener.onLoading(true);
            }
            // The base class decides whether the WebView loads the request itself.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (listener != null) {
                listener.onLoading(false);
            }
        }
    }

}
