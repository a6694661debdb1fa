package com.briroro.recorder;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as the phone's launcher does it: reads the launcher activity from the manifest,
 * lets Robolectric create the Application, starts that activity, then follows each activity the app
 * starts in turn. For each screen it prints the activity's name and its view tree and saves a PNG
 * under target/screens/. Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // the phone's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        Set<String> seen = new HashSet<>();
        Deque<Activity> stack = new ArrayDeque<>();
        List<ActivityController<?>> started = new ArrayList<>();
        int n = 0;
        while (n < 12) {
            // A screen that has finished is destroyed, as the system does.
            for (ActivityController<?> screen : started) {
                if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
            }
            while (!stack.isEmpty() && stack.peek().isFinishing()) {
                stack.pop();
            }
            if (intent == null && stack.size() > 1) {
                // The screen on top waits for the user: answer it with Back, and hand its result to
                // the screen that started it, as the system does.
                Activity top = stack.pop();
                System.out.println("(Back on " + top.getClass().getSimpleName() + ")");
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                } else {
                    top.onBackPressed();
                }
                try {
                    shadowOf(stack.peek()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // it was not started for a result
                }
                intent = nextStarted(app);
                continue;
            }
            if (intent == null) {
                break;
            }
            if (intent.getComponent() == null) {
                System.out.println("(starts " + intent.getAction() + ": another app's screen)");
                intent = nextStarted(app);
                continue;
            }
            String name = intent.getComponent().getClassName();
            if (!seen.add(name)) {
                System.out.println("(" + name + " again: stop)");
                break;
            }
            n++;
            System.out.println("\n=== Screen " + n + ": " + name);
            Activity activity;
            try {
                Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
                started.add(Robolectric.buildActivity(cls, intent).setup());
                activity = started.get(started.size() - 1).get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            } catch (Throwable t) {
                System.out.println("could not start " + name + ": " + t);
                break;
            }
            View decor = activity.getWindow().getDecorView();
            print(decor, activity.getResources(), "");
            save(decor, new File(dir, String.format("%02d-%s.png", n, intent.getComponent().getShortClassName().replaceAll(".*\\.", ""))));
            ViewPager pages = find(decor, ViewPager.class);
            for (int page = 1; pages != null && page < pages.getAdapter().getCount(); page++) {
                // the user swipes to each of the screen's other pages (Home's tabs)
                pages.setCurrentItem(page);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                save(decor, new File(dir, String.format("%02d-%s-%d.png", n, intent.getComponent().getShortClassName().replaceAll(".*\\.", ""), page)));
            }
            if (pages != null) {
                pages.setCurrentItem(0);
            }
            if (!activity.isFinishing()) {
                stack.push(activity);
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null) {
                // The user allows what the screen asks for.
                System.out.println("(allows " + String.join(", ", asked.requestedPermissions) + ")");
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            intent = nextStarted(app);
        }
        // The run ends with its process: the screens still open go, so no later test's broadcast reaches them.
        for (ActivityController<?> screen : started) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Waits a little for the app's next screen, as its steps may finish on other threads (the start's tests wait with it too). */
    public static Intent nextStarted(Application app) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(View v, Resources res, String indent) {
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(res.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
                line.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getVisibility() != View.VISIBLE) {
            line.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), res, indent + "  ");
            }
        }
    }

    private static void save(View v, File file) throws Exception {
        if (v.getWidth() <= 0 || v.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
