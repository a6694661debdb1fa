package com.briroro.recorder.components.activities;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.ChannelAuthHelper;
import com.briroro.recorder.ClickGuard;
import com.briroro.recorder.ContentServerStub;
import com.briroro.recorder.LanguageHelper;
import com.briroro.recorder.LiveSettings;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.LoginSessionManager;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.StoragePaths;
import com.briroro.recorder.YouTubeLoginManager;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen's rows that hand on: language (saved, Home reopened on settings,
 * LANGUAGE_CHANGED), save location (SD card after its confirmation, SAVE_LOCATION_CHANGED), update
 * check (the store page only when the backend has a newer version), share app (the share screen)
 * and YouTube logout (after its confirmation the account is gone and so is the row).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private Application app;
    private String language;
    private SettingsActivity activity;
    private RecyclerView list;

    /** A tap is dropped within half a second of the last one, whichever test made it. */
    private static void forgetLastTap() throws Exception {
        Field last = ClickGuard.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    @Before
    public void setUp() throws Exception {
        forgetLastTap();
        app = RuntimeEnvironment.getApplication();
        language = LanguageHelper.getCurrentLanguageName();
        IntentFilter filter = new IntentFilter("com.briroro.recorder.LANGUAGE_CHANGED");
        filter.addAction("com.briroro.recorder.action.SAVE_LOCATION_CHANGED");
        LocalBroadcaster.getInstance(app).register(receiver, filter);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = activity.findViewById(R.id.recycleview);
    }

    @After
    public void tearDown() throws Exception {
        forgetLastTap();
        LocalBroadcaster.getInstance(app).unregister(receiver);
        // the app's settings outlive a test
        AppSettings.getInstance(app).remove("language");
        AppSettings.getInstance(app).remove("storage_location");
        LanguageHelper.setLanguage(language);
        StoragePaths.init(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void languageIsSavedAndHomeRestarted() {
        SettingsActivityTest.row(list, activity.getString(R.string.fenix_languages)).performClick();
        idle();
        // index 4 of the language list: Deutsch
        ShadowDialog.getLatestDialog().findViewById(4).performClick();
        idle();

        assertEquals("Deutsch", AppSettings.getInstance(app).getLanguage(null));
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("settings", home.getStringExtra("key_tab"));
        assertTrue(broadcasts.contains("com.briroro.recorder.LANGUAGE_CHANGED"));
    }

    @Test
    public void saveLocationMovesToTheSdCardAfterConfirming() {
        // the device has an SD card mounted beside its own storage
        File sdCard = new File(app.getCacheDir(), "sdcard1");
        StoragePaths.init(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{app.getExternalFilesDir(type), sdCard};
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivityTest.row(list, activity.getString(R.string.fenix_setting_video_location)).performClick();
        idle();
        Dialog locations = ShadowDialog.getLatestDialog();
        locations.findViewById(1).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(0, StoragePaths.getStorageType());

        confirm.findViewById(R.id.pos_btn).performClick();
        idle();
        assertEquals(1, StoragePaths.getStorageType());
        assertTrue(broadcasts.contains("com.briroro.recorder.action.SAVE_LOCATION_CHANGED"));
    }

    @Test
    public void updateRowOpensTheStoreOnlyForANewerVersion() throws Exception {
        try (ContentServerStub server = new ContentServerStub()) {
            System.setProperty("fenix.api.base", server.baseUrl());
            View row = SettingsActivityTest.row(list, activity.getString(R.string.fenix_update_version));
            server.latestVersionCode = 1;
            row.performClick();
            waitFor(() -> ShadowToast.shownToastCount() > 0);
            assertEquals(activity.getString(R.string.fenix_update_latest), ((TextView) ShadowToast.getLatestToast()
                    .getView().findViewById(R.id.fenix_toast_msg)).getText().toString());

            forgetLastTap();
            server.latestVersionCode = 2;
            row.performClick();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        } finally {
            System.clearProperty("fenix.api.base");
        }
    }

    @Test
    public void updateRowShowsTheInstalledVersion() throws Exception {
        View row = SettingsActivityTest.row(list, activity.getString(R.string.fenix_update_version));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) row.findViewById(R.id.setting_item_version_code)).getText().toString());
    }

    /** Notification access granted, then taken back: its card goes and comes back on the next visit. */
    @Test
    public void notificationAccessCardReturnsWhenAccessIsTakenBack() {
        // the device has the system's notification access screen
        ComponentName settings = new ComponentName("com.android.settings", "NotificationAccessSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter access = new IntentFilter(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        access.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, access);
        String title = activity.getString(R.string.fenix_setting_item_notification_access_title);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        list = screen.get().findViewById(R.id.recycleview);
        try {
            idle();
            assertTrue(hasRow(title));
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    app.getPackageName() + "/.Listener");
            screen.pause().resume();
            idle();
            assertFalse(hasRow(title));
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
            screen.pause().resume();
            idle();
            assertTrue(hasRow(title));
        } finally {
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
            shadowOf(app.getPackageManager()).removeActivity(settings);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void youTubeLogoutRowSignsOut() {
        // signed in to YouTube, the channel known from an earlier visit
        LoginSessionManager.getInstance().saveSession("id-token", "refresh-token", System.currentTimeMillis() + 3600_000L);
        LiveSettings.getInstance(app).setLiveChatId("channel-1");
        LiveSettings.getInstance(app).setLiveChatToken("My channel");
        ChannelAuthHelper.ChannelInfo channel = new ChannelAuthHelper.ChannelInfo();
        channel.setChannelId("channel-1");
        channel.setTitle("My channel");
        channel.setThumbnailUrl("http://127.0.0.1/avatar.png");
        LoginSessionManager.getInstance().saveYouTubeToken(channel);
        try {
            activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            list = activity.findViewById(R.id.recycleview);
            idle();
            SettingsActivityTest.row(list, activity.getString(R.string.fenix_log_out_youtube_account)).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
            idle();
            assertFalse(YouTubeLoginManager.getInstance(app).isReadyToUse());
            assertFalse(hasRow(activity.getString(R.string.fenix_log_out_youtube_account)));
        } finally {
            LoginSessionManager.getInstance().clearSession();
            LiveToolsSettings.getInstance(app).clear();
            LiveSettings.getInstance(app).setLiveChatId(null);
            LiveSettings.getInstance(app).setLiveChatToken(null);
        }
    }

    private boolean hasRow(String title) {
        try {
            SettingsActivityTest.row(list, title);
            return true;
        } catch (AssertionError none) {
            return false;
        }
    }

    @Test
    public void shareAppOpensTheShareScreen() {
        SettingsActivityTest.row(list, activity.getString(R.string.fenix_setting_item_share_app_subtitle,
                activity.getString(com.tencent.bugly.crashreport.R.string.app_name))).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(SceneShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("setting", share.getStringExtra("form"));
    }
}
