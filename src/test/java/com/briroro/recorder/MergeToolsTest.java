package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.briroro.recorder.base.ui.FenixTabLayout;

import com.briroro.recorder.components.activities.MergeVideoAndImageActivity;
import com.briroro.recorder.components.activities.MergeVideoAndImagePreviewActivity;
import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaExtractor;
import com.briroro.recorder.device.DeviceMediaMuxer;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceMediaRetriever;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.rangeseekbar.RangeSeekBar;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The editor's tools (function ids 1000-1015), each from its button in MergeVideoAndImageActivity
 * to the saved file's property it changes, or, where the stand-in devices draw nothing, to the
 * save's render spec.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceMediaExtractor.class,
        DeviceMediaRetriever.class, DeviceEgl.class, DeviceEgl.Presentation.class, DeviceMediaMuxer.class})
public class MergeToolsTest {

    private Context context;
    private File saveDir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        CrashReportHub.initialize(context);
        StoragePaths.init(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        saveDir = new File(StoragePaths.current.getDirectory());
        ShadowStatFs.registerStats(saveDir, 100_000, 100_000, 100_000);
    }

    @After
    public void tearDown() {
        ReverseDialog.clearReversedFiles();
        ScreenshotFloatManagerTest.deleteFiles(saveDir.getPath());
    }

    private static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** A recording of about ms milliseconds, as the picker hands it to the editor. */
    private MediaItem recording(String name, long ms) throws Exception {
        File dir = new File(context.getCacheDir(), "clips");
        dir.mkdirs();
        File file = VideoStitcherTest.record(dir, name, ms);
        MediaItem item = new MediaItem();
        item.setPath(file.getPath());
        item.setMimeType("video/mp4");
        return item;
    }

    /** Opens the editor as the tools tab does (on a phone's mounted storage) and waits for its clips. */
    static MergeVideoAndImageActivity open(MediaItem... items) throws Exception {
        // the editor downloads its intro and outro templates to the storage (without it, to "null/" in the working folder)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity tools = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<MediaItem> list = new ArrayList<>();
        for (MediaItem item : items) {
            list.add(item);
        }
        MergeVideoAndImageActivity.start(tools, list, "tools_video_edit");
        Intent intent = shadowOf(tools).getNextStartedActivity();
        MergeVideoAndImageActivity editor = Robolectric.buildActivity(MergeVideoAndImageActivity.class, intent).setup().get();
        RecyclerView clips = editor.findViewById(R.id.merge_recycle_view);
        waitFor(() -> clips.getAdapter() != null, 5000);
        return editor;
    }

