package com.briroro.recorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    @Test
    public void copyLinkPutsTheLiveLinkOnTheClipboardAndCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] shared = new String[1];
        // The live screens share their stream link this way, offering the copy item first.
        ShareHelper.share(activity, "https://www.twitch.tv/fenix", new ShareDialog.ShareListener() {
            @Override
            public void onShared(String path, String pkg, String payload) {
                shared[0] = payload;
            }

            @Override
            public void onCancelled() {
            }
        });
        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull("the share sheet shows", dialog);
        RecyclerView list = dialog.findViewById(R.id.fenix_share_list_recycle_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.fenix_copy_link),
                ((TextView) first.findViewById(R.id.fenix_share_label)).getText().toString());

        first.findViewById(R.id.fenix_share_item_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.twitch.tv/fenix", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("share_item_copy_nam", shared[0]);
        assertFalse(dialog.isShowing());
    }
}
