/*
 * Bound service that exposes one process-wide AccountSyncAdapter binder to the sync framework; the
 * adapter is created once under a static lock and shared by every instance of the service.
 */
package com.briroro.recorder.base.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briroro.recorder.AccountSyncAdapter;

public class AccountSyncService extends Service {
    
    private static final Object syncLock = new Object();
    private static AccountSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
            super.onCreate();
            // The lock makes sure only one adapter is created even if instances start
            // concurrently. The application context keeps the static adapter from holding this
            // service.
            synchronized (syncLock) {
                if (syncAdapter == null) {
                    syncAdapter = new AccountSyncAdapter(getApplicationContext(), true);
                }
            }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having already run, which the service lifecycle does before binding,
        // so syncAdapter is set here.
        return syncAdapter.getSyncAdapterBinder();
    }

}
