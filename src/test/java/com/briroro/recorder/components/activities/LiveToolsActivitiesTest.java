package com.briroro.recorder.components.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.LiveBackendStub;
import com.briroro.recorder.LiveGoalFloatingWindow;
import com.briroro.recorder.LiveGoalWindowController;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.MultiPlatformLiveSettings;
import com.briroro.recorder.PaypalAccountResponse;
import com.briroro.recorder.YoutubeLiveSettings;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live tools' donation screens against the maker's backend (its stand-in): the PayPal account
 * is saved to the signed-in user, and the donation switch is sent when its screen closes. The live
 * tools screen (opened from the YouTube create screen's tools) opens the rank, goal and layout screens,
 * whose choices are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveToolsActivitiesTest {

    @Before
    @After
    public void clearBase() throws Exception {
        System.clearProperty("fenix.api.base");
        // the settings singletons keep the first context they get; each test has its own
        for (Class<?> c : new Class<?>[]{LiveToolsSettings.class, MultiPlatformLiveSettings.class, YoutubeLiveSettings.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static LiveBackendStub signedIn() throws Exception {
        LiveBackendStub server = new LiveBackendStub();
        System.setProperty("fenix.api.base", server.baseUrl());
        server.bduss = "bduss-1";
        LiveToolsSettings.getInstance(RuntimeEnvironment.getApplication()).setSsudb("bduss-1");
        return server;
    }

    /** The PayPal account as the backend last confirmed it: bound, donations off. */
    private static void paypalBound(Application app) {
        PaypalAccountResponse.PaypalAccount account = new PaypalAccountResponse.PaypalAccount();
        account.email = "me@paypal.example";
        LiveToolsSettings.getInstance(app).applyUserInfo(account);
    }

    @Test
    public void paypalAccountIsSavedToTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LiveBackendStub server = signedIn()) {
            Intent intent = new Intent(app, PaypalAccountEditActivity.class).putExtra("from", "from_setting");
            PaypalAccountEditActivity activity = Robolectric.buildActivity(PaypalAccountEditActivity.class, intent).setup().get();
            ((EditText) activity.findViewById(R.id.et_paypal_account)).setText(" me@paypal.example ");
            activity.findViewById(R.id.btn_account_commit).performClick();
            await(activity::isFinishing);

            assertTrue(activity.isFinishing());
            assertEquals("me@paypal.example", server.paypalEmail);
            assertEquals("me@paypal.example", LiveToolsSettings.getInstance(app).getPea());
        }
    }

    @Test
    public void donationSwitchIsSentWhenTheScreenCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LiveBackendStub server = signedIn()) {
            server.paypalEmail = "me@paypal.example";
            paypalBound(app);
            ActivityController<DonationSettingActivity> controller = Robolectric.buildActivity(DonationSettingActivity.class).setup();
            DonationSettingActivity activity = controller.get();
            activity.findViewById(R.id.enable_donation).performClick();
            activity.onBackPressed();
            controller.pause().stop();
            await(() -> server.donatable == 1);

            assertEquals(1, server.donatable);
            assertTrue(activity.isFinishing());
        }
    }

    /** Opens the live tools from the YouTube create screen's tools, taps the row at position (or its child view) and starts the screen it opens. */
    private static <T extends android.app.Activity> ActivityController<T> openFromTools(Class<T> screen, int position, int child) {
        YoutubeCreateLiveActivity create = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
        create.findViewById(R.id.live_tool).performClick();
        YoutubeLiveToolActivity tools = Robolectric.buildActivity(YoutubeLiveToolActivity.class,
                shadowOf(create).getNextStartedActivity()).setup().get();
        RecyclerView list = tools.findViewById(R.id.recycleview);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (child == 0 ? row : row.findViewById(child)).performClick();
        Intent opened = shadowOf(tools).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opened).setup();
    }

    @Test
    public void donationRankIsEnabledFromTheLeaderboard() {
        Application app = RuntimeEnvironment.getApplication();
        paypalBound(app);
        DonationListActivity list = openFromTools(DonationListActivity.class, 2, 0).get();
        assertEquals(View.GONE, list.findViewById(R.id.top_max_item).getVisibility());
        list.findViewById(R.id.donation_list_item).performClick();

        assertTrue(MultiPlatformLiveSettings.getInstance(app).isDonationRankEnabled());
        assertEquals(View.VISIBLE, list.findViewById(R.id.top_max_item).getVisibility());
    }

    @Test
    public void subscriptionGoalIsSaved() {
        Application app = RuntimeEnvironment.getApplication();
        GoalSettingActivity goals = openFromTools(GoalSettingActivity.class, 3, 0).get();
        goals.findViewById(R.id.subscribe_enable_switch_area).performClick();
        goals.findViewById(R.id.subscribe_goal_target_area).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int before = LiveToolsSettings.getInstance(app).getSubGoalAmount();
        // a goal under 1 is refused: the dialog stays and nothing is stored
        ((EditText) dialog.findViewById(R.id.input_editor)).setText("0");
        dialog.findViewById(R.id.send_btn).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(before, LiveToolsSettings.getInstance(app).getSubGoalAmount());

        ((EditText) dialog.findViewById(R.id.input_editor)).setText("0250");
        dialog.findViewById(R.id.send_btn).performClick();

        assertTrue(MultiPlatformLiveSettings.getInstance(app).isSubscriptionGoalEnabled());
        assertEquals(250, LiveToolsSettings.getInstance(app).getSubGoalAmount());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void goalUpdateWithoutTheOverlayPermissionShowsItsItem() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        Field window = LiveGoalWindowController.class.getDeclaredField("goalWindow");
        window.setAccessible(true);
        LiveGoalFloatingWindow goals = new LiveGoalFloatingWindow(RuntimeEnvironment.getApplication());
        window.set(null, goals);
        try {
            LiveGoalWindowController.getInstance().updateDonation(1, "250", "10", 4);
            ShadowLooper.idleMainLooper();
            ViewGroup items = (ViewGroup) goals.getContainer().getChildAt(0);
            assertEquals(View.VISIBLE, items.getChildAt(0).getVisibility());
        } finally {
            window.set(null, null);
        }
    }

    @Test
    public void minDonationKeptInDollarsStaysOnTheNextRead() {
        Application app = RuntimeEnvironment.getApplication();
        // an older version kept the minimum in dollars; each visit of the donation screen reads it in cents
        app.getSharedPreferences("sp_live_tools", 0).edit().putInt("k_min_donation_amount", 5).commit();
        assertEquals(500, LiveToolsSettings.getInstance(app).getMinDonationAmount(100));
        assertEquals(500, LiveToolsSettings.getInstance(app).getMinDonationAmount(100));
    }

    @Test
    public void draggedComponentPositionIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LiveComponentLocationActivity> controller =
                openFromTools(LiveComponentLocationActivity.class, 4, R.id.screen_position_broadcaster);
        LiveComponentLocationActivity layout = controller.get();
        ViewGroup container = layout.findViewById(R.id.component_container);
        View reward = container.findViewWithTag(1);
        long t = SystemClock.uptimeMillis();
        reward.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        reward.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 240, 0));
        reward.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 120, 240, 0));
        layout.findViewById(R.id.btn_save).performClick();
        controller.pause().stop();

        RectF saved = LiveToolsSettings.getInstance(app).getRewardInfoRectLandscape(false);
        assertEquals(reward.getX() / DeviceInfo.getRealScreenWidth(app), saved.left, 0.001f);
        assertEquals(reward.getY() / DeviceInfo.getRealScreenHeight(app), saved.top, 0.001f);
        assertTrue(saved.left > 0 && saved.top > 0);
        assertTrue(layout.isFinishing());
    }
}
