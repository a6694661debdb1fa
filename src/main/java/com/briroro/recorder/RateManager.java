/*
 * Decides whether to open RateActivity, combining five static flags that last for the process with
 * counters persisted in RateSettings and AppSettings. tryShowRateDialog first checks the remote
 * switch and feedback state. It then lets handleRateAction judge the trigger and reset its flags.
 * Finally it caps total shows at five and allows at most one per local calendar day, recording
 * each show before posting the activity start.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;

import com.briroro.recorder.components.activities.RateActivity;

import java.util.TimeZone;

public class RateManager {
    static boolean rateEnabled = true;
    static boolean rated = false;
    static boolean feedbacked = false;
    static boolean dialogAllowed = true;
    static boolean starGuideAllowed = true;
    public static void setRateEnabled(boolean enabled) {
        rateEnabled = enabled;
    }

    public static boolean isRateEnabled() {
        return rateEnabled;
    }

    public static void setRated(boolean isRated) {
        rated = isRated;
    }

    public static boolean isRated() {
        return rated;
    }

    public static void setFeedbacked(boolean isFeedbacked) {
        feedbacked = isFeedbacked;
    }

    public static boolean isFeedbacked() {
        return feedbacked;
    }

    public static void setDialogAllowed(boolean allowed) {
        dialogAllowed = allowed;
    }

    public static boolean isDialogAllowed() {
        return dialogAllowed;
    }

    /**
     * Caps the persisted count at 2: from 0 it goes to 1, then 2, then stays. Once trigger 254 has
     * set it to 3, calls leave it at 3, so that trigger fires at most once.
     */
    public static void increaseShareCount() {
        int shareCount = getShareCount();
        Logger.log("rmr", "increase share count:" + shareCount);
        if (shareCount >= 2) {
            return;
        }
        shareCount += 1;
        setShareCount(shareCount);
    }

    public static int getShareCount() {
        return RateSettings.getInstance(FenixRecorderApplication.getAppContext()).getShareCount();
    }

    public static void setShareCount(int count) {
        RateSettings.getInstance(FenixRecorderApplication.getAppContext()).setShareCount(count);
    }

    public static void setStarGuideAllowed(boolean allowed) {
        starGuideAllowed = allowed;
    }

    public static boolean isStarGuideAllowed() {
        return starGuideAllowed;
    }

    public static boolean isFeedbackSubmitted() {
        RateSettings settings = RateSettings.getInstance(FenixRecorderApplication.getAppContext());
        return settings.isFeedbackSubmitted();
    }

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the calling thread's
     * looper. The local rateEnabled shadows the static field of the same name.
     */
    public synchronized static boolean tryShowRateDialog(Context context, int trigger){
        boolean rateEnabled = true;

        if (FeatureSwitch.isEnabled()) {
            rateEnabled = AppSettings.getInstance(context).isRateEnabled();
        }

        if (!rateEnabled) {
            Logger.log("rmr", "rate is not enabled.");
            return false;
        }

        if (isFeedbackSubmitted()) {
            Logger.log("rmr", "User succeed to feedback.");
            return false;
        }

        // The checks above return before handleRateAction, leaving the flags untouched. Once it
        // runs, the flags are reset even if the count or day check below rejects the show.
        boolean canShow = handleRateAction(trigger);

        Logger.log("rmr", "can show rate dialog : " + canShow + "," + trigger);

        if (!canShow) {
            return false;
        }

        int openCnt = AppSettings.getInstance(context).getRateDialogShowCount();
        Logger.log("rmr", "显示rate提示框的次数=" + openCnt);
        if (openCnt >= 5) {
            return false;
        }

        long lastRateTime = AppSettings.getInstance(context).getLastRateTime();

        boolean isSameDay = isSameDay(lastRateTime, System.currentTimeMillis());

        Logger.log("rmr", "isSameDay＝" + isSameDay);
        if (isSameDay) {
            return false;
        } else {
            // Count and time are stored before the delayed start, so a call on the same day within
            // the next 500 ms already sees them.
            AppSettings.getInstance(context).setLastRateTime(System.currentTimeMillis());
            AppSettings.getInstance(context).setRateDialogShowCount(openCnt + 1);

            new Handler().postDelayed(() -> {
                openRateActivity(context);
            }, 500);
            return true;
        }
    }

    private static void openRateActivity(Context context) {
        Intent intent = new Intent(context, RateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static boolean isSameDay(long a, long b) {
        TimeZone zone = TimeZone.getDefault();
        // Shifting each instant by its local zone offset makes whole-day division follow local
        // midnight. With a +2 h zone, 21:00 and 23:00 UTC become 23:00 and 01:00, which fall on
        // two different days.
        long a2 = a + zone.getOffset(a);
        long b2 = b + zone.getOffset(b);
        return a2 / DateUtils.DAY_IN_MILLIS == b2 / DateUtils.DAY_IN_MILLIS;
    }

    private static boolean handleRateAction(int action) {

        boolean canShow = false;
        // Returns the static flag, then re-arms it to true.
        if (action == 255) {
            canShow = RateManager.isRateEnabled();
            RateManager.setRateEnabled(true);

        } else if (action == 254) {
            int count = RateManager.getShareCount();
            // Only exactly 2 qualifies; setting 3 keeps this trigger from showing again.
            if (count == 2) {
                canShow = true;
            }
            if (canShow) {
                RateManager.setShareCount(3);
            }
        } else if (action == 253) {
            // All three flags must be set. Afterwards dialogAllowed is re-armed and rated and
            // feedbacked are cleared, so a repeat needs both set again.
            canShow = RateManager.isDialogAllowed() && RateManager.isRated() && RateManager.isFeedbacked();

            RateManager.setDialogAllowed(true);
            RateManager.setRated(false);
            RateManager.setFeedbacked(false);

        } else if (action == 252) {
            canShow = true;
        } else if (action == 251) {
            canShow = RateManager.isStarGuideAllowed();

            RateManager.setStarGuideAllowed(true);
        }

        return canShow;

    }
}
