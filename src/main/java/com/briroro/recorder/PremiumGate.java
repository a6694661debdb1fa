/*
 * Decides whether a premium-gated action runs, or whether a subscription or sale page opens
 * instead. Each method that can open a page first asks isPremiumFeatureEnabled, then the
 * subscription state in PremiumConfig. Counters and shown-flags stored there limit how often each
 * page appears. Pages open through activity start helpers that take a source tag string, and
 * shouldShowUpdatePrompt opens its page after a short delay.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.briroro.recorder.components.activities.PremiumDialogActivity;
import com.briroro.recorder.components.activities.PremiumSubActivity;
import com.briroro.recorder.components.activities.PremiumSubSaleActivity;

public class PremiumGate {

    public static boolean isPremium() {
        return PremiumConfig.getInstance(FenixRecorderApplication.getAppContext()).isSubscribed();
    }

public interface ProcessCallback {
        void onProcess();
    }

    /**
     * Premium 기능이 꺼져 있거나 구독 중이면 바로 실행하고, 아니면 Premium 대화 상자를 연다.
     */
    public static void runIfPremium(Context ctx, ProcessCallback callback, String onTypetype) {
        if (!isPremiumFeatureEnabled()) {
            callback.onProcess();
            return;
        }
        if (isPremium()) {
            callback.onProcess();
            return;
        }
        PremiumDialogActivity.startWithType(ctx, 0, onTypetype);
    }

    /**
     * 녹화 횟수를 세고, 3회를 넘으면 구독 화면을 연다.
     *
     * @return 구독 화면을 열었으면 true
     */
    public static boolean checkRecordLimit(boolean silent) {
        if (!isPremiumFeatureEnabled()) return false;

        if (isPremium()) return false;

        if (PremiumConfig.getInstance(FenixRecorderApplication.getAppContext()).isHsppPurchased()) return false;

        int recordCount = PremiumConfig.getInstance(FenixRecorderApplication.getAppContext()).getRecordLimitCount();
        // The first three calls only count up (stored 0→1, 1→2, 2→3). Once the stored count
        // reaches 3, a non-silent call opens the page and returns true, while a silent call
        // neither opens it nor counts further.
        if (recordCount < 3) {
            PremiumConfig.getInstance(FenixRecorderApplication.getAppContext()).setRecordLimitCount(recordCount + 1);
        } else if (!silent) {
            PremiumSubActivity.start(FenixRecorderApplication.getAppContext(), "record_three_times");
            return true;
        }
        return false;
    }

    /**
     * 업데이트한 사용자에게 일정 횟수 뒤 구독 화면을 연다.
     *
     * @return 구독 화면을 열기로 했으면 true
     */
    public static boolean shouldShowUpdatePrompt() {
        if (!isPremiumFeatureEnabled()) return false;

        if (isPremium()) return false;

        // 새로 설치한 경우(업데이트 없음)는 제외
        Context ctx = FenixRecorderApplication.getAppContext();
        PackageInfo info = PackageUtils.getPackageInfo2(ctx);
        // Equal update and install times mean the app was never updated, so this prompt is
        // skipped.
        if (info.lastUpdateTime == info.firstInstallTime) return false;

        if (PremiumConfig.getInstance(ctx).isHsppPurchased()) return false;

        if (PremiumConfig.getInstance(ctx).isHspgShown()) return false;

        int hintCount = PremiumConfig.getInstance(ctx).getHintCount();
        if (hintCount < 3) {
            PremiumConfig.getInstance(ctx).setHintCount(hintCount + 1);
            return false;
        }

        // Returns true as soon as the page is scheduled; the page opens about 200 ms later, and
        // this path leaves the hint count unchanged.
        ThreadUtils.postDelayed(() -> showUpdateSubPage(ctx), 200L);
        return true;
    }

    private static void showUpdateSubPage(Context ctx) {
        PremiumSubActivity.start(ctx, "update_user_open_home");
    }

    public static boolean shouldShowPromoPrompt() {
        Context ctx = FenixRecorderApplication.getAppContext();

        int step = PremiumConfig.getInstance(ctx).getSsTutorialStep();
        // Step 0 prompts any non-subscriber; step 1 also needs the hspp purchase flag or the hspg
        // shown flag; any other step never prompts.
        if (step == 0) {
            return !isPremium();
        } else if (step == 1) {
            boolean canSale = PremiumConfig.getInstance(ctx).isHsppPurchased()
                    || PremiumConfig.getInstance(ctx).isHspgShown();
            if (!canSale) return false;
            return !isPremium();
        }
        return false;
    }

    /**
     * 할인 기간 안이고 아직 보여 주지 않았으면 할인 구독 화면을 연다.
     *
     * @return 화면을 열었으면 true
     */
    public static boolean tryShowLiveSale() {
        if (!isPremiumFeatureEnabled()) return false;

        Context ctx = FenixRecorderApplication.getAppContext();

        long retryTime = PremiumConfig.getInstance(ctx).getPromptRetryTime();
        // The sale lasts only until the stored retry time, so a retry time already in the past
        // ends it here.
        if (System.currentTimeMillis() > retryTime) return false;

        if (!shouldShowPromoPrompt()) return false;

        if (PremiumConfig.getInstance(ctx).isSsphsShown()) return false;

        PremiumSubSaleActivity.start(ctx, "sale_record_live_once");
        return true;
    }

    public static boolean isPremiumFeatureEnabled() {
        // Returns false unconditionally, so each caller that checks it takes its early exit, and
        // runIfPremium runs the callback directly.
        return false;
    }
}
