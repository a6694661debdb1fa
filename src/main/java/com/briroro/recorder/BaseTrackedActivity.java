/*
 * Base activity that reports a "show" event on creation and a "stay" event with the visible time
 * on each stop, applies the saved language, and finishes when the local quit broadcast arrives.
 * onCreate runs its steps in a fixed order: tracker init, optional setup check, page-name check,
 * language, app-open report, receiver registration, then the page report. onDestroy undoes the
 * receiver registration.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;

public abstract class BaseTrackedActivity extends AppCompatActivity {

    /**
     * Time of the last onStart in ms, or -1 when no visit is being timed.
     */
    private long startTime = -1L;

    public abstract String getPageName();

    /**
     * Final, so subclasses can only override the single-argument onCreate.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before reportAppOpen and reportPageShow, which use the tracker this call sets.
        AnalyticsReporter.init(getApplicationContext());

        if (needsSetupCheck() && NotificationGuide.allModulesEnabled()) {
            NotificationGuide.launchApp(this, false);
        }

        // Throws here, before any event is sent, if getPageName returns null or an empty string.
        onHide();
        onShow();

        // Sent on every activity creation, not once per process.
        AnalyticsReporter.reportAppOpen();

        registerQuitReceiver();

        reportPageShow();
    }

    protected boolean needsRelease() {
        return true;
    }

    /**
     * Subclasses return false to skip the check that may call NotificationGuide.launchApp.
     */
    protected boolean needsSetupCheck() {
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the saved language; null is passed as the default when none is
        // stored.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase,
                AppSettings.getInstance(newBase).getLanguage((String) null)));
    }

    private void onShow() {
        String langStr = AppSettings.getInstance(this).getLanguage((String) null);
        if (langStr != null) {
            LanguageHelper.setLanguage(langStr);
        }
    }

    private void onHide() {
        if (TextUtils.isEmpty(getPageName())) {
            throw new IllegalStateException("Must not be return null or empty " +
                    "string for getActivityName()");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Example: onStart at 1000 and onStop at 6000 report a duration of 5000 ms; resetting to
        // -1 keeps a second onStop without an onStart from reporting again.
        if (startTime != -1L) {
            reportPageStay(System.currentTimeMillis() - startTime);
            startTime = -1L;
        }
    }

    private void reportPageShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", getPageName());
        AnalyticsReporter.logEvent("show", bundle);
    }

    private void reportPageStay(long duration) {
        Bundle bundle = new Bundle();
        bundle.putString("page", getPageName());
        bundle.putLong("duration", duration);
        AnalyticsReporter.logEvent("stay", bundle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // IllegalArgumentException and IllegalStateException from touch dispatch are swallowed,
        // and the event is treated as unhandled.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            return false;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    @Override
    public PackageManager getPackageManager() {
        // Returns the application context's package manager instead of this activity's own.
        return getApplicationContext().getPackageManager();
    }

    @Override
    protected void onDestroy() {
        // Subclasses return false from needsRelease to skip InputMethodLeakFix.
        if (needsRelease()) {
            InputMethodLeakFix.fixInputMethodLeak(this);
        }
        // Pairs with registerQuitReceiver in onCreate.
        unregisterQuitReceiver();
        super.onDestroy();
    }

    private void registerQuitReceiver() {
        IntentFilter filter = new IntentFilter("com.briroro.recorder.action.QUIT_APP");
        LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver, filter);
    }

    private void unregisterQuitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
    }

    /**
     * Finishes this activity on the local QUIT_APP broadcast; each created instance registers its
     * own receiver, so one broadcast finishes every instance not yet destroyed.
     */
    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals("com.briroro.recorder.action.QUIT_APP", action)) {
                finish();
            }
        }
    };

}
