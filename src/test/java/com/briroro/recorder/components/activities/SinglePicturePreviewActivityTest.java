package com.briroro.recorder.components.activities;

import static com.briroro.recorder.LibraryTestSupport.png;
import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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

/**
 * A picture opened from another app (an image/* VIEW intent): shown with its name and its
 * options, and deleted from there.
 */
@RunWith(RobolectricTestRunner.class)
public class SinglePicturePreviewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensAPictureFromAViewIntentAndDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = png(new File(tmp.getRoot(), "holiday.png"), 30, 20);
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
