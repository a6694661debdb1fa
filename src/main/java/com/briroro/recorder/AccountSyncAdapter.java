/*
 * Sync adapter whose sync pass only logs the current time; it reads and writes nothing through the
 * provider.
 */
package com.briroro.recorder;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class AccountSyncAdapter extends AbstractThreadedSyncAdapter {
    public AccountSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Epoch milliseconds; the log line is the only effect of a sync run.
        long now = System.currentTimeMillis();
        Logger.info("AccountSyncAdapter", "onPerformSync 同步时间为" + now);
    }
}
