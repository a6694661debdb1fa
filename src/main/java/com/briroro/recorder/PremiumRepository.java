/*
 * Process-wide singleton for the paywall catalog. It fetches SKU entries from the server, sorts
 * them by ascending priority, keeps the first two in skuListLiveData, and derives the monthly,
 * yearly and lifetime ids from the server defaults. It also fetches the current flash sale into a
 * fresh LiveData on each call and remembers the sale's id and name. A countdown posts the
 * remaining milliseconds to one shared LiveData. When the fetch fails, the SKU list falls back to
 * a built-in offline list with fixed ids.
 */
package com.briroro.recorder;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.os.CountDownTimer;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * IabRepository管理从的sku list，sku details的获取、刷新
 * 以及管理所有SKU的单例
 */
public class PremiumRepository {

    private static PremiumRepository INSTANCE = new PremiumRepository();

    /**
     * Countdown tick period: one second.
     */
    private final long tickIntervalMillis = 1000;
    private AppLiveData<Long> remainingTimeLiveData = new AppLiveData<>();
    /**
     * Created lazily by querySkuList and null before the first query; getSkuListLiveData always
     * queries first, so it never returns null.
     */
    private AppLiveData<List<PrioritySku>> skuListLiveData;
    private List<SkuDetails> skuDetailsList;

    /**
     * null means addOwnedSkus has never received a list. An empty list still makes this non-null.
     */
    private ArrayList<String> ownedSkus = null;
    private String monthlySkuId;
    private String yearlySkuId;
    private String lifetimeSkuId;

    private String discountId;
    private String discountName;
    private CountDownTimer countDownTimer;

    private PremiumRepository() {
    }

    public static PremiumRepository getInstance() {
        return INSTANCE;
    }

    public interface SkuListCallback {
        void getSubscriptionList(List<PrioritySku> subscriptionList);
    }

    /**
     * Answers from the cached list when one exists and PremiumConfig says no query is due;
     * otherwise it calls the server. The callback may be null. On a server call it runs later from
     * the Retrofit callback, after this method has returned.
     */
    public void querySkuList(final Context context, final SkuListCallback callback) {
        if (skuListLiveData == null) {
            skuListLiveData = new AppLiveData<>();
        }

        if (skuListLiveData.getData() != null
                && !PremiumConfig.getInstance(context).isQueryDue()) {
            if (callback != null) {
                callback.getSubscriptionList(skuListLiveData.getData());
            }
            return;
        }
        Logger.log("IabRepository", "call PremiumFeaturesApi to query sku id");
        BillingLogger.logRequestSubId();
        // Start time for the duration log, which is reported in tenths of a second: 1,250 ms
        // elapsed logs 12.
        final long start = System.currentTimeMillis();
        ApiClient.getService(PayApi.class)
                .getGooglePlayProductItems()
                .enqueue(new Callback<GuideResponse>() {
                    @Override
                    public void onResponse(Call<GuideResponse> call, Response<GuideResponse> response) {
                        GuideResponse body = response.body();
                        // An unsuccessful body or an empty item list is handled like a network
                        // failure, so the offline list is used.
                        if (body == null
                                || !body.isSuccess()
                                || body.result == null
                                || body.result.items == null
                                || body.result.items.size() == 0) {
                            onFailure(call, new IOException("response_body_is_null"));
                            return;
                        }
                        Logger.log("IabRepository", "query sku id success");
                        BillingLogger.logQuerySkuIdTime((int) ((System.currentTimeMillis() - start) / 100), true, null);
                        List<GuideResponse.GuideItem> skuItems = body.result.items;
                        List<PrioritySku> subscriptionList = new ArrayList<>();
                        for (GuideResponse.GuideItem item : skuItems) {
                            PrioritySku sku = new PrioritySku();
                            // baseItemId becomes the original id and itemId the discount id; sort
                            // becomes the priority and showType the slot.
                            sku.setOriginalId(item.baseItemId);
                            sku.setDiscountId(item.itemId);
                            sku.setPriority(item.sort);
                            sku.setSlot(item.showType);
                            subscriptionList.add(sku);
                        }
                        // Ascending priority, then at most two entries are kept: priorities 3, 1,
                        // 2 leave the entries with 1 and 2.
                        Collections.sort(subscriptionList);
                        subscriptionList = subscriptionList.subList(0, subscriptionList.size() <= 2 ? subscriptionList.size() : 2);
                        // Each of the three ids takes its server default when that id is among the
                        // kept entries, and otherwise the discount id of the last kept entry. For
                        // example, a default dropped by the cut to two falls back to the second
                        // entry.
                        monthlySkuId = containsSkuId(subscriptionList, body.result.defaultSelections.guidePage) ? body.result.defaultSelections.guidePage : subscriptionList.get(subscriptionList.size() - 1).getDiscountId();
                        yearlySkuId = containsSkuId(subscriptionList, body.result.defaultSelections.guidePopup) ? body.result.defaultSelections.guidePopup : subscriptionList.get(subscriptionList.size() - 1).getDiscountId();
                        lifetimeSkuId = containsSkuId(subscriptionList, body.result.defaultSelections.begPopup) ? body.result.defaultSelections.begPopup : subscriptionList.get(subscriptionList.size() - 1).getDiscountId();
                        skuListLiveData.setData(subscriptionList);
                        // Only a successful fetch records the query time; the offline path does
                        // not.
                        PremiumConfig.getInstance(context).setLastQueryTime();
                        if (callback != null) {
                            callback.getSubscriptionList(subscriptionList);
                        }
                    }

                    @Override
                    public void onFailure(Call<GuideResponse> call, Throwable t) {
                        BillingLogger.logQuerySkuIdTime((int) ((System.currentTimeMillis() - start) / 100), true, null);
                        Logger.log("IabRepository", "Fill offline sku id. Query sku id fail for " + t.getMessage());
                        // Offline fallback: the two built-in SKUs become the list, and all three
                        // ids point to the same built-in sale SKU.
                        List<PrioritySku> offLineSkuItems = createOfflineSkuList();
                        skuListLiveData.setData(offLineSkuItems);
                        monthlySkuId = "durecorder_all_year_sale";
                        yearlySkuId = "durecorder_all_year_sale";
                        lifetimeSkuId = "durecorder_all_year_sale";
                        BillingLogger.logRequestServerConfigFail(t.getMessage());
                        if (callback != null) {
                            callback.getSubscriptionList(offLineSkuItems);
                        }
                    }
                });
    }

