package com.briroro.recorder.components.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FAQ: the settings' show-touches row opens its help page from the FAQ stand-in; a failed load shows the offline page, whose
 * bridge reloads it. */
@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    @Test
    public void showTouchesRowOpensHelpPage() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String title = settings.getString(R.string.fenix_setting_show_touches);
        SettingsActivityTest.row(settings.findViewById(R.id.recycleview), title).performClick();
        Intent intent = shadowOf(settings.getApplication()).getNextStartedActivity();
        assertEquals(FAQActivity.class.getName(), intent.getComponent().getClassName());

        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
        assertFalse(faq.isFinishing());
        assertEquals(title, ((TextView) faq.findViewById(R.id.fenix_title)).getText().toString());
        WebView web = (WebView) ((ViewGroup) faq.findViewById(R.id.fenix_faq_webview_layout)).getChildAt(0);
        String page = System.getProperty("fenix.faq.base") + "/show_touch_description/FAQ.html?lang=en";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // the page comes from the FAQ stand-in
        for (int i = 0; i < 300 && web.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((TextView) web.getChildAt(0)).getText().toString().contains("Show taps"));

        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
        assertEquals("file:///android_asset/faq/web_page_not_found.html", shadowOf(web).getLastLoadedUrl());

        // the offline page's script asks the "faq" bridge for its texts, and its button reloads the failed page
        FAQActivity.FAQJsObject bridge = (FAQActivity.FAQJsObject) shadowOf(web).getJavascriptInterface("faq");
        assertEquals(faq.getString(R.string.fenix_no_internet_connection), bridge.getNoNetText());
        assertEquals(faq.getString(R.string.fenix_reload), bridge.getReloadText());
        bridge.reload();
        for (int i = 0; i < 300 && shadowOf(web).getLastLoadedUrl().startsWith("file:"); i++) {
            Thread.sleep(10);
        }
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    /** The offline page's script calls the bridge on the engine's own thread; the reload reaches the WebView on the main thread. */
    @Test
    public void bridgeReloadLoadsOnTheMainThread() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FAQActivity.class)
                .putExtra("url", "http://faq.example/show_touch_description/FAQ.html");
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) faq.findViewById(R.id.fenix_faq_webview_layout)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", page);

        Thread script = new Thread(((FAQActivity.FAQJsObject) shadowOf(web).getJavascriptInterface("faq"))::reload);
        script.start();
        script.join();
        Thread.sleep(200);
        assertEquals("file:///android_asset/faq/web_page_not_found.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }
}
