package com.briroro.recorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The library tests' shared setup: readable storage, pictures on disk, and waiting for work done off the main thread. */
public final class LibraryTestSupport {

    private LibraryTestSupport() {
    }

    /**
     * Storage mounted and its permissions granted, as the library tabs need. Each test gets its own
     * storage folder, so the roots FileProvider keeps from an earlier test are dropped.
     */
    public static Application mountStorage() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the tap guard's last tap is one a process, on a clock that each test starts anew
        Field lastTap = ClickGuard.class.getDeclaredField("lastClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0L);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return app;
    }

    /** Waits for the start's remote-config fetches, which the SDK stand-in runs one at a time, in order. */
    public static void startFetched() throws InterruptedException {
        java.util.concurrent.CountDownLatch fetched = new java.util.concurrent.CountDownLatch(1);
        GdprReporter.registerPipe("", (id, value) -> fetched.countDown());
        assertTrue(fetched.await(20, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** After the start's fetches, the cloud cards (pipe 8) the content stand-in served are taken away: the device's own files alone. */
    public static void noCloudCards() throws InterruptedException {
        startFetched();
        PipeConfig.PipeStore.getInstance(RuntimeEnvironment.getApplication()).putString("5d678fa3e4b0469c83673463", "");
    }

    /** Runs the main looper until done holds (at most 10 s), then asserts it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Writes a blank width x height PNG to file. */
    public static File png(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
