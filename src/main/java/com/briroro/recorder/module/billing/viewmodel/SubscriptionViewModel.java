/*
 * Forwards every call to the PremiumRepository singleton and holds no state of its own: the
 * product list, discount and countdown LiveData, and several string lookups.
 */
package com.briroro.recorder.module.billing.viewmodel;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import com.briroro.recorder.BaseTask;
import com.briroro.recorder.Discount;
import com.briroro.recorder.PremiumRepository;
import com.briroro.recorder.PrioritySku;

import java.util.List;

public class SubscriptionViewModel extends BaseTask {

    public LiveData<List<PrioritySku>> fetchProducts(Context context) {
        return PremiumRepository.getInstance().getSkuListLiveData(context);
    }

    /**
     * Returns the lifetime SKU id; the next two methods return the monthly and yearly SKU ids.
     */
    public String getPriceText() {
        return PremiumRepository.getInstance().getLifetimeSkuId();
    }

    public String getOriginalPriceText() {
        return PremiumRepository.getInstance().getMonthlySkuId();
    }

    public String getDiscountText() {
        return PremiumRepository.getInstance().getYearlySkuId();
    }

    public LiveData<Discount> getStatusLiveData() {
        return PremiumRepository.getInstance().getDiscountLiveData();
    }

    /**
     * Returns the discount id, and getSubscriptionId below returns the discount name.
     */
    public String getPaymentChannel() {
        return PremiumRepository.getInstance().getDiscountId();
    }

    public String getSubscriptionId() {
        return PremiumRepository.getInstance().getDiscountName();
    }

    public LiveData<Long> getRemainingTimeLiveData() {
        return PremiumRepository.getInstance().getRemainingTimeLiveData();
    }

    /**
     * Passes the duration in milliseconds to the repository's startCountdown; the remaining time
     * is read back through getRemainingTimeLiveData.
     */
    public void setRemainingTime(long millis) {
        PremiumRepository.getInstance().startCountdown(millis);
    }
}
