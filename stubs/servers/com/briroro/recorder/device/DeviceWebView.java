package com.briroro.recorder.device;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the device's web engine, a Robolectric shadow of WebView (set for all tests in
 * robolectric.properties). A page it is asked to load (http or the app's assets) is fetched in the
 * background; it then shows the page's text as plain text and reports the page's start, progress and
 * end to the app's clients, or the load error, as the engine does. It runs no script and draws no
 * styles.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        new Thread(() -> {
            String page = null;
            String asset = "file:///android_asset/";
            try (InputStream in = url.startsWith(asset) ? view.getContext().getAssets().open(url.substring(asset.length()))
                    : new URL(url).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } catch (Exception e) {
                // reported to the client below
            }
            String text = page;
            new Handler(Looper.getMainLooper()).post(() -> show(url, text));
        }, "web-load").start();
    }

    /** Measured and placed as its layout (the engine sizes the page to the view). */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        reflector(LayoutReflector.class, view).onMeasure(widthSpec, heightSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(FrameReflector.class, view).setFrame(left, top, right, bottom);
    }

    @ForType(AbsoluteLayout.class)
    interface LayoutReflector {
        @Direct
        void onMeasure(int widthSpec, int heightSpec);
    }

    @ForType(View.class)
    interface FrameReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @SuppressWarnings("deprecation")
    private void show(String url, String page) {
        WebViewClient client = getWebViewClient();
        if (client != null) {
            client.onPageStarted(view, url, null);
        }
        if (page == null) {
            if (client != null) {
                client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_CONNECTION_REFUSED", url);
            }
            return;
        }
        TextView text = new TextView(view.getContext());
        text.setText(Html.fromHtml(page.replaceAll("(?s)<(script|style|head)\\b.*?</\\1>", "")));
        view.removeAllViews();
        view.addView(text);
        if (getWebChromeClient() != null) {
            getWebChromeClient().onProgressChanged(view, 100);
        }
        if (client != null) {
            client.onPageFinished(view, url);
        }
    }
}
