package com.briroro.recorder.components.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** FAQ: the settings' show-touches row opens its help page; a failed load shows the offline page. */
@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    @Test
    public void showTouchesRowOpensHelpPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String title = settings.getString(R.string.fenix_setting_show_touches);
        rowOf(settings.findViewById(R.id.recycleview), title).performClick();
        Intent intent = shadowOf(settings.getApplication()).getNextStartedActivity();
        assertEquals(FAQActivity.class.getName(), intent.getComponent().getClassName());

        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
        assertFalse(faq.isFinishing());
        assertEquals(title, ((TextView) faq.findViewById(R.id.fenix_title)).getText().toString());
        WebView web = (WebView) ((ViewGroup) faq.findViewById(R.id.fenix_faq_webview_layout)).getChildAt(0);
        assertEquals("http://faq.example/show_touch_description/FAQ.html?lang=en", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
        assertEquals("file:///android_asset/faq/web_page_not_found.html", shadowOf(web).getLastLoadedUrl());
    }

    /** Scrolls the list until the row titled so is laid out, and returns it. */
    private static View rowOf(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && hasText(holder.itemView, title)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
