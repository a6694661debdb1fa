package com.briroro.recorder.components.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * A picture opened from another app (an image/* VIEW intent): shown with its name and its
 * options, and deleted from there.
 */
@RunWith(RobolectricTestRunner.class)
public class SinglePicturePreviewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void opensAPictureFromAViewIntentAndDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(tmp.getRoot(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(picture), "image/png");
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(SinglePicturePreviewActivity.class.getName(), handler.activityInfo.name);

        SinglePicturePreviewActivity preview = Robolectric.buildActivity(SinglePicturePreviewActivity.class, view)
                .setup().get();
        TextView title = preview.findViewById(R.id.__picker_title);
        waitFor(() -> "holiday".contentEquals(title.getText()));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.fenix_picture_delete).getVisibility());

        preview.findViewById(R.id.fenix_picture_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        waitFor(preview::isFinishing);
        assertFalse(picture.exists());
    }
}
