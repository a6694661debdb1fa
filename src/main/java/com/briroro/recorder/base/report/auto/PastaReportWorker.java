/*
 * WorkManager worker that, on each run, reports an alive event through the EventTracker singleton,
 * asks DailyStatsReporter to schedule the daily report and then reports success.
 */
package com.briroro.recorder.base.report.auto;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briroro.recorder.DailyStatsReporter;
import com.briroro.recorder.EventTracker;
import com.briroro.recorder.FenixRecorderApplication;
import com.briroro.recorder.Logger;

public class PastaReportWorker extends Worker {


    public PastaReportWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Takes the context from the application object rather than from the context passed to the
        // constructor.
        Context context = FenixRecorderApplication.getAppContext().getApplicationContext();
        Logger.log("reportWork", "PastaReportWorker do Work");
        EventTracker.getInstance(context).reportAlive();
        DailyStatsReporter.scheduleDailyReport();
        // Returning success means WorkManager does not retry this run.
        return ListenableWorker.Result.success();
    }
}
