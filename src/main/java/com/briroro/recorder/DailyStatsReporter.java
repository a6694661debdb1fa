/*
 * Sends a batch of app-state analytics at most about twice a day. scheduleDailyReport queues
 * runDailyReport on a single background thread, which checks and updates the last report time in
 * AppSettings and then sends the alive, signature and settings reports. Some reports also keep
 * their own timestamps, so they go out at most once per calendar day even when the batch runs
 * twice. Most values go out as an "other" event carrying an event name and a string value.
 */
package com.briroro.recorder;

import android.content.Context;
import android.os.Bundle;

import com.briroro.recorder.components.services.FenixNotificationListenerService;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DailyStatsReporter {

    /**
     * One worker thread, so overlapping schedule calls run one after another, never in parallel.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The same Runnable is reused for every scheduled run.
     */
    private static Runnable dailyTask = DailyStatsReporter::runDailyReport;

    public static void scheduleDailyReport() {
        try {
            // Any exception from execute, such as a rejection, is swallowed.
            executor.execute(dailyTask);
        } catch (Exception e) {
            // ignore
        }
    }

    private static void runDailyReport() {
        Context context = FenixRecorderApplication.getAppContext();

        if (context == null) {
            return;
        }

        long lastTime = AppSettings.getInstance(context).getLastHalfDayReportTime();
        long currentTime = System.currentTimeMillis();
        // Skip when reported within about half a day, also when the system time was set back.
        if ((currentTime - lastTime) < 42480000L) {
            Logger.log("HalfDayReport", "Had reported with half a day.");
            return;
        }

        // The time is stored before any report is sent, so the window starts even if a later
        // report throws.
        AppSettings.getInstance(context).setLastHalfDayReportTime(currentTime);

        EventTracker tracker = EventTracker.getInstance(context);
        tracker.reportAlive();
        reportSignature(context);
        reportUsageAccess(context);
        reportNotificationAccess(context);
        reportWatermark(context);
        reportExitWindow(context);
        reportInstallDays(context);
        reportColorInvert(context);
        reportScreenshotNotification(context);
        reportLiveInfo(context);
        reportLiveAudio(context);
        reportRecordCount(context);
        reportInstaller(context);
        reportRecordMode(context);
    }

    private static void reportUsageAccess(Context context) {
        long oldtime = AppSettings.getInstance(context).getUsageAccessReportTime();
        long newTime = System.currentTimeMillis();
        // Compared with this report's own last send time, not the batch time.
        if (TimeFormatUtil.isSameDay(oldtime, newTime)) {
            // The same day.
            return;
        }

        AppSettings.getInstance(context).setUsageAccessReportTime(newTime);

        // "no component" when the usage-access component is absent, otherwise "enabled" or
        // "disabled".
        String state;
        if (!RecentShareStore.hasUsageAccessComponent(context)) {
            state = "no component";
        } else {
            state = RecentShareStore.isUsageAccessEnabled(context) ? "enabled" : "disabled";
        }

        reportOther("usage_access_state", state);
    }

    private static void reportNotificationAccess(Context context) {
        long oldtime = AppSettings.getInstance(context).getNotificationAccessReportTime();
        long newTime = System.currentTimeMillis();
        if (TimeFormatUtil.isSameDay(oldtime, newTime)) {
            // the same day.
            return;
        }

        AppSettings.getInstance(context).setNotificationAccessReportTime(newTime);

        String message = "";
        if (FenixNotificationListenerService.ListenerUtils.isListenerEnabled(context)) {
            message = "noti_access_true";
        } else {
            message = "noti_access_false";
        }

        // The outcome travels in the event name, with an empty value.
        reportOther(message, "");
    }

    private static void reportWatermark(Context context) {
        boolean show = AppSettings.getInstance(context).isWatermarkEnabled();
        reportOther("watermark_state", String.valueOf(show));
    }

    private static void reportExitWindow(Context context) {

        reportOther("exit_win", String.valueOf(AppSettings.getInstance(context).getExitWindowState()));

    }

    private static void reportSignature(Context context) {
        // Sent only when a checksum is available, and through EventTracker rather than as an
        // "other" event.
        String sign = SignatureUtil.getSignatureChecksum(context);
        if (sign != null) {
            EventTracker.getInstance(context).reportSign(sign);
        }
    }

    private static void reportInstallDays(Context context) {
        long aliveDay = AppSettings.getInstance(context).getAliveDayReportTime();
        long currentTime = System.currentTimeMillis();
        long firstInstallTime = PackageUtils.getFirstInstallTime(context);

        // Before the first report aliveDay is 0, so the comparison uses the install time, and a
        // run on the install day sends nothing.
        if (!TimeFormatUtil.isSameDay(currentTime, aliveDay == 0L ? firstInstallTime : aliveDay)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(firstInstallTime);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            Logger.log("HalfDayReport", "install day:" + year + "-" + month + "-" + day);
            // Example: installed on day D at any hour and now day D+3 at 15:00; startDay is
            // midnight of D, so the difference is 3 days 15 hours, and integer division gives 3.
            calendar.set(year, month, day, 0, 0, 0);
            long startDay = calendar.getTimeInMillis();
            calendar.setTime(new Date());
            long todayTime = calendar.getTimeInMillis();
            int days = (int) ((todayTime - startDay) / (1 * 24 * 60 * 60 * 1000L));
            Logger.log("HalfDayReport", "apk alive days :" + days);
            // Stores the current time, so the next report waits for another calendar day.
            AppSettings.getInstance(context).setAliveDayReportTime(todayTime);
            reportOther("alive_days", String.valueOf(days));
        }
    }

    private static void reportColorInvert(Context context) {
        reportOther("color_invert", String.valueOf(ResolutionOptions.getInstance(context).isColorInvertEnabled()));
    }

    private static void reportScreenshotNotification(Context context) {
        reportOther("noti_screenshot", String.valueOf(!AppSettings.getInstance(context).isScreenshotNotificationHidden()));
    }

    private static void reportLiveInfo(Context context) {
        reportOther("live_info_state", "youtube_" + LiveSettings.getInstance(context).isLiveNotifyLinkShown());
    }

    private static void reportLiveAudio(Context context) {
        reportOther("live_audio_state", "youtube_" + LiveSettings.getInstance(context).isLiveNotifyAllowed());
    }

    private static void reportRecordCount(Context context) {
        List<File> all = PictureRepository.listAll();
        // Skipped when there are no recordings.
        if (all.size() > 0) {
            reportOther("rec_number", String.valueOf(all.size()));
        }
    }

    private static void reportRecordMode(Context context) {
        int mode = ResolutionOptions.getInstance(context).getRecordMode();
        // Mode 0 sends "stardard", mode 2 sends "basic", and any other mode sends an empty value.
        reportOther("record_mode", mode == 0 ? "stardard" : (2 == mode ? "basic" : ""));
    }

    private static void reportInstaller(Context myContext) {
        String installer = PackageUtils.getInstallerPackage(myContext, myContext.getPackageName());
        // A null installer is sent as an empty string.
        installer = installer == null ? "" : installer;
        Bundle bundle = new Bundle();
        bundle.putString("pkg", installer);
        AnalyticsReporter.logEvent("installer", bundle);
    }

    private static void reportOther(String event, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("event", event);
        bundle.putString("value", value);
        AnalyticsReporter.logEvent("other", bundle);
    }
}