    /**
     * Matches on discount id only. equals is called on each entry's id, so every entry needs a
     * non-null discount id.
     */
    private boolean containsSkuId(List<PrioritySku> skuList, String skuId){
        for (PrioritySku sku : skuList) {
            if (sku.getDiscountId().equals(skuId)){
                return true;
            }
        }
        return false;
    }

    /**
     * Triggers the due check on every call and returns the shared LiveData at once. Its value may
     * be set later, when the server answers.
     */
    public AppLiveData<List<PrioritySku>> getSkuListLiveData(Context context) {
        querySkuList(context, null);
        return skuListLiveData;
    }

    //TAG: Sku在这里手动更新
    private List<PrioritySku> createOfflineSkuList() {
        // A new list is built on each failure. The first entry has no original id, and only the
        // second pairs an original id with a sale id. Priorities 1 and 2 keep this order after
        // sorting.
        List<PrioritySku> priorityList = new ArrayList<>();
        PrioritySku sku = new PrioritySku();
        sku.setDiscountId("durecorder_all_1month_original");
        sku.setPriority(1);
        sku.setSlot(0);
        priorityList.add(sku);
        PrioritySku sku2 = new PrioritySku();
        sku2.setOriginalId("durecorder_all_year_original");
        sku2.setDiscountId("durecorder_all_year_sale");
        sku2.setPriority(2);
        sku2.setSlot(1);
        priorityList.add(sku2);
        return priorityList;
    }

    /**
     * Returns the field itself, so callers that add to the list change the repository's copy.
     */
    public List<SkuDetails> getSkuDetailsList() {
        if (skuDetailsList == null) {
            skuDetailsList = new ArrayList<>();
        }

        return skuDetailsList;
    }

    public String getLifetimeSkuId() {
        return lifetimeSkuId;
    }

    public String getMonthlySkuId() {
        return monthlySkuId;
    }

    public String getYearlySkuId() {
        return yearlySkuId;
    }

    public String getDiscountId() {
        return discountId;
    }

    public String getDiscountName() {
        return discountName;
    }

    /**
     * Stays true until addOwnedSkus receives a non-null list, even an empty one.
     */
    public boolean hasNoOwnedSkus() {
        return ownedSkus == null;
    }

