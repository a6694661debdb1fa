package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumGate;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium: with the premium switch off no billing is set up, so the subscription pages keep their
 * plan cards loading and answer buy and restore unpaid; nothing is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumSubActivityTest {

    private static <T extends Activity> ActivityController<T> open(Class<T> page, Intent started) {
        ActivityController<T> controller = Robolectric.buildActivity(page, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.fenix_toast_msg)).getText().toString();
    }

    @Test
    public void buyAndRestoreAreAnsweredUnpaid() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PremiumSubActivity.start(host, "home");
        PremiumSubActivity page = open(PremiumSubActivity.class, shadowOf(host).getNextStartedActivity()).get();
        View card = page.findViewById(R.id.fenix_sku_item_1);
        assertEquals(View.VISIBLE, card.findViewById(R.id.fenix_sub_progressbar).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.fenix_sub_price).getVisibility());

        page.findViewById(R.id.fenix_restore_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.fenix_billing_service_error), toastText());

        page.findViewById(R.id.fenix_buy_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PremiumGate.isPremium());
        assertFalse(PremiumConfig.getInstance(page).isSubscribed());

        // after a failed order, back simply closes the page
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backBeforeBuyingOffersTheRetainDialog() {
        PremiumSubActivity page = open(PremiumSubActivity.class, new Intent()).get();
        page.onBackPressed();
        ShadowActivity.IntentForResult retain = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PremiumDialogActivity.class.getName(), retain.intent.getComponent().getClassName());
        assertEquals(1, retain.intent.getIntExtra("type", 0));
        assertFalse(page.isFinishing());

        // the retain dialog closes with RESULT_OK, which closes the page too
        shadowOf(page).receiveResult(retain.intent, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void salePageAnswersUnpaidAndLeadsToTheFullPage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PremiumSubSaleActivity.start(host, "sale_record_live_once");
        PremiumSubSaleActivity page = open(PremiumSubSaleActivity.class, shadowOf(host).getNextStartedActivity()).get();
        String none = page.getString(R.string.fenix_price_none);
        assertEquals(page.getString(R.string.fenix_content_by_unit, none, none),
                ((TextView) page.findViewById(R.id.fenix_sale_price_tv)).getText().toString());

        page.findViewById(R.id.fenix_sale_restore_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.fenix_billing_service_error), toastText());
        page.findViewById(R.id.fenix_sale_subscribe_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PremiumConfig.getInstance(page).isSubscribed());

        page.findViewById(R.id.fenix_sale_view_more_tv).performClick();
        assertEquals(PremiumSubActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
