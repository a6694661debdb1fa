package com.briroro.recorder.components.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First run: the welcome screen's button moves from the first page to the second, and on the
 * second it closes the intro and asks for the notification permission.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void twoPagesThenNotificationPermission() {
        // notifications still off: the permission screen follows the intro
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(0, pager.getCurrentItem());
        // the pages take the screen above the indicator
        assertTrue(pager.getHeight() > activity.findViewById(R.id.welcome_guide_indicator).getHeight());

        currentButton(pager).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        currentButton(pager).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestNotificationPermissionActivity.class.getName(), next.getComponent().getClassName());
    }

    private static View currentButton(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() - pager.getScrollX() == 0 || pager.getChildCount() == 1) {
                return page.findViewById(R.id.welcome_next);
            }
        }
        return pager.findViewById(R.id.welcome_next);
    }
}
