package com.briroro.recorder.components.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.briroro.recorder.CameraFrameConfig;
import com.briroro.recorder.ContentServerStub;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera frames: the backend's stickers are listed after the two built-in frames; a picked one is kept. */
@RunWith(RobolectricTestRunner.class)
public class CameraFrameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("fenix.api.base");
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** The list comes from the network and the picture through Glide, each on its own threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void backendStickerIsListedDownloadedAndSavedAsTheFrame() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        try (ContentServerStub server = new ContentServerStub()) {
            server.putSticker("heart", png(), 25);
            System.setProperty("fenix.api.base", server.baseUrl());
            ActivityController<CameraFrameActivity> screen = Robolectric.buildActivity(CameraFrameActivity.class).setup();
            CameraFrameActivity picker = screen.get();
            RecyclerView list = picker.findViewById(R.id.frame_color_recycler_view);
            waitFor(() -> list.getAdapter().getItemCount() == 3);

            View camera = picker.findViewById(R.id.frame_camera_view);
            int plain = camera.getLayoutParams().width;
            item(list, 2).findViewById(R.id.camera_frame_image_view).performClick();
            // Padded by a quarter on each side, the camera grows by half once the picture is in.
            waitFor(() -> camera.getLayoutParams().width > plain);
            assertTrue(server.calls.contains("GET stickers/heart.png"));

            picker.findViewById(R.id.frame_color_save).performClick();
            assertTrue(picker.isFinishing());
            assertEquals("heart", CameraFrameConfig.getInstance(app).getCurrentFrame().id);
            screen.pause().stop().destroy();
        }
    }

    /** Tapping the applied frame again while a sticker is still downloading lets the choice be saved. */
    @Test
    public void reTappingTheAppliedFrameDuringADownloadLetsItBeSaved() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        try (ContentServerStub server = new ContentServerStub()) {
            server.putSticker("heart", png(), 25);
            System.setProperty("fenix.api.base", server.baseUrl());
            ActivityController<CameraFrameActivity> screen = Robolectric.buildActivity(CameraFrameActivity.class).setup();
            CameraFrameActivity picker = screen.get();
            RecyclerView list = picker.findViewById(R.id.frame_color_recycler_view);
            waitFor(() -> list.getAdapter().getItemCount() == 3);
            item(list, 0).findViewById(R.id.camera_frame_image_view).performClick();

            // the sticker's picture is delivered on the main looper, which doesn't run between the taps
            item(list, 2).findViewById(R.id.camera_frame_image_view).performClick();
            item(list, 0).findViewById(R.id.camera_frame_image_view).performClick();
            picker.findViewById(R.id.frame_color_save).performClick();
            assertTrue(picker.isFinishing());
            assertEquals("id_empty", CameraFrameConfig.getInstance(app).getCurrentFrame().id);
            screen.pause().stop().destroy();
        }
    }

    /** The quick picker the camera window opens applies and keeps a tapped sticker at once. */
    @Test
    public void quickPickerKeepsATappedStickerAtOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the content stand-in's stickers, as the start serves them: heart, then star
        CameraFrameTransparentActivity.launch(app);
        Intent open = shadowOf(app).getNextStartedActivity();
        ActivityController<CameraFrameTransparentActivity> screen = Robolectric.buildActivity(CameraFrameTransparentActivity.class, open).setup();
        CameraFrameTransparentActivity picker = screen.get();
        RecyclerView list = picker.findViewById(R.id.frame_camera_recycler_view_vertical);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        item(list, 3).findViewById(R.id.camera_frame_image_view).performClick();
        waitFor(() -> CameraFrameConfig.getInstance(app).getCurrentFrame() != null
                && "star".equals(CameraFrameConfig.getInstance(app).getCurrentFrame().id));

        picker.findViewById(R.id.frame_camera_close_vertical).performClick();
        assertTrue(picker.isFinishing());
        screen.pause().stop().destroy();
    }
}
