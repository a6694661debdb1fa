package com.briroro.recorder;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bugly crash-report service, as a Robolectric shadow of CrashReport (set for all
 * tests in robolectric.properties). The real SDK posts to its remote server and, under the JVM,
 * ends the test process from its own crash handler; here a start only records the app id, and
 * reported exceptions are kept in memory.
 */
@Implements(CrashReport.class)
public class CrashReportService {
    public static String appId;
    public static final List<Throwable> reported = new ArrayList<>();

    @Implementation
    protected static void initCrashReport(Context context, String id, boolean debug) {
        appId = id;
    }

    @Implementation
    protected static void setIsDevelopmentDevice(Context context, boolean development) {
    }

    @Implementation
    protected static void postCatchedException(Throwable error) {
        reported.add(error);
    }
}
