/*
 * Acts both as a started service that can hold the global notification in the foreground and as a
 * periodic job that triggers the daily report. Each start command first schedules a persisted
 * hourly job with id 1, then applies the start_foreground or stop_foreground action.
 * startForegroundJob and stopForegroundJob are the entry points callers use.
 */
package com.briroro.recorder.components.services;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import com.briroro.recorder.DailyStatsReporter;
import com.briroro.recorder.ErrorReporter;
import com.briroro.recorder.FeatureConfig;
import com.briroro.recorder.GlobalNotifier;
import com.briroro.recorder.Logger;

public class FenixJobService extends JobService {

    public static void startForegroundJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, the service is started only when the feature is enabled and the
            // notification is showing; below O it is started unconditionally.
            if (FeatureConfig.getInstance(context).isEnabled() && GlobalNotifier.isShowing()) {
                Intent intent = new Intent(context, FenixJobService.class);
                intent.setAction("start_foreground");
                context.startForegroundService(intent);
            }
        } else {
            Intent intent = new Intent(context, FenixJobService.class);
            intent.setAction("start_foreground");
            context.startService(intent);
        }
    }

    public static void stopForegroundJob(Context context) {
        Intent intent = new Intent(context, FenixJobService.class);
        intent.setAction("stop_foreground");
        // stopService stops the service directly and does not deliver this intent to
        // onStartCommand, so the action set here is not read.
        context.stopService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Scheduling again with the same job id replaces the pending job rather than adding
        // another. JobScheduler returns RESULT_SUCCESS (1) or RESULT_FAILURE (0).
        int jobId = scheduleJob(buildJobInfo());
        Logger.log("DuJobService", "finish to schedule job,return value:" + jobId);

        // With a null intent the job is still scheduled, but the foreground state is not changed.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (TextUtils.equals(action, "start_foreground")) {
            Pair<Integer, Notification> idNoti = GlobalNotifier.getInstance(getApplicationContext()).getNotificationPair();
            if (idNoti != null) {
                // This follows the same N-version split as DaemonService: failures are caught only
                // on N and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    startForegroundNotification(idNoti.first, idNoti.second);
                } else {
                    startForeground(idNoti.first, idNoti.second);
                }
            }
        } else if (TextUtils.equals(action, "stop_foreground")) {
            stopForeground(true);
            stopSelf();
        }

        return START_NOT_STICKY;

    }

    private void startForegroundNotification(int notificationId, Notification notification) {
        try {
            startForeground(notificationId, notification);
        } catch (AndroidRuntimeException e) {
            ErrorReporter.reportForegroundError(notificationId, notification, e);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (jobParameters != null) {
            Logger.log("DuJobService", "Wake up app ,jobId:" + jobParameters.getJobId());
        }
        DailyStatsReporter.scheduleDailyReport();
        // Returning false marks the work as finished within this call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        if (jobParams != null) {
            Logger.log("DuJobService", "stop job, id:" + jobParams.getJobId());
        }
        // The job is scheduled again explicitly, since returning false asks the scheduler not to
        // retry this run.
        scheduleJob(buildJobInfo());
        return false;
    }

    private JobInfo buildJobInfo() {
        ComponentName jobService = new ComponentName(getPackageName(), FenixJobService.class.getName());
        JobInfo.Builder builder = new JobInfo.Builder(1, jobService);
        // 3600000 ms is one hour. A persisted job survives reboot, which requires the
        // RECEIVE_BOOT_COMPLETED permission.
        builder.setPersisted(true).setPeriodic(3600000L);
        return builder.build();
    }

    private int scheduleJob(JobInfo jobInfo) {
        JobScheduler jobScheduler = (JobScheduler) this.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return jobScheduler.schedule(jobInfo);
    }
}
