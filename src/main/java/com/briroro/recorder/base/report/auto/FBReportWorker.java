/*
 * WorkManager worker that, on each run, fills a Bundle with an alive event tag, logs a line and
 * reports success.
 */
package com.briroro.recorder.base.report.auto;

import android.content.Context;
import android.os.Bundle;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briroro.recorder.Logger;

public class FBReportWorker extends Worker {


    public FBReportWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        buildAliveEvent();
        Logger.log("reportWork", "FBReportWorker do Work");
        // Success is returned on every run, so WorkManager does not retry this work.
        return ListenableWorker.Result.success();
    }

    private void buildAliveEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "alive");

    }
}
