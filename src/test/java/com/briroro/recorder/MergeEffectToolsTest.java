package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briroro.recorder.components.activities.MergeVideoAndImageActivity;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.multitrack.MultiTrackBar;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker.TimePickerView;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;
import com.briroro.recorder.module.player.exo.MergeExoGLVideoView;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor's tools whose effect the stand-in devices don't draw (filters, volume, captions, pictures,
 * frames, image length, mosaics): each from its button in
 * MergeVideoAndImageActivity to the render spec its save hands to VideoStitcher.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeEffectToolsTest {

    private static MediaItem item(String name, String mime, long duration) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        if (mime.startsWith("video/")) {
            Mp4RepairerTest.record(file, 1280, 720, duration);
        } else {
            new java.io.FileOutputStream(file).close();
        }
        MediaItem item = new MediaItem();
        item.setPath(file.getPath());
        item.setMimeType(mime);
        item.setWidth(1280);
        item.setHeight(720);
        return item;
    }

    private static MediaItem video(String name) throws Exception {
        return item(name, "video/mp4", 6000);
    }

    /** What the save button hands to VideoStitcher for the editor's timeline. */
    private static VideoStitcher.StitchConfig renderSpec(MergeVideoAndImageActivity editor) throws Exception {
        java.lang.reflect.Field field = MergeVideoAndImageActivity.class.getDeclaredField("clipList");
        field.setAccessible(true);
        return ClipTimelineBuilder.buildRenderSpec((Timeline) field.get(editor));
    }

    @Test
    public void filterPickedForAllClipsReachesEveryClipsRender() throws Exception {
        MergeVideoAndImageActivity editor = MergeToolsTest.open(video("a.mp4"), video("b.mp4"));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        MergeToolsTest.tapFunction(editor, 1014);
        RecyclerView filters = tools.findViewById(R.id.merge_filter_recycle_view);
        MergeToolsTest.item(filters, 1).performClick();
        ((CheckBox) tools.findViewById(R.id.merge_filter_checkbox)).setChecked(true);
        tools.findViewById(R.id.merge_filter_confirm).performClick();

        List<VideoStitcher.StitchSource> sources = renderSpec(editor).sources;
        assertTrue(sources.get(0).scaleMode != null && sources.get(0).scaleMode != FilterType.NONE);
        assertEquals(sources.get(0).scaleMode, sources.get(1).scaleMode);
    }

    /** Taps the topmost of the player's volume buttons, where a finger lands. */
    private static void tapVolume(MergeVideoAndImageActivity editor) {
        ViewGroup player = editor.findViewById(R.id.merge_media_player_layout);
        View volume = null;
        for (int i = 0; i < player.getChildCount(); i++) {
            volume = player.getChildAt(i).getId() == R.id.merge_video_volume_btn ? player.getChildAt(i) : volume;
        }
        assertTrue(volume.isShown());
        volume.performClick();
    }

    @Test
    public void volumeDialogSaysWhenTheClipsSoundCannotLoad() throws Exception {
        // a clip whose file is gone when its sound is opened
        MediaItem a = video("a.mp4");
        MergeVideoAndImageActivity editor = MergeToolsTest.open(a);
        new File(a.getPath()).delete();

        tapVolume(editor);
        waitFor(() -> ShadowToast.getLatestToast() != null);

        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.fenix_toast_msg);
        assertEquals(editor.getString(R.string.fenix_play_audio_error), message.getText().toString());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void volumeSetOnTheDialogReachesEveryClipsSound() throws Exception {
        MergeVideoAndImageActivity editor = MergeToolsTest.open(video("a.mp4"), video("b.mp4"));

        tapVolume(editor);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(150);
        dialog.findViewById(R.id.pos_btn).performClick();
        // the volume the save's audio processor gets for each clip
        List<VideoStitcher.StitchSource> sources = renderSpec(editor).sources;
        assertEquals(1.5f, sources.get(0).speed, 0f);
        assertEquals(1.5f, sources.get(1).speed, 0f);
    }

    @Test
    public void imageLengthSetsItsSpan() throws Exception {
        MergeVideoAndImageActivity editor = MergeToolsTest.open(item("photo.png", "image/png", 0));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        MergeToolsTest.tapFunction(editor, 1010);
        ((SeekBar) tools.findViewById(R.id.merge_image_seek_bar)).setProgress(24);
        tools.findViewById(R.id.merge_image_confirm).performClick();

        VideoStitcher.StitchSource image = renderSpec(editor).sources.get(0);
        assertEquals(16, image.type);
        assertEquals(2_500_000L, image.trimEnd - image.trimStart);
    }

    /** The cloud config's pipe of caption fonts (pipe 3). */
    private static final String FONT_PIPE = "5d678ed4e4b0469c8367345f";
    private ContentServerStub closeAfter;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("fenix.api.base");
        System.clearProperty("fenix.cloud.base");
        if (closeAfter != null) {
            closeAfter.close();
        }
        PipeConfig.PipeStore.getInstance(RuntimeEnvironment.getApplication()).putString(FONT_PIPE, "");
        FontManager.getInstance().release();
        java.lang.reflect.Field frames = FrameRepository.class.getDeclaredField("frameLiveData");
        frames.setAccessible(true);
        frames.set(null, new android.arch.lifecycle.MutableLiveData<>());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void frameFromTheContentServerIsDownloadedAndFramesTheRender() throws Exception {
        // the content stand-in's frame 7, with its thumb, square, landscape and portrait pictures
        MergeVideoAndImageActivity editor = MergeToolsTest.open(video("a.mp4"));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        // no function list holds the frame tool (1013): it is opened through the editor's function handler
        editor.onFunctionClick(1013, 0, null);
        RecyclerView frames = tools.findViewById(R.id.merge_frame_recyclerview);
        waitFor(() -> frames.getAdapter() != null && frames.getAdapter().getItemCount() == 2);
        // the frame after the no-frame item: its three pictures are fetched, then it applies
        MergeToolsTest.item(frames, 1).findViewById(R.id.merge_frame_item_maskview).performClick();
        String landscape = FrameFileHelper.getFramePath(editor, System.getProperty("fenix.api.base") + "frames/7_landscape.png");
        java.lang.reflect.Field picked = MergeFrameToolView.class.getDeclaredField("selectedClip");
        picked.setAccessible(true);
        MediaClip clip = (MediaClip) picked.get(tools.getChildAt(0));
        waitFor(() -> clip.chromaKey != null);
        assertTrue(new File(landscape).exists());
        tools.findViewById(R.id.merge_frame_confirm).performClick();

        // the landscape picture over the whole (landscape) video
        TimelineEffect effect = renderSpec(editor).audioSources.get(0);
        assertEquals(landscape, effect.data);
        assertEquals(new android.util.Pair<>(0L, 6_000_000L), effect.timeRange);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pictureAddedFromThePickerIsLaidOverTheRenderAndShowsInItsTime() throws Exception {
        MergeVideoAndImageActivity editor = MergeToolsTest.open(video("a.mp4"));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        File png = addPicture(editor);
        tools.findViewById(R.id.merge_picture_confirm).performClick();

        // two seconds from the cursor, before the aspect watermark
        TimelineEffect effect = renderSpec(editor).audioSources.get(0);
        assertEquals(png.getPath(), effect.data);
        assertEquals(new android.util.Pair<>(0L, 2_000_000L), effect.timeRange);
        // on the preview within those two seconds only
        View wall = ((MergeMediaPlayer) editor.findViewById(R.id.merge_media_player_layout)).getPictureWall().getView();
        seek(editor, 500);
        assertTrue(!blank(drawn(wall)));
        seek(editor, 3000);
        assertTrue(blank(drawn(wall)));
    }

    /** Adds a 64 x 64 picture in the pictures tool, picked as the picker hands it back. */
    private static File addPicture(MergeVideoAndImageActivity editor) throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sticker.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        MergeToolsTest.tapFunction(editor, 1009);
        editor.findViewById(R.id.merge_picture_add_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        ImageItem sticker = new ImageItem();
        sticker.setPath(png.getPath());
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(sticker);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));
        return png;
    }

    /** A finger put on the window at (x0, y0) of view, moved to (x1, y1) and lifted: the view tree picks the view under it. */
    private static void stroke(Activity activity, View view, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + x1, at[1] + y1, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pictureHandlesUnderACaptionScaleTimeMoveAndCloseThePicture() throws Exception {
        MergeVideoAndImageActivity editor = MergeToolsTest.open(video("a.mp4"));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        ViewGroup extra = editor.findViewById(R.id.merge_extra_container);
        // a caption on the timeline, whose (read-only) wall lies over the pictures'
        MergeToolsTest.tapFunction(editor, 1003);
        tools.findViewById(R.id.merge_subtitle_add_btn).performClick();
        ((android.widget.EditText) extra.findViewById(R.id.fenix_caption_editor_et)).setText("Hi");
        extra.findViewById(R.id.fenix_caption_editor_tool_bar_color_confirm_icon).performClick();
        ShadowLooper.idleMainLooper();
        tools.findViewById(R.id.merge_subtitle_confirm).performClick();
        File png = addPicture(editor);
        PictureWallView wall = (PictureWallView) ((MergeMediaPlayer) editor.findViewById(R.id.merge_media_player_layout)).getPictureWall().getView();
        PictureWallItem picture = wall.items.get(0);

        // Scale (16 px under the right-bottom corner) dragged outward, then the picture dragged 20 px left
        RectF box = picture.getBounds();
        stroke(editor, wall, box.right, box.bottom + 16, box.right + 20, box.bottom + 36);
        assertTrue(picture.getBounds().width() > box.width() * 1.4f);
        box = picture.getBounds();
        stroke(editor, wall, box.centerX(), box.centerY(), box.centerX() - 20, box.centerY());
        assertEquals(box.centerX() - 20, picture.getCenterX(), 1);
        // Time (16 px over the right-top corner) opens the picture's time dialog: it ends at 4 s
        box = picture.getBounds();
        stroke(editor, wall, box.right, box.top - 16, box.right, box.top - 16);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TimePickerView) dialog.findViewById(R.id.end_time_picker)).setTimeRange(0, 6000, 4000);
        dialog.findViewById(R.id.pos_btn).performClick();
        float scale = box.width() / wall.getWidth();
        tools.findViewById(R.id.merge_picture_confirm).performClick();
        TimelineEffect effect = renderSpec(editor).audioSources.get(0);
        assertEquals(png.getPath(), effect.data);
        assertEquals(new android.util.Pair<>(0L, 4_000_000L), effect.timeRange);
        assertEquals(scale, effect.scale, 1e-3);
        assertEquals(box.centerX() / wall.getWidth(), effect.anchorX, 1e-3);

        // chosen again in the pictures tool, Close (over its left-top corner) takes it off the preview and the timeline
        MergeToolsTest.tapFunction(editor, 1009);
        picture = wall.items.get(0);
        box = picture.getBounds();
        stroke(editor, wall, box.centerX(), box.centerY(), box.centerX(), box.centerY());
        stroke(editor, wall, box.left, box.top - 16, box.left, box.top - 16);
        assertEquals(0, wall.items.size());
        assertEquals(0, ((MultiTrackBar) tools.findViewById(R.id.merge_picture_multi_track_bar)).getAllPieces().size());
        tools.findViewById(R.id.merge_picture_confirm).performClick();
        assertEquals(0, renderSpec(editor).audioSources.stream().filter(e -> png.getPath().equals(e.data)).count());
    }

    @Test
    public void captionTypedInTheCaptionToolReachesTheRender() throws Exception {
        ContentServerStub server = new ContentServerStub();
        closeAfter = server;
        // two caption fonts in the cloud config's font pipe, fetched as the app starts
        String fonts = "";
        for (String name : new String[]{"Regular", "Light"}) {
            byte[] ttf = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/fonts/Roboto-" + name + ".ttf"));
            fonts += ",{\"name\":\"" + name + "\",\"url\":\"" + server.putPicture("fonts/" + name + ".ttf", ttf) + "\",\"textSize\":12}";
        }
        server.pipes.put(FONT_PIPE, "{\"font\":[" + fonts.substring(1) + "]}");
        System.setProperty("fenix.cloud.base", server.baseUrl().replaceAll("/$", ""));
        PipeManager.getInstance(RuntimeEnvironment.getApplication()).initialize();
        waitFor(() -> !PipeConfig.getPipeValue(3).isEmpty());
        // the caption's style picker fetches them as the editor opens
        MergeVideoAndImageActivity editor = MergeToolsTest.open(video("a.mp4"));
        waitFor(() -> FontManager.getInstance().getFontPaths().size() == 2);
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);

        MergeToolsTest.tapFunction(editor, 1003);
        ShadowLooper.idleMainLooper();
        tools.findViewById(R.id.merge_subtitle_add_btn).performClick();
        ViewGroup extra = editor.findViewById(R.id.merge_extra_container);
        ((android.widget.EditText) extra.findViewById(R.id.fenix_caption_editor_et)).setText("Hello");
        // the colour panel's strip, tapped on its third colour (red)
        extra.findViewById(R.id.fenix_caption_editor_tool_bar_color_typeface_icon).performClick();
        ShadowLooper.idleMainLooper();
        View colors = extra.findViewById(R.id.color_picker);
        colors.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 20, 0));
        colors.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 100, 20, 0));
        // the font named Light (not the caption's default; the list shows the fonts as their downloads end)
        ViewGroup rows = (ViewGroup) ((ViewGroup) extra.findViewById(R.id.fontPicker)).getChildAt(0);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if ("Light".equals(row.getChildAt(i).getTag(R.id.font_typeface_image_view_id))) {
                    row.getChildAt(i).performClick();
                }
            }
        }
        extra.findViewById(R.id.fenix_caption_editor_tool_bar_color_confirm_icon).performClick();
        ShadowLooper.idleMainLooper();
        tools.findViewById(R.id.merge_subtitle_confirm).performClick();

        // the preview's wall shows it once, and it is saved once
        MergeMediaPlayer player = editor.findViewById(R.id.merge_media_player_layout);
        assertEquals(1, ((CaptionWallView) player.getCaptionWall().getView()).items.size());
        // two seconds from the cursor, in the caption's text, colour and font
        List<TimelineEffect> effects = renderSpec(editor).audioSources;
        assertEquals(1, effects.stream().filter(e -> e.data instanceof TextStyle).count());
        TimelineEffect effect = effects.get(0);
        TextStyle style = (TextStyle) effect.data;
        assertEquals("Hello", style.text);
        assertEquals(0xFFF44336, style.textColor);
        assertEquals("Light", style.typeface);
        assertEquals(new android.util.Pair<>(0L, 2_000_000L), effect.timeRange);
    }

    /** Moves the preview to ms as a finger on its progress bar does. */
    private static void seek(MergeVideoAndImageActivity editor, int ms) {
        SeekBar bar = editor.findViewById(R.id.merge_media_controller_progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        ShadowLooper.idleMainLooper();
    }

    /** What a wall over the preview draws. */
    private static android.graphics.Bitmap drawn(View wall) {
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(wall.getWidth(), wall.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        wall.draw(new android.graphics.Canvas(shot));
        return shot;
    }

    /** Whether a picture shows anything. */
    private static boolean blank(android.graphics.Bitmap picture) {
        return picture.sameAs(android.graphics.Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), picture.getConfig()));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void twoCaptionsShowOnThePreviewAndInTheSaveEachInItsTime() throws Exception {
        MergeVideoAndImageActivity editor = MergeToolsTest.open(video("a.mp4"));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        ViewGroup extra = editor.findViewById(R.id.merge_extra_container);
        MergeMediaPlayer player = editor.findViewById(R.id.merge_media_player_layout);
        CaptionWallView wall = (CaptionWallView) player.getCaptionWall().getView();
        // "Hi" from the start, "Hello there" from where the preview was moved to (3 s), each for two seconds
        String[] texts = {"Hi", "Hello there"};
        for (int i = 0; i < 2; i++) {
            seek(editor, i * 3000);
            MergeToolsTest.tapFunction(editor, 1003);
            tools.findViewById(R.id.merge_subtitle_add_btn).performClick();
            ((android.widget.EditText) extra.findViewById(R.id.fenix_caption_editor_et)).setText(texts[i]);
            extra.findViewById(R.id.fenix_caption_editor_tool_bar_color_confirm_icon).performClick();
            ShadowLooper.idleMainLooper();
            tools.findViewById(R.id.merge_subtitle_confirm).performClick();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        List<TimelineEffect> captions = new ArrayList<>();
        for (TimelineEffect effect : renderSpec(editor).audioSources) {
            if (effect.data instanceof TextStyle) {
                captions.add(effect);
            }
        }
        assertEquals(2, captions.size());

        // the preview shows only the caption whose time holds its position, none after both; the save draws
        // each caption's text into the frames of its time alone (the pictures that its frames get)
        String[][] shown = {{"Hi"}, {"Hello there"}, {}};
        int[] times = {500, 3500, 5500};
        for (int t = 0; t < times.length; t++) {
            seek(editor, times[t]);
            android.graphics.Bitmap only = android.graphics.Bitmap.createBitmap(wall.getWidth(), wall.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            List<String> saved = new ArrayList<>();
            for (CaptionItem item : wall.items) {
                if (java.util.Arrays.asList(shown[t]).contains(item.getText())) {
                    item.draw(new android.graphics.Canvas(only), new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG));
                }
            }
            assertTrue("caption at " + times[t], !blank(only) || shown[t].length == 0);
            assertTrue("preview at " + times[t], drawn(wall).sameAs(only));
            for (TimelineEffect effect : captions) {
                android.graphics.Bitmap picture = effect.getBitmap(times[t] * 1000L);
                if (effect.isActiveAt(times[t] * 1000L) && picture != null && !blank(picture)) {
                    saved.add(((TextStyle) effect.data).text);
                }
            }
            assertEquals(java.util.Arrays.asList(shown[t]), saved);
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void mosaicDrawnOverTheVideoCoversItsRangeInTheRender() throws Exception {
        MergeVideoAndImageActivity editor = MergeToolsTest.open(video("a.mp4"));
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        MergeMediaPlayer player = editor.findViewById(R.id.merge_media_player_layout);
        MergeExoGLVideoView video = player.getVideoPlayer();

        MergeToolsTest.tapFunction(editor, 1012);
        ShadowLooper.idleMainLooper();
        tools.findViewById(R.id.merge_mosaic_add_btn).performClick();
        // after the preview's half-second zoom hint, a finger drawn across it paints the new mosaic
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        video.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 60, 0));
        video.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 150, 80, 0));
        video.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 150, 80, 0));
        MultiTrackBar bar = tools.findViewById(R.id.merge_mosaic_multi_track_bar);
        MosaicItem mosaic = player.getMosaicWall().getMosaic(bar.getAllPieces().get(0).getSequence());
        waitFor(() -> mosaic.drawn);
        ViewGroup extra = editor.findViewById(R.id.merge_extra_container);
        extra.findViewById(R.id.fenix_mosaic_editor_tool_bar_confirm_icon).performClick();
        tools.findViewById(R.id.merge_mosaic_confirm).performClick();

        // two seconds from the cursor, black where the finger went
        MosaicConfig range = (MosaicConfig) renderSpec(editor).sources.get(0).effects.get(0);
        assertEquals(new android.util.Pair<>(0L, 2_000_000L), range.ptsRangeUs);
        assertEquals(0xff000000, range.bitmap.getPixel(100 * 512 / video.getWidth(), 60 * 512 / video.getHeight()));
    }

    @Test
    public void zoomTipAskedToDisappearLeavesThePreviewAfterThreeSeconds() throws Exception {
        MergeVideoAndImageActivity editor = MergeToolsTest.open(video("a.mp4"));
        MergeMediaPlayer player = editor.findViewById(R.id.merge_media_player_layout);
        VideoEditConfigStore.getInstance(editor).setMusicZoomBubbleShown(true);
        MosaicPromptView tip = new MosaicPromptView(editor);
        tip.showZoomTip(player, true);
        assertTrue(tip.getParent() != null);
        ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(null, tip.getParent());
    }

    @Test
    public void clipDraggedPastTheNextComesSecondInTheRender() throws Exception {
        MergeVideoAndImageActivity editor = MergeToolsTest.open(video("a.mp4"), video("b.mp4"));
        RecyclerView clips = editor.findViewById(R.id.merge_recycle_view);
        View first = MergeToolsTest.item(clips, 0);
        View second = MergeToolsTest.item(clips, 1);
        float y = first.getTop() + first.getHeight() / 2f;
        float from = first.getLeft() + first.getWidth() / 2f;
        float to = second.getRight() + 5;

        // a long press on the first clip, then the finger slides past the second
        clips.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 1; i <= 10; i++) {
            clips.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 800 + i * 20, android.view.MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        clips.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1100, android.view.MotionEvent.ACTION_UP, to, y, 0));
        ShadowLooper.idleMainLooper();

        List<VideoStitcher.StitchSource> sources = renderSpec(editor).sources;
        assertTrue(((String) sources.get(0).source).endsWith("b.mp4"));
        assertTrue(((String) sources.get(1).source).endsWith("a.mp4"));
    }
}
