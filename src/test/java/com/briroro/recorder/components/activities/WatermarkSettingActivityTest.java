package com.briroro.recorder.components.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briroro.recorder.BaseItemInfo;
import com.briroro.recorder.DeleteConfirmEvent;
import com.briroro.recorder.ImageItem;
import com.briroro.recorder.TextItemInfo;
import com.briroro.recorder.WatermarkPreferences;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Personalised watermarks, from the settings' entry to what the recording reads from sp_water_mark. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkSettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noWatermarks() {
        WatermarkPreferences.getInstance(app).setRightWatermarkEnabled(false);
        WatermarkPreferences.getInstance(app).setRightWatermarkItems(new ArrayList<>());
    }

    private WatermarkSettingActivity openRecordWatermarks() {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        WatermarkSettingActivity.startForRecord(settings);
        Intent start = shadowOf(settings).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(WatermarkSettingActivity.class, start).setup().get();
    }

    private List<BaseItemInfo> recordWatermarks() {
        return WatermarkPreferences.getInstance(app).getRightWatermarkItems();
    }

    private int listed(WatermarkSettingActivity setting) {
        RecyclerView list = setting.findViewById(R.id.wartermark_recyclerview);
        return list.getAdapter().getItemCount();
    }

    /** Adds a text watermark as typed text handed back by the text input, kept by OK in the style editor. */
    private void addText(WatermarkSettingActivity setting, String text) {
        setting.findViewById(R.id.add_text_watermark).performClick();
        Intent input = shadowOf(setting).getNextStartedActivityForResult().intent;
        shadowOf(setting).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra("extra_text", text));
        Intent style = shadowOf(setting).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(WatermarkStyleEditTextActivity.class, style).setup().get()
                .findViewById(R.id.fenix_save).performClick();
        shadowOf(setting).receiveResult(style, Activity.RESULT_OK, null);
    }

    /** Switch on, type a text, keep its style: the recording's watermarks hold it, and the list shows it. */
    @Test
    public void textWatermarkFromSettingsIsStoredForTheRecording() {
        WatermarkSettingActivity setting = openRecordWatermarks();
        setting.findViewById(R.id.switch_button).performClick();
        setting.findViewById(R.id.add_text_watermark).performClick();

        Intent input = shadowOf(setting).getNextStartedActivityForResult().intent;
        WatermarkTextEditActivity typing = Robolectric.buildActivity(WatermarkTextEditActivity.class, input).setup().get();
        ((EditText) typing.findViewById(R.id.textInputView)).setText("My channel");
        typing.findViewById(R.id.fenix_save).performClick();
        shadowOf(setting).receiveResult(input, shadowOf(typing).getResultCode(), shadowOf(typing).getResultIntent());

        Intent style = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(WatermarkStyleEditTextActivity.class.getName(), style.getComponent().getClassName());
        WatermarkStyleEditTextActivity editor = Robolectric.buildActivity(WatermarkStyleEditTextActivity.class, style).setup().get();
        editor.findViewById(R.id.fenix_save).performClick();

        assertTrue(editor.isFinishing());
        List<BaseItemInfo> stored = recordWatermarks();
        assertEquals(1, stored.size());
        assertEquals("My channel", ((TextItemInfo) stored.get(0)).text);
        shadowOf(setting).receiveResult(style, Activity.RESULT_OK, null);
        assertEquals(1, listed(setting));
    }

    /** A 400x200 picture in the cache. */
    private File picture(String name) throws Exception {
        File picture = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** The media picker's answer for one picture. */
    private static Intent picked(File picture) {
        ImageItem chosen = new ImageItem();
        chosen.setPath(picture.getPath());
        ArrayList<ImageItem> medias = new ArrayList<>();
        medias.add(chosen);
        return new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", medias);
    }

    /** A picked picture larger than a third of the screen's short side is stored scaled to that third. */
    @Test
    public void pickedImageIsStoredAtAThirdOfTheScreen() throws Exception {
        File picture = picture("logo.png");
        WatermarkSettingActivity setting = openRecordWatermarks();
        setting.findViewById(R.id.switch_button).performClick();
        setting.findViewById(R.id.add_image_watermark).performClick();
        Intent picker = shadowOf(setting).getNextStartedActivityForResult().intent;
        shadowOf(setting).receiveResult(picker, Activity.RESULT_OK, picked(picture));

        Intent edit = shadowOf(setting).getNextStartedActivityForResult().intent;
        WatermarkStyleEditImageActivity editor = Robolectric.buildActivity(WatermarkStyleEditImageActivity.class, edit).setup().get();
        editor.findViewById(R.id.fenix_save).performClick();

        List<BaseItemInfo> stored = recordWatermarks();
        assertEquals(1, stored.size());
        DeleteConfirmEvent image = (DeleteConfirmEvent) stored.get(0);
        assertEquals(picture.getPath(), image.path);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int shortest = Math.min(width, app.getResources().getDisplayMetrics().heightPixels);
        assertEquals(shortest / 3f, image.widthRatio * width, 1f);
        assertEquals(0.5f, image.heightRatio * app.getResources().getDisplayMetrics().heightPixels / (image.widthRatio * width), 0.02f);
    }

    /** Switched off, the recording gets none and the screen lists none and adds none; switched on again, all are back. */
    @Test
    public void switchOffHidesWatermarksWithoutLosingThem() {
        WatermarkSettingActivity setting = openRecordWatermarks();
        setting.findViewById(R.id.switch_button).performClick();
        addText(setting, "kept");

        setting.findViewById(R.id.switch_button).performClick();
        assertEquals(View.GONE, setting.findViewById(R.id.watermark_preview).getVisibility());
        assertTrue(recordWatermarks().isEmpty());

        WatermarkSettingActivity reopened = openRecordWatermarks();
        assertEquals(0, listed(reopened));
        assertFalse(reopened.findViewById(R.id.add_text_watermark).isEnabled());
        reopened.findViewById(R.id.switch_button).performClick();
        assertEquals(1, listed(reopened));
        assertEquals("kept", ((TextItemInfo) recordWatermarks().get(0)).text);
    }

    /** Deleting asks first; confirmed, the watermark leaves the store and the list. */
    @Test
    public void deleteConfirmedRemovesTheWatermark() {
        WatermarkSettingActivity setting = openRecordWatermarks();
        setting.findViewById(R.id.switch_button).performClick();
        addText(setting, "gone soon");

        RecyclerView list = setting.findViewById(R.id.wartermark_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).findViewById(R.id.watermark_item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(recordWatermarks().isEmpty());
        assertEquals(0, listed(setting));
    }

    /** Ten watermarks are the most: an eleventh is refused with a warning and no editor opens. */
    @Test
    public void eleventhWatermarkIsRefused() {
        WatermarkSettingActivity setting = openRecordWatermarks();
        setting.findViewById(R.id.switch_button).performClick();
        List<BaseItemInfo> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            TextItemInfo item = new TextItemInfo();
            item.id = i + 1;
            item.text = "mark " + i;
            ten.add(item);
        }
        WatermarkPreferences.getInstance(app).setRightWatermarkItems(ten);
        setting.onActivityResult(259, Activity.RESULT_OK, null);

        setting.findViewById(R.id.add_text_watermark).performClick();

        assertNull(shadowOf(setting).getNextStartedActivityForResult());
        TextView warning = ShadowToast.getLatestToast().getView().findViewById(R.id.fenix_toast_msg);
        assertEquals(app.getString(R.string.fenix_limit_watermark_number_warn), warning.getText().toString());
        assertFalse(setting.isFinishing());
    }

    /** A text's new size is kept by OK; leaving by back after a change asks, and discarding keeps the stored size. */
    @Test
    public void textSizeIsSavedByOkAndDiscardedByBack() {
        WatermarkSettingActivity setting = openRecordWatermarks();
        setting.findViewById(R.id.switch_button).performClick();
        TextItemInfo stored = new TextItemInfo();
        stored.id = 7;
        stored.text = "sized";
        stored.textSize = 20;
        List<BaseItemInfo> one = new ArrayList<>();
        one.add(stored);
        WatermarkPreferences.getInstance(app).setRightWatermarkItems(one);

        WatermarkStyleEditTextActivity.startWithId(setting, 7, null, 259);
        Intent edit = shadowOf(setting).getNextStartedActivityForResult().intent;
        WatermarkStyleEditTextActivity editor = Robolectric.buildActivity(WatermarkStyleEditTextActivity.class, edit).setup().get();
        SeekBar size = editor.findViewById(R.id.text_size_seekbar);
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 400, true);
        editor.findViewById(R.id.fenix_back).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(20f, ((TextItemInfo) recordWatermarks().get(0)).textSize, 0f);

        editor = Robolectric.buildActivity(WatermarkStyleEditTextActivity.class, edit).setup().get();
        size = editor.findViewById(R.id.text_size_seekbar);
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 400, true);
        editor.findViewById(R.id.fenix_save).performClick();
        assertEquals(66f, ((TextItemInfo) recordWatermarks().get(0)).textSize, 0f);
    }

    /** The live stream's watermarks are stored apart from the recording's, in one layout for both orientations. */
    @Test
    public void liveWatermarksAreStoredApartFromTheRecordings() {
        WatermarkPreferences.getInstance(app).setLeftWatermarkEnabled(false);
        WatermarkPreferences.getInstance(app).setLeftWatermarkItems(new ArrayList<>());
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        WatermarkSettingActivity.startForLive(settings);
        WatermarkSettingActivity setting = Robolectric.buildActivity(WatermarkSettingActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        setting.findViewById(R.id.switch_button).performClick();
        addText(setting, "on air");

        List<BaseItemInfo> live = WatermarkPreferences.getInstance(app).getLeftWatermarkItems();
        assertEquals(1, live.size());
        assertEquals("on air", ((TextItemInfo) live.get(0)).text);
        assertEquals(live.get(0).portraitCenterX, live.get(0).landscapeCenterX, 0f);
        assertEquals(live.get(0).portraitCenterY, live.get(0).landscapeCenterY, 0f);
        WatermarkPreferences.getInstance(app).setRightWatermarkEnabled(true);
        assertTrue(recordWatermarks().isEmpty());
    }

    /** Another picture for a stored image watermark keeps its id and its place among the others. */
    @Test
    public void changedPictureKeepsIdAndPlace() throws Exception {
        WatermarkSettingActivity setting = openRecordWatermarks();
        setting.findViewById(R.id.switch_button).performClick();
        DeleteConfirmEvent image = new DeleteConfirmEvent();
        image.id = 11;
        image.path = picture("old.png").getPath();
        image.widthRatio = 0.2f;
        image.heightRatio = 0.05f;
        TextItemInfo text = new TextItemInfo();
        text.id = 12;
        text.text = "after";
        List<BaseItemInfo> two = new ArrayList<>();
        two.add(image);
        two.add(text);
        WatermarkPreferences.getInstance(app).setRightWatermarkItems(two);

        WatermarkStyleEditImageActivity.startWithId(setting, 11, null, 258);
        WatermarkStyleEditImageActivity editor = Robolectric.buildActivity(WatermarkStyleEditImageActivity.class,
                shadowOf(setting).getNextStartedActivityForResult().intent).setup().get();
        editor.findViewById(R.id.iv_image_watermark_change_image_icon).performClick();
        File replacement = picture("new.png");
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked(replacement));
        editor.findViewById(R.id.fenix_save).performClick();

        List<BaseItemInfo> stored = recordWatermarks();
        assertEquals(2, stored.size());
        assertEquals(11, stored.get(0).id);
        assertEquals(replacement.getPath(), ((DeleteConfirmEvent) stored.get(0)).path);
        assertEquals("after", ((TextItemInfo) stored.get(1)).text);
    }
}