    /**
     * Appends rather than replaces, so repeated calls can add the same id more than once. A null
     * argument is ignored.
     */
    public void addOwnedSkus(ArrayList<String> ownedSkus) {
        if (ownedSkus == null){
            return;
        }
        if (this.ownedSkus == null) {
            this.ownedSkus = new ArrayList<>();
        }
        this.ownedSkus.addAll(ownedSkus);
    }

    public boolean hasOwnedSku(String skuId) {
        return ownedSkus != null && ownedSkus.size() != 0;
    }

    /**
     * Each call builds a new LiveData and starts its own request, so observers from earlier calls
     * are not updated. The posted value is null when the request fails or the body is
     * unsuccessful, EMPTY when there is no usable entry, and otherwise a filled Discount.
     */
    public LiveData<Discount> getDiscountLiveData() {
        // Every non-null value that is set or posted is also stored through setPromptRetryTime and
        // setSsTutorialStep. EMPTY therefore stores end time 0 and percent -1.
        final AppLiveData<Discount> liveData = new AppLiveData<Discount>() {
            PremiumConfig premiumConfig = PremiumConfig.getInstance(FenixRecorderApplication.getAppContext());

            @Override
            public void setData(Discount discount) {
                if (discount != null){
                    premiumConfig.setPromptRetryTime(discount.getEndTime());
                    premiumConfig.setSsTutorialStep(discount.getDiscountPercent());
                }
                super.setData(discount);
            }

            @Override
            public void postData(Discount discount) {
                if (discount != null){
                    premiumConfig.setPromptRetryTime(discount.getEndTime());
                    premiumConfig.setSsTutorialStep(discount.getDiscountPercent());
                }
                super.postData(discount);
            }
        };

        ApiClient.getService(PayApi.class)
                .getFlashSaleItems("android")
                .enqueue(new Callback<ScheduleResponse>() {
                    @Override
                    public void onResponse(Call<ScheduleResponse> call,
                                     Response<ScheduleResponse> response) {
                        ScheduleResponse body = response.body();
                        if (body == null || !body.isSuccess()) {
                            liveData.postData(null);
                            return;
                        }

                        if (body.result != null && !body.result.isEmpty()) {
                            long serverTime = body.serverTime;
                            // Only the first entry is read.
                            ScheduleResponse.ScheduleEntry entry = body.result.get(0);
                            if (entry != null) {
                                // An entry that has not started by server time, or that starts
                                // after its end, counts as no sale. Times are compared with the
                                // server's clock, not the device's.
                                if (entry.startTime > serverTime || entry.startTime > entry.endTime) {
                                    liveData.postData(Discount.EMPTY);
                                    return;
                                }
                                Discount discount = new Discount();
                                discount.setDiscountId(entry.itemId);
                                discount.setDiscountName(entry.sourceId);
                                // Field mapping as it stands: targetUserType fills the percent and
                                // sourceId fills the name.
                                discount.setDiscountPercent(entry.targetUserType);
                                discount.setEndTime(entry.endTime);
                                // Remaining time is measured on the server clock: an end of 10,000
                                // and a server time of 4,000 give 6,000.
                                discount.setRemainingMillis(entry.endTime - serverTime);
                                liveData.postData(discount);
                                // Only a real sale updates the remembered id and name; EMPTY and
                                // null leave the previous values in place.
                                discountId = discount.getDiscountId();
                                discountName = discount.getDiscountName();
                            } else {
                                liveData.postData(Discount.EMPTY);
                            }

                        } else {
                            liveData.postData(Discount.EMPTY);
                        }
                    }

                    @Override
                    public void onFailure(Call<ScheduleResponse> call, Throwable t) {
                        liveData.postData(null);
                    }
                });
        return liveData;
    }

    public AppLiveData<Long> getRemainingTimeLiveData() {
        return remainingTimeLiveData;
    }

    /**
     * Any running timer is cancelled first, so only one countdown posts at a time. Each tick posts
     * the milliseconds left, and the finish posts null.
     */
    public void startCountdown(long totalMillis) {
        cancelCountdown();
        countDownTimer = new CountDownTimer(totalMillis, tickIntervalMillis) {
            @Override
            public void onTick(long millis) {
                remainingTimeLiveData.postData(millis);
            }

            @Override
            public void onFinish() {
                remainingTimeLiveData.postData(null);
            }
        };
        countDownTimer.start();
    }

    public void cancelCountdown() {
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
