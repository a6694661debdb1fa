/*
 * Takes a screenshot through a media projection and saves it as a JPEG in the configured storage
 * directory. captureScreenshot checks storage, tells listeners the capture has started, requests a
 * projection, and then a chain of callbacks does the rest. That chain captures the bitmap, briefly
 * shows it in ScreenshotWindow, saves it, stores recent-app details under the file path and posts
 * notifications. Listeners get onEnd when storage is missing, when the bitmap is null, and after
 * every save attempt. The listener set is guarded by synchronizing on it, and the lazily built
 * projector is reused across captures.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScreenshotManager {
    private ScreenProjector projector;

    private static volatile ScreenshotManager instance;

    /**
     * Every add, remove and notify synchronizes on this set, so listeners can be added or removed
     * from any thread while a notify loop runs.
     */
    private final Set<CaptureListener> listeners = new HashSet<>();
    private Context context;

    public interface ResultCallback {
        void call(String resultPath);
    }

    /**
     * Equivalent to a factory method.
     *
     * @param context any context; its application context is kept
     * @return the singleton
     */
    public static ScreenshotManager getInstance(Context context) {
        // Double-checked locking on the volatile field. Only the first caller's context is used,
        // turned into its application context by the constructor.
        if (instance == null) {
            synchronized (ScreenshotManager.class) {
                if (instance == null) {
                    instance = new ScreenshotManager(context);
                }
            }
        }
        return instance;
    }

    private ScreenshotManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public interface CaptureListener {
        void onStart(Context ctx);
        void onEnd(Context ctx);
    }

    public void addListener(CaptureListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(CaptureListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Capture the screenshot and save it.
     *
     * @return 0 if the capture was started; 5 if no storage directory is available
     */
    public synchronized int captureScreenshot() {
        // Built lazily on the first capture and then reused for every later capture.
        if (projector == null) {
            projector = new ScreenProjector(context);
        }

        if (!hasStorage()) {
            ToastUtils.showLongToast(R.string.fenix_picture_save_fail);
            // On this path onEnd is sent even though onStart was never sent.
            notifyEnd(context);
            return 5;
        }

        notifyStart(context);

        // The flag is read once, before the request, so the same value decides both the resumeMode
        // call here and the refreshMode call in onCaptureSaved.
        boolean projecting = ScreenRecordPermissionManager.isProjecting();
        if (!projecting) {
            BrushManager.resumeMode(context);
        }

        ScreenRecordPermissionManager.request(context, new ScreenRecordPermissionManager.ResultCallback() {
            @Override
            public void onResult(ScreenRecordPermissionManager.ProjectionHolder result) {
                onCaptureSaved(projecting, result);
            }
        });

        // Returns as soon as the permission request is issued. The capture and save finish later
        // in callbacks, and their result only appears through toasts and listener onEnd.
        return 0;
    }

    /**
     * Runs when the projection permission request reports its holder. Its projection is passed on
     * to the projector.
     */
    private void onCaptureSaved(boolean projecting, ScreenRecordPermissionManager.ProjectionHolder result) {
        if (!projecting) {
            BrushManager.refreshMode(context);
        }

        onProjectionReady(result.projection);
    }

    private void onProjectionReady(MediaProjection projection) {
        projector.capture(projection,
                new ScreenProjector.ProjectedListener() {
                    @Override
                    public void onProjected(Bitmap bitmap) {
                        onBitmapCaptured(bitmap);
                    }
                });
    }

    private void onBitmapCaptured(Bitmap bitmap) {
        if (bitmap == null) {
            ToastUtils.showToast(R.string.fenix_save_screenshot_error);
            notifyEnd(context);
            return;
        }

        // The same bitmap goes both to the preview window and to the save, and the preview is
        // shown before the save begins.
        ScreenshotWindow.showScreenshot(context, bitmap, null);

        saveBitmap(context, bitmap, new ResultCallback() {
            @Override
            public void call(String result) {
                onPathSaved(bitmap, result);
            }
        });
    }

    private void onPathSaved(Bitmap bitmap, String path) {
        // TextUtils.isEmpty treats both null and "" as a failed save.
        if (!TextUtils.isEmpty(path)) {
            recordAndNotify(bitmap, path);
        } else {
            ToastUtils.showToast(R.string.fenix_save_screenshot_error);
        }

        // onEnd runs whether the save succeeded or failed, which closes the onStart sent by
        // captureScreenshot.
        notifyEnd(context);
    }

    /**
     * @param callback can be null
     */
    private static void saveBitmap(final Context ctx, final Bitmap bmp,
                                   final ResultCallback callback) {
        // A null bitmap calls the callback with null at once, on the caller's thread, without
        // posting anything.
        if (bmp == null) {
            if (callback != null) {
                callback.call(null);
            }
            return;
        }

        // The file is written inside a task passed to MainThread.post. The callback is delivered
        // in a second task through MainThread.postToMain.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                String path = saveJpeg(bmp);

                if (!TextUtils.isEmpty(path)) {
                    // The image is registered with the media library only when a path came back.
                    MediaFileUtils.registerImage(ctx, path, false);
                }

                if (callback != null) {
                    MainThread.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.call(path);
                        }
                    });
                }
            }
        });
    }

    private static String saveJpeg(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }


        // The name has one-second resolution ("yyyyMMdd_HHmmss" plus "_rmscr.jpg"). Two captures
        // in the same second get the same path, and the later one deletes the earlier file first.
        String filename = createFileName();
        String path = StorageConfig.storage.getDirectory()
                + File.separator + filename + ".jpg";
        File f = new File(path);

        if (f.exists()) {
            f.delete();
        }

        // Saves at JPEG quality 100. The returned path is what onPathSaved checks for emptiness.
        return BitmapUtils.saveToFile(f, bmp, Bitmap.CompressFormat.JPEG, 100);
    }

    private static String createFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String num = sdf.format(Calendar.getInstance().getTime());
        String scr = "_rmscr";
        return num + scr;
    }

    private boolean hasStorage() {
        String s = StorageConfig.storage.getDirectory();
        // Only null counts as no storage, so an empty directory string passes this check.
        return s != null;
    }

    private void recordAndNotify(final Bitmap bmp, final String path) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                // Looks back 2 × 60 × 1000 = 120000 ms (two minutes) and takes the last entry of
                // each list. These entries are stored in AppEventStore under the screenshot path.
                List<String> recentPrimary = RecentAppUtils
                        .getRecentPackagesPrimary(context, 2 * 60 * 1000);

                Context app = FenixRecorderApplication.getAppContext();

                if (recentPrimary.size() > 0) {
                    AppEventStore.getInstance(app)
                            .put(path, "attach_classname_",
                                    recentPrimary.get(recentPrimary.size() - 1));
                }

                List<String> recentSecondary = RecentAppUtils
                        .getRecentPackagesSecondary(context,
                                2 * 60 * 1000);

                if (recentSecondary.size() > 0) {
                    String packageName = recentSecondary.get(recentSecondary.size() - 1);

                    AppEventStore.getInstance(app)
                            .put(path, "attach_pkgname_", packageName);

                    String appLabel = PackageUtils.getAppLabel(context, packageName);

                    // The app-name key is written only when a label was found; the package-name
                    // key is written whenever the secondary list is non-empty.
                    if (appLabel != null) {
                        AppEventStore.getInstance(app)
                                .put(path, "attach_appname_", appLabel);
                    }
                }

                // Runs only after the metadata puts above, so the notification step comes after
                // the metadata is written.
                postSave(bmp, path);
            }
        });
    }

    private void notifyStart(Context ctx) {
        synchronized (listeners) {
            for (CaptureListener l : listeners) {
                l.onStart(ctx);
            }
        }
    }

    private void notifyEnd(Context ctx) {
        synchronized (listeners) {
            for (CaptureListener l : listeners) {
                l.onEnd(ctx);
            }
        }
    }

    private void postSave(final Bitmap bmp, final String path) {

        // This notification is always posted; the in-app notification below also depends on the
        // setting.
        NotificationCanceller.post(FenixRecorderApplication.getAppContext(),
                NotificationFactory.createScreenshotNotification(
                        FenixRecorderApplication.getAppContext(), bmp, path));

        if (AppSettings.getInstance(FenixRecorderApplication.getAppContext())
                .isScreenshotNotify()) {
            // The in-app notification appears 600 ms later, on top of the posted one.
            MainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotification(bmp, path);
                }
            }, 600);
        }
    }

    private static void showNotification(Bitmap bmp, String path) {
        ScreenshotNotifier.show(FenixRecorderApplication.getAppContext(), bmp, path);
    }

}
