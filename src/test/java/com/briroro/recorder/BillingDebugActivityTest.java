package com.briroro.recorder;

import android.os.Looper;

import com.briroro.recorder.components.activities.BillingDebugActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The billing debug screen: it loads the SKUs (the backend has none, so the code's offline SKUs) and
 * its buy is answered unpaid, billing being off behind PremiumGate.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingDebugActivityTest {
    @Before
    @After
    public void freshRepository() throws Exception {
        new PremiumDialogActivityTest().freshRepository();
    }

    @Test
    public void skusLoadAndBuyIsAnsweredUnpaid() throws Exception {
        try (ContentServerStub backend = new ContentServerStub()) {
            System.setProperty("fenix.api.base", backend.baseUrl());
            BillingDebugActivity page = Robolectric.buildActivity(BillingDebugActivity.class).setup().get();
            AppLiveData<List<PrioritySku>> skus = PremiumRepository.getInstance().getSkuListLiveData(page);
            for (int i = 0; i < 300 && skus.getData() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<String> ids = new ArrayList<>();
            for (PrioritySku sku : skus.getData()) {
                ids.add(sku.getDiscountId());
            }
            assertEquals("[durecorder_all_1month_original, durecorder_all_year_sale]", ids.toString());

            page.onPurchaseClicked(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(page.orderFailed);
            assertFalse(PremiumGate.isPremium());
        }
    }
}