    private static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((android.widget.TextView) toast.getView().findViewById(R.id.fenix_toast_msg)).getText().toString();
    }

    /** Presses save and returns the edited file the result screen is opened with. */
    private File save(MergeVideoAndImageActivity editor) throws Exception {
        editor.findViewById(R.id.fenix_save).performClick();
        return save((Activity) editor);
    }

    /** Waits for the save started on screen and returns the file the result screen is opened with. */
    private File save(Activity editor) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        Intent[] result = new Intent[1];
        waitFor(() -> (result[0] = shadowOf(editor).getNextStartedActivity()) != null || ShadowToast.shownToastCount() > toasts, 25_000);
        assertTrue("toast " + toast(), result[0] != null);
        assertEquals("com.briroro.recorder.components.activities.VideoEditResultActivity",
                result[0].getComponent().getClassName());
        File out = new File(result[0].getStringExtra("extra_path"));
        assertEquals(saveDir, out.getParentFile());
        return out;
    }

    /** The editor's timeline, as its save hands it to VideoEditor. */
    private static Timeline timeline(MergeVideoAndImageActivity editor) throws Exception {
        java.lang.reflect.Field field = MergeVideoAndImageActivity.class.getDeclaredField("clipList");
        field.setAccessible(true);
        return (Timeline) field.get(editor);
    }

    private static Mp4TrackInfo videoTrack(File file) throws Exception {
        Mp4Parser parser = new Mp4Parser();
        parser.open(file.getPath());
        return parser.getVideoTrack();
    }

    /** The laid-out row at position of a list on screen, scrolled to as a finger does. */
    public static View item(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = null;
        // again if the screen's own smooth scroll (the function strip's guide) took the list away
        for (int i = 0; i < 3 && (row == null || !row.itemView.isShown()); i++) {
            list.stopScroll();
            list.scrollToPosition(position);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            row = list.findViewHolderForAdapterPosition(position);
        }
        assertTrue("row " + position + " not on screen", row != null && row.itemView.isShown() && row.itemView.getWidth() > 0);
        return row.itemView;
    }

    /** Taps the clip at position in the editor's clip strip, as a user selects it. */
    static void select(MergeVideoAndImageActivity editor, int position) {
        item(editor.findViewById(R.id.merge_recycle_view), position).findViewById(R.id.merge_media_thumb).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the function strip's item of the given function (1000-1015), scrolled to as a finger does. */
    public static void tapFunction(Activity editor, int function) {
        String title = null;
        for (java.util.List<java.util.Map<String, Object>> list : java.util.Arrays.asList(MergeFunctionData.getVideoFunctions(),
                MergeFunctionData.getImageFunctions(), MergeFunctionData.getIntroFunctions())) {
            for (java.util.Map<String, Object> entry : list) {
                if ((int) entry.get("id") == function) {
                    title = editor.getString((int) entry.get("title"));
                }
            }
        }
        RecyclerView strip = editor.findViewById(R.id.merge_function_recycle_view);
        for (int position = 0; position < strip.getAdapter().getItemCount(); position++) {
            View item = item(strip, position);
            if (((android.widget.TextView) item.findViewById(R.id.merge_function_name)).getText().toString().equals(title)) {
                assertTrue(title, item.isEnabled());
                item.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(title + " is not in the function strip");
    }

    /** The trim tool's range bar, drawn once as the screen does before a finger moves it. */
    private static RangeSeekBar trimBar(ViewGroup tools) {
        ShadowLooper.idleMainLooper();
        RangeSeekBar bar = tools.findViewById(R.id.merge_trim_tools_seek_bar);
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), 50, Bitmap.Config.ARGB_8888)));
        return bar;
    }

    @Test
    public void trimKeepsARangeOfOneClipAndCutsTheMiddleOfAnother() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 2000), recording("b.mp4", 2500));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        tapFunction(editor, 1000);
        trimBar(tools).setRightCursor(1000, true);
        tools.findViewById(R.id.merge_trim_confirm).performClick();
        select(editor, 1);
        tapFunction(editor, 1000);
        FenixTabLayout tabs = tools.findViewById(R.id.merge_trim_tab_layout);
        tabs.getTabAt(1).select();
        RangeSeekBar bar = trimBar(tools);
        bar.setLeftCursor(500, true);
        bar.setRightCursor(1500, true);
        tools.findViewById(R.id.merge_trim_confirm).performClick();
        long second = timeline(editor).clips.get(1).getTimelinePosition();
        File out = save(editor);

        // 1000 ms of the first clip, then the second's first 500 ms and all after 1500 ms
        long kept = (1000 + 500 + second - 1500) * 1000;
        long duration = videoTrack(out).durationUs;
        assertTrue("duration " + duration + " of " + kept, Math.abs(duration - kept) < 200_000);
    }

    @Test
    public void speedingUpAClipShortensTheSavedVideo() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 2000));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        tapFunction(editor, 1007);
        ShadowLooper.idleMainLooper();
        tools.findViewById(R.id.merge_speed_add_or_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.speed_seek_bar)).setProgress(100);
        dialog.findViewById(R.id.pos_btn).performClick();
        tools.findViewById(R.id.merge_speed_confirm).performClick();
        long length = timeline(editor).clips.get(0).getTimelinePosition();
        File out = save(editor);

        // the whole clip at 2x
        long duration = videoTrack(out).durationUs;
        assertTrue("duration " + duration + " of " + length, Math.abs(duration - length * 500) < 250_000);
    }

    @Test
    public void seekingASpedUpClipLandsWhereTheBarWasMoved() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 2000));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        tapFunction(editor, 1007);
        ShadowLooper.idleMainLooper();
        tools.findViewById(R.id.merge_speed_add_or_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.speed_seek_bar)).setProgress(100);
        dialog.findViewById(R.id.pos_btn).performClick();
        tools.findViewById(R.id.merge_speed_confirm).performClick();

        // at 2x, 500 ms of the shown time is 1000 ms into the recording
        SeekBar bar = editor.findViewById(R.id.merge_media_controller_progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(500, render(editor).getCurrentProgress());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void twoClipsAPictureABackgroundColourAndACaptionSaveOnASquareCanvas() throws Exception {
        CrashReportService.reported.clear();
        File png = new File(context.getCacheDir(), "photo.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        MediaItem photo = new MediaItem();
        photo.setPath(png.getPath());
        photo.setMimeType("image/png");
        photo.setWidth(640);
        photo.setHeight(480);
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 1000), recording("b.mp4", 1000), photo);
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        // a square canvas, and the first colour preset (after the clip's frame, add and none) behind every clip
        tapFunction(editor, 1004);
        tools.findViewById(R.id.fenix_canvas_ratio_1_1_btn).performClick();
        ((FenixTabLayout) tools.findViewById(R.id.merge_canvas_and_background_tab_layout)).getTabAt(1).select();
        RecyclerView presets = (RecyclerView) ((ViewGroup) tools.findViewById(R.id.fenix_merge_background_picture_show_view)).getChildAt(0);
        item(presets, 3).findViewById(R.id.fenix_bg_picture_show_item_container).performClick();
        tools.findViewById(R.id.merge_canvas_and_background_confirm).performClick();
        waitFor(() -> tools.getVisibility() != View.VISIBLE, 5000);
        // a caption at the start
        tapFunction(editor, 1003);
        tools.findViewById(R.id.merge_subtitle_add_btn).performClick();
        ViewGroup extra = editor.findViewById(R.id.merge_extra_container);
        ((android.widget.EditText) extra.findViewById(R.id.fenix_caption_editor_et)).setText("Hello there");
        extra.findViewById(R.id.fenix_caption_editor_tool_bar_color_confirm_icon).performClick();
        ShadowLooper.idleMainLooper();
        // placed while the caption editor made the preview smaller, it shows whole and centred (where the timeline
        // puts it) on the preview before and after the caption panel closes, and with the music tool open (a smaller
        // preview again) and closed, at the fraction of the width that the save gives its text
        CaptionWallView wall = (CaptionWallView) ((com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer)
                editor.findViewById(R.id.merge_media_player_layout)).getCaptionWall().getView();
        java.util.Set<Integer> walls = new java.util.HashSet<>();
        float[] sizes = new float[4];
        Runnable[] steps = {() -> { }, () -> tools.findViewById(R.id.merge_subtitle_confirm).performClick(),
                () -> tapFunction(editor, 1002), () -> tools.findViewById(R.id.merge_bgm_confirm).performClick()};
        for (int i = 0; i < steps.length; i++) {
            steps[i].run();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            CaptionItem caption = (CaptionItem) wall.items.get(0);
            assertEquals(wall.getWidth() / 2f, caption.getCenterX(), 1);
            assertEquals(wall.getHeight() / 2f, caption.getCenterY(), 1);
            assertTrue(caption.getBaseWidth() < wall.getWidth());
            sizes[i] = caption.getTextSize() / wall.getWidth();
            walls.add(wall.getWidth());
        }
        assertEquals(2, walls.size());
        long length = 0;
        for (MediaClip clip : timeline(editor).clips) {
            length += clip.getTimelinePosition();
            // the colour reaches each clip's render as its background picture
            assertTrue(clip.animation != null && clip.animation.bitmap != null);
        }
        VideoStitcher.StitchConfig spec = ClipTimelineBuilder.buildRenderSpec(timeline(editor));
        assertTrue(spec.sources.get(0).filter.data instanceof Bitmap);
        TimelineEffect caption = spec.audioSources.get(0);
        assertEquals("Hello there", ((TextStyle) caption.data).text);
        for (float size : sizes) {
            assertEquals(((TextStyle) caption.data).textSize, size, 0.001f);
        }
        // the save draws it whole, its box within the frame's width
        assertTrue(caption.getBitmap(0) != null && caption.anchorX - caption.scale / 2 > 0 && caption.anchorX + caption.scale / 2 < 1);
        File out = save(editor);

        Mp4TrackInfo video = videoTrack(out);
        assertEquals(video.format.width, video.format.height);
        assertTrue("duration " + video.durationUs + " of " + length, Math.abs(video.durationUs - length * 1000) < 250_000);
        // nothing reported during the save, and the device's codec list holds its AAC codecs beside the H.264 ones
        assertEquals("[]", CrashReportService.reported.toString());
        assertEquals(4, android.media.MediaCodecList.getCodecCount());
    }

    @Test
    public void canvasRatioGivesTheSavedFramesItsShape() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 1000));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        tapFunction(editor, 1004);
        ShadowLooper.idleMainLooper();
        tools.findViewById(R.id.fenix_canvas_ratio_16_9_btn).performClick();
        tools.findViewById(R.id.merge_canvas_and_background_confirm).performClick();
        Mp4TrackInfo video = videoTrack(save(editor));

        // the portrait recording on a landscape 16:9 canvas
        assertEquals(480, video.format.height);
        assertEquals(16f / 9, (float) video.format.width / video.format.height, 0.05f);
    }

    @Test
    public void cropToASquareSavesSquareFrames() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 1000));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        tapFunction(editor, 1005);
        ShadowLooper.idleMainLooper();
        tools.findViewById(R.id.fenix_crop_ratio_1_1_btn).performClick();
        tools.findViewById(R.id.merge_crop_confirm).performClick();
        Mp4TrackInfo video = videoTrack(save(editor));

        assertEquals(video.format.width, video.format.height);
    }

    @Test
    public void rotatingTurnsThePortraitRecordingOnItsSide() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 1000));

        tapFunction(editor, 1006);
        Mp4TrackInfo video = videoTrack(save(editor));

        assertEquals(480, video.format.width);
        assertEquals(320, video.format.height);
    }

    @Test
    public void musicAddedToASilentRecordingPlaysItsRangeAndIsInTheSave() throws Exception {
        File dir = new File(context.getCacheDir(), "clips");
        dir.mkdirs();
        File clip = new File(dir, "silent.mp4");
        AdvancedRecorderTest.recordScreen(clip, 3000);
        MediaItem item = new MediaItem();
        item.setPath(clip.getPath());
        item.setMimeType("video/mp4");
        MergeVideoAndImageActivity editor = open(item);
        File song = Mp4RepairerTest.song(new File(dir, "song.m4a"), 3000);
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        // the music tool's add button, the picker's song, then its range played before it is confirmed
        tapFunction(editor, 1002);
        tools.findViewById(R.id.merge_bgm_add_btn).performClick();
        MusicItem picked = new MusicItem();
        picked.setPath(song.getPath());
        picked.setDisplayName("song.m4a");
        picked.setDuration(3000);
        ArrayList<MusicItem> songs = new ArrayList<>();
        songs.add(picked);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", songs));
        ViewGroup extra = editor.findViewById(R.id.merge_extra_container);
        extra.findViewById(R.id.play_btn).performClick();
        AudioPlayer audio = org.robolectric.util.ReflectionHelpers.getField(extra.findViewById(R.id.merge_bgm_toolbar_range_pick), "audioPlayer");
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(audio.isPlaying() && audio.getCurrentPosition() == 1000);
        // at the range's end it stops and goes back to the range's start
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(!audio.isPlaying() && audio.getCurrentPosition() == 0);
        extra.findViewById(R.id.merge_bgm_toolbar_confirm).performClick();
        tools.findViewById(R.id.merge_bgm_confirm).performClick();

        Mp4Parser saved = new Mp4Parser();
        saved.open(save(editor).getPath());
        assertTrue(saved.getAudioTrack().durationUs > 2_500_000);
    }

    @Test
    public void reverseSavesFromTheReversedCopy() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 1000));
        MediaClip clip = timeline(editor).clips.get(0);
        long length = clip.getTimelinePosition();
        String source = clip.path;

        tapFunction(editor, 1015);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 30_000);
        ShadowLooper.idleMainLooper();

        // VideoReverser's file stands in for the clip, as long as it
        File reversed = new File(timeline(editor).clips.get(0).path);
        assertEquals(new File(StoragePaths.reverseDir.getPath(), "a_" + Integer.toHexString(source.hashCode()) + "_reverse.recorder"), reversed);
        long reversedDuration = videoTrack(reversed).durationUs;
        assertTrue("reversed " + reversedDuration + " of " + length, Math.abs(reversedDuration - length * 1000) < 200_000);
        long saved = videoTrack(save(editor)).durationUs;
        assertTrue("saved " + saved + " of " + reversedDuration, Math.abs(saved - reversedDuration) < 150_000);
    }

    @Test
    public void twoClipsOfOneNameFromTwoFoldersKeepTheirOwnReversedCopies() throws Exception {
        File dir = new File(context.getCacheDir(), "other");
        dir.mkdirs();
        MediaItem second = new MediaItem();
        second.setPath(VideoStitcherTest.record(dir, "a.mp4", 2000).getPath());
        second.setMimeType("video/mp4");
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 1000), second);
        long length = timeline(editor).clips.get(0).getTimelinePosition();

        tapFunction(editor, 1015);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 30_000);
        select(editor, 1);
        tapFunction(editor, 1015);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 30_000);
        ShadowLooper.idleMainLooper();

        // the first clip's copy is still its own one second, not the other a.mp4
        long reversed = videoTrack(new File(timeline(editor).clips.get(0).path)).durationUs;
        assertTrue("reversed " + reversed + " of " + length, Math.abs(reversed - length * 1000) < 200_000);
    }

    /** Presses save and returns the message it ends in, with no result screen. */
    private String saveFails(MergeVideoAndImageActivity editor) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        editor.findViewById(R.id.fenix_save).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts, 30_000);
        assertEquals(null, shadowOf(editor).getNextStartedActivity());
        return toast();
    }

    @Test
    public void saveErrorsEndInTheirMessages() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 600));
        String path = timeline(editor).clips.get(0).path;

        // out of space on the card: one retry on the phone's storage, then the message
        AppSettings.getInstance(context).setStorageType(1);
        ShadowStatFs.registerStats(saveDir, 100, 10, 10);
        assertEquals(context.getString(R.string.fenix_cut_video_no_space), saveFails(editor));
        assertEquals(0, StoragePaths.getStorageType());

        ShadowStatFs.registerStats(saveDir, 100_000, 100_000, 100_000);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            out.write("not a video".getBytes("UTF-8"));
        }
        assertEquals(context.getString(R.string.fenix_merge_video_fail_by_not_available), saveFails(editor));

        new File(path).delete();
        assertEquals(context.getString(R.string.fenix_video_not_found), saveFails(editor));
        // save can be pressed again
        assertTrue(editor.findViewById(R.id.fenix_save).isEnabled());
    }

    @Test
    public void fullScreenPreviewPlaysAndSavesTheEditedVideo() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 2000));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        tapFunction(editor, 1000);
        trimBar(tools).setRightCursor(1000, true);
        tools.findViewById(R.id.merge_trim_confirm).performClick();

        editor.findViewById(R.id.merge_media_controller_full_screen).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(MergeVideoAndImagePreviewActivity.class.getName(), intent.getComponent().getClassName());
        MergeVideoAndImagePreviewActivity preview = Robolectric.buildActivity(MergeVideoAndImagePreviewActivity.class, intent).setup().get();
        preview.findViewById(R.id.media_controller_save).performClick();
        File out = save(preview);

        long duration = videoTrack(out).durationUs;
        assertTrue("duration " + duration, Math.abs(duration - 1_000_000) < 200_000);
    }

    @Test
    public void splitMakesTwoClipsOfWhichTheFirstCanGo() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 2500));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        long length = timeline(editor).clips.get(0).getTimelinePosition();

        tapFunction(editor, 1011);
        ShadowLooper.idleMainLooper();
        MergeSplitView split = (MergeSplitView) tools.getChildAt(0);
        // the player's cursor at 1.2 s, as playback or a drag leaves it
        split.onSeekChanged(1200);
        tools.findViewById(R.id.merge_split_confirm).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView clips = editor.findViewById(R.id.merge_recycle_view);
        assertEquals(3, clips.getAdapter().getItemCount());
        item(clips, 0).findViewById(R.id.merge_media_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        ShadowLooper.idleMainLooper();
        File out = save(editor);

        // the part after 1.2 s is left
        long duration = videoTrack(out).durationUs;
        assertTrue("duration " + duration + " of " + length, Math.abs(duration - (length - 1200) * 1000) < 200_000);
    }

    @Test
    public void splitOfATrimmedClipCountsFromWhereItIsKept() throws Exception {
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 4000));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        tapFunction(editor, 1000);
        trimBar(tools).setLeftCursor(1500, true);
        tools.findViewById(R.id.merge_trim_confirm).performClick();
        long start = timeline(editor).clips.get(0).range.start;

        tapFunction(editor, 1011);
        ShadowLooper.idleMainLooper();
        ((MergeSplitView) tools.getChildAt(0)).onSeekChanged(1200);
        tools.findViewById(R.id.merge_split_confirm).performClick();
        ShadowLooper.idleMainLooper();

        // 1.2 s into the kept part, a second or more on each side
        assertEquals(2, timeline(editor).clips.size());
        long split = timeline(editor).clips.get(1).range.start;
        assertTrue("split at " + split, Math.abs(split - (start + 1200)) < 50);
    }

    /** Under NATIVE graphics too, as the start draws: the intro's picture is locked and drawn on its Surface. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void introTemplateFromTheBackendLeadsTheSavedVideo() throws Exception {
        // the intro templates' pipe, which the app's start fetched from the cloud config (the content stand-in's Bold)
        waitFor(() -> !PipeConfig.getPipeValue(1).isEmpty(), 10_000);
        // the editor fetches the templates' pictures as it opens
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 1000));
        long length = timeline(editor).clips.get(0).getTimelinePosition();
        waitFor(() -> IntroOutroFileManager.getInstance().getLocalTemplates("/IntroOutro/Intro/Vertical").containsKey("Bold")
                && IntroOutroFileManager.getInstance().getLocalTemplates("/IntroOutro/Intro/Horizontal").containsKey("Bold"), 10_000);
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        tapFunction(editor, 1008);
        // the intro page's first template (after none and a picture)
        RecyclerView intros = (RecyclerView) ((ViewGroup) tools.findViewById(R.id.merge_inoutro_view_pager)).getChildAt(0);
        item(intros, 2).performClick();
        tools.findViewById(R.id.merge_inoutro_confirm).performClick();
        File out = save(editor);

        // three seconds of the intro, then the clip
        long duration = videoTrack(out).durationUs;
        assertTrue("duration " + duration + " of " + length, Math.abs(duration - (3000 + length) * 1000) < 200_000);
    }

    @Test
    public void introShowsOnThePreviewInItsOwnSecondsOnly() throws Exception {
        waitFor(() -> !PipeConfig.getPipeValue(1).isEmpty(), 10_000);
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 1000));
        waitFor(() -> IntroOutroFileManager.getInstance().getLocalTemplates("/IntroOutro/Intro/Horizontal").containsKey("Bold"), 10_000);
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        tapFunction(editor, 1008);
        item((RecyclerView) ((ViewGroup) tools.findViewById(R.id.merge_inoutro_view_pager)).getChildAt(0), 2).performClick();
        tools.findViewById(R.id.merge_inoutro_confirm).performClick();

        View intro = ((ViewGroup) editor.findViewById(R.id.merge_intro_outro_container)).getChildAt(0);
        SeekBar bar = editor.findViewById(R.id.merge_media_controller_progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, intro.getVisibility());
        // in the clip after the intro's three seconds
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, intro.getVisibility());
    }

    private static MergeRender render(MergeVideoAndImageActivity editor) {
        return ((com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer) editor.findViewById(R.id.merge_media_player_layout)).getMergeRender();
    }

    private final java.util.Set<MediaClip> played = new java.util.HashSet<>();

    /** Lets the preview play until its shown time reaches to or it stops; the time moves on in every step while it plays. */
    private int play(MergeVideoAndImageActivity editor, long to) {
        SeekBar bar = editor.findViewById(R.id.merge_media_controller_progress);
        int seen = bar.getProgress();
        for (int i = 0; i < 150 && render(editor).getStatus() == MergeRender.STATUS_PLAYING && seen < to; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (render(editor).getStatus() == MergeRender.STATUS_PLAYING) {
                assertTrue("stands still at " + seen, bar.getProgress() > seen);
                seen = bar.getProgress();
                played.add(render(editor).getCurrentItem());
            }
        }
        return seen;
    }

    @Test
    public void playRunsThroughEachClipToTheTimelinesEnd() throws Exception {
        MediaItem photo = new MediaItem();
        photo.setPath(LibraryTestSupport.png(new File(context.getCacheDir(), "still.png"), 640, 480).getPath());
        photo.setMimeType("image/png");
        photo.setWidth(640);
        photo.setHeight(480);
        MergeVideoAndImageActivity editor = open(recording("a.mp4", 1500), photo, recording("b.mp4", 2600));
        SeekBar bar = editor.findViewById(R.id.merge_media_controller_progress);
        View play = editor.findViewById(R.id.merge_media_controller_play_btn);
        long first = timeline(editor).clips.get(0).getTimelinePosition();
        long picture = first + timeline(editor).clips.get(1).getTimelinePosition();
        int max = bar.getMax();

        // Play at 0 runs through the recording, the picture and the last recording to the end, and stops back at 0
        play.performClick();
        int last = play(editor, max + 1);
        assertTrue("ended at " + last + " of " + max, last > max - 200);
        assertEquals(new java.util.HashSet<>(timeline(editor).clips), played);
        assertEquals(MergeRender.STATUS_PAUSED, render(editor).getStatus());
        assertEquals(0, bar.getProgress());

        // paused in the picture, the time holds, and Play goes on from there
        play.performClick();
        play(editor, first + 300);
        play.performClick();
        int paused = bar.getProgress();
        assertTrue("paused at " + paused, paused > first && paused < picture);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(paused, bar.getProgress());
        play.performClick();
        assertTrue(play(editor, paused + 500) >= paused + 500);

        // dragged near the picture's end, Play plays on into the last recording
        play.performClick();
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (picture - 300) / (float) max;
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        assertEquals(picture - 300, bar.getProgress(), 50);
        play.performClick();
        assertTrue(play(editor, picture + 500) >= picture + 500);
        assertEquals(timeline(editor).clips.get(2), render(editor).getCurrentItem());
    }
}
