/*
 * Subscription helpers that read a SkuCache of owned purchases. verifySubscription() decides
 * premium status, records it in PremiumConfig and turns premium features off when it fails. The
 * other methods pick subscribed SKU ids out of the cache or convert ISO 8601 billing periods into
 * day counts and per-month prices. The period helpers only read D, W, M and Y units preceded by
 * one digit.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingUtils {
    /**
     * Starts from whether the cache holds any subscription, then lets each later check only turn
     * the answer off, never on.
     */
    public static boolean verifySubscription(SkuCache skuCache, Context context) {
        boolean hasActiveSubscription = hasActiveSubscription(skuCache);

        Logger.d("BillingUtils", "According to Inventory, Subscribe state:" + hasActiveSubscription);

        // A free-access account does not count as subscribed even when it owns a subscription.
        if (hasActiveSubscription && PremiumConfig.getInstance(context).isFreeAccess()) {
            BillingLogger.logSubscriptionVerifyFail("server_verify_fail");
            Logger.d("BillingUtils", "Fail verified subscription, due to FAKE_ACCOUNT");
            hasActiveSubscription = false;
        }

        // The signature check runs only if the earlier checks passed.
        if (hasActiveSubscription && !new SignatureVerifier(context).isSignatureValid()) {
            BillingLogger.logSubscriptionVerifyFail("signature_verify_fail");
            Logger.d("BillingUtils", "Fail verified subscription, due to ERROR_SIGNATURE");
            hasActiveSubscription = false;
        }

        // The result is stored against the application context rather than the passed one, and a
        // false result also closes premium features.
        if (hasActiveSubscription) {
            PremiumConfig.getInstance(FenixRecorderApplication.getAppContext()).setSubscribed(true);
        } else {
            PremiumConfig.getInstance(FenixRecorderApplication.getAppContext()).setSubscribed(false);
            PremiumCommonUtils.closePremiumFeatures(FenixRecorderApplication.getAppContext());
        }

        return hasActiveSubscription;
    }

    private static boolean hasActiveSubscription(SkuCache skuCache) {
        // Counts any owned subscription id without checking whether its purchase is active.
        List<String> ownedSubscriptions = skuCache.listIdsOfType("subs");
        return ownedSubscriptions != null && ownedSubscriptions.size() != 0;
    }

    /**
     * Returns the ids whose purchase is active, or an empty list when none are owned.
     */
    public static ArrayList<String> getSubscribedSkus(SkuCache skuCache) {
        ArrayList<String> result = new ArrayList<String>();
        List<String> ownedSubscriptions = skuCache.listIdsOfType("subs");

        if (ownedSubscriptions != null && ownedSubscriptions.size() != 0) {
            for (String item : ownedSubscriptions) {
                Purchase purchase = skuCache.getPurchase(item);
                if (purchase.active) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Prefers the first active subscription, falls back to the first owned one, and returns an
     * empty string when none is owned. For owned ids a and b with only b active, it returns b.
     */
    public static String getFirstSubscriptionSku(SkuCache skuCache) {
        List<String> ownedSubscriptions = skuCache.listIdsOfType("subs");

        if (ownedSubscriptions != null && ownedSubscriptions.size() != 0) {
            // check the purchase state.
            for (String item : ownedSubscriptions) {
                Purchase purchase = skuCache.getPurchase(item);
                if (purchase.active) {
                    return item;
                }
            }

            return ownedSubscriptions.get(0);
        }

        return "";
    }

    public static int parseDaysFromPeriod(String eachPeriod) {
        int totalDays = 0;
        // Returns 0 for an empty string or for anything not starting with P.
        if (!TextUtils.isEmpty(eachPeriod) && eachPeriod.startsWith("P")) {
            //单订阅选项的周期 因为周期可以为混合 如：P1M9D
            //有年计量的未计算
            //D(days) W(weeks) M(months)
            Pattern pattern = Pattern.compile("\\d(D|W|M)");
            // Each match is one digit followed by its unit letter, and a month counts as 30 days.
            // For P1M9D the matches are 1M and 9D, giving 30 + 9 = 39 days.
            Matcher matcher = pattern.matcher(eachPeriod);

            List<String> findStringList = new ArrayList<String>();
            while (matcher.find()) {
                String forever = matcher.group();
                findStringList.add(forever);
            }

            try {
                for (String temp : findStringList) {
                    String numberText = temp.substring(0, temp.length() - 1);
                    int daysCount = Integer.valueOf(numberText);

                    if (temp.endsWith("D")) {
                        daysCount = 1 * daysCount;
                    } else if (temp.endsWith("W")) {
                        daysCount = 7 * daysCount;
                    } else if (temp.endsWith("M")) {
                        daysCount = 30 * daysCount;
                    } else {
                        continue;
                    }

                    totalDays += daysCount;
                }
            } catch (Exception e) {
                // A parse failure discards any partial sum.
                return 0;
            }
        }

        return totalDays;
    }

    /**
     * Converts the period to whole months, with a year counted as 12, and divides the price by
     * them. For P1Y and 12000000 micros this gives 12 / 12 = 1 before formatting.
     */
    public static String calculatePricePerMonth(String eachPeriod, long amountMicros) {
        if (!TextUtils.isEmpty(eachPeriod) && eachPeriod.startsWith("P")) {
            //单订阅选项的周期 因为周期可以为混合 如：P1M9D
            //M(months) Y(years)
            Pattern pattern = Pattern.compile("\\d(M|Y)");
            Matcher matcher = pattern.matcher(eachPeriod);

            List<String> findStringList = new ArrayList<String>();
            while (matcher.find()) {
                String forever = matcher.group();
                findStringList.add(forever);
            }

            int totalMonths = 0;
            try {
                for (String temp : findStringList) {
                    String numberText = temp.substring(0, temp.length() - 1);
                    int daysCount = Integer.valueOf(numberText);

                    if (temp.endsWith("M")) {
                        daysCount = daysCount;
                    } else if (temp.endsWith("Y")) {
                        daysCount = 12 * daysCount;
                    } else {
                        continue;
                    }

                    totalMonths += daysCount;
                }
            } catch (Exception e) {
                return null;
            }

            // A period with no month or year part, such as P1W, yields null rather than dividing
            // by zero.
            if (totalMonths == 0) {
                return null;
            }

            // Micros are millionths of the currency unit, hence the division by 1000000.
            return FormatUtils.formatFloat(amountMicros / 1000000f / totalMonths);
        } else {
            return null;
        }
    }

    /**
     * The default is used only for null or empty input. Text with no digits still returns an empty
     * string, and "$4.99" gives "499".
     */
    public static String extractDigits(String src, String defaultVal) {
        if (TextUtils.isEmpty(src)) {
            return defaultVal;
        }

        return src.replaceAll("[^0-9]", "");
    }
}
