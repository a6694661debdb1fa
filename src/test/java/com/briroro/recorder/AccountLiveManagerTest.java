package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;

import com.briroro.recorder.base.account.AccountAuthenticatorService;
import com.briroro.recorder.base.account.AccountSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountLiveManagerTest {

    @Test
    public void syncAccountIsCreatedOnlyWithItsPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        String type = app.getPackageName() + ".account";
        AccountLiveManager.createSyncAccount(app);
        assertEquals(0, AccountManager.get(app).getAccountsByType(type).length);

        shadowOf(app).grantPermissions(Manifest.permission.AUTHENTICATE_ACCOUNTS, Manifest.permission.WRITE_SYNC_SETTINGS);
        AccountLiveManager.createSyncAccount(app);
        Account[] accounts = AccountManager.get(app).getAccountsByType(type);
        assertEquals(1, accounts.length);
        String authority = app.getPackageName() + ".account.sync";
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], authority));
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], authority));
        assertEquals(1800, ContentResolver.getPeriodicSyncs(accounts[0], authority).get(0).period);

        // the system binds both services to reach the authenticator and the sync adapter
        assertNotNull(Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator")));
        assertNotNull(Robolectric.buildService(AccountSyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
    }
}
