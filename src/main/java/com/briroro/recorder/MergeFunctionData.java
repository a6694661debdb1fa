/*
 * Builds the function lists shown by MergeFunctionAdapter: 13 entries for video clips, 10 for
 * images and 5 for intros. Each entry is a fresh HashMap holding five things: an int id that the
 * click listener receives, a drawable resource for the icon, a string resource for the title, a
 * boolean mark that turns on the premium badge, and a boolean new_func_enable that sets the row's
 * enabled state. Every call builds new lists and maps and asks PremiumGate again for the marked
 * entries, so two calls return separate lists that share no maps.
 */
package com.briroro.recorder;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeFunctionData {

    /**
     * The order here is the on-screen order, trim first and split last. Crop, reverse, mosaic,
     * filter and speed take their mark from PremiumGate; the other eight entries are unmarked.
     */
    public static List<Map<String, Object>> getVideoFunctions() {
        List<Map<String, Object>> videoItems = new ArrayList<>();
        HashMap<String, Object> trimMap = new HashMap<>(3);
        // A function keeps the same id in every list it appears in; for example, crop is 1005 in
        // both the video and image lists.
        trimMap.put("id", 1000);
        trimMap.put("icon", R.drawable.fenix_edit_video_trim_selector);
        trimMap.put("title", R.string.fenix_common_trim);
        // False keeps the premium badge hidden for this row.
        trimMap.put("mark", false);
        // Every entry in all three lists sets new_func_enable to true, so every row is enabled.
        trimMap.put("new_func_enable", true);
        videoItems.add(trimMap);

        HashMap<String, Object> cropMap = new HashMap<>(3);
        cropMap.put("id", 1005);
        cropMap.put("icon", R.drawable.fenix_edit_video_crop_selector);
        cropMap.put("title", R.string.fenix_common_crop);
        // When PremiumGate reports true, the adapter shows the premium mark on the crop row.
        boolean markValue = PremiumGate.isPremiumFeatureEnabled();
        cropMap.put("mark", markValue);
        cropMap.put("new_func_enable", true);
        videoItems.add(cropMap);

        HashMap<String, Object> musicMap = new HashMap<>(3);
        musicMap.put("id", 1002);
        musicMap.put("icon", R.drawable.fenix_edit_video_add_music_selector);
        musicMap.put("title", R.string.fenix_add_music);
        musicMap.put("mark", false);
        musicMap.put("new_func_enable", true);
        videoItems.add(musicMap);

        HashMap<String, Object> subtitleMap = new HashMap<>(3);
        subtitleMap.put("id", 1003);
        subtitleMap.put("icon", R.drawable.fenix_edit_video_add_caption_selector);
        subtitleMap.put("title", R.string.fenix_add_subtitle);
        subtitleMap.put("mark", false);
        subtitleMap.put("new_func_enable", true);
        videoItems.add(subtitleMap);

        HashMap<String, Object> reverseMap = new HashMap<>(3);
        reverseMap.put("id", 1015);
        reverseMap.put("icon", R.drawable.fenix_edit_video_reverse_selector);
        reverseMap.put("title", R.string.fenix_common_reverse);
        // markValue is not reused as is: it is reassigned from a fresh PremiumGate call before
        // each marked entry.
        markValue = PremiumGate.isPremiumFeatureEnabled();
        reverseMap.put("mark", markValue);
        reverseMap.put("new_func_enable", true);
        videoItems.add(reverseMap);

        HashMap<String, Object> mosaicMap = new HashMap<>(3);
        mosaicMap.put("id", 1012);
        mosaicMap.put("icon", R.drawable.fenix_edit_video_mosaic_selector);
        mosaicMap.put("title", R.string.fenix_common_mosaic);
        markValue = PremiumGate.isPremiumFeatureEnabled();
        mosaicMap.put("mark", markValue);
        mosaicMap.put("new_func_enable", true);
        videoItems.add(mosaicMap);

        HashMap<String, Object> effectMap = new HashMap<>(3);
        effectMap.put("id", 1014);
        effectMap.put("icon", R.drawable.fenix_edit_video_filter_selector);
        effectMap.put("title", R.string.fenix_common_video_filter);
        markValue = PremiumGate.isPremiumFeatureEnabled();
        effectMap.put("mark", markValue);
        effectMap.put("new_func_enable", true);
        videoItems.add(effectMap);

        HashMap<String, Object> addPictureMap = new HashMap<>(3);
        addPictureMap.put("id", 1009);
        addPictureMap.put("icon", R.drawable.fenix_edit_video_add_picture_selector);
        addPictureMap.put("title", R.string.fenix_add_image);
        addPictureMap.put("mark", false);
        addPictureMap.put("new_func_enable", true);
        videoItems.add(addPictureMap);

        HashMap<String, Object> introOutroMap = new HashMap<>(3);
        // The intro and outro id 1008 appears in all three lists and is the first entry of the
        // intro list.
        introOutroMap.put("id", 1008);
        introOutroMap.put("icon", R.drawable.fenix_edit_video_intro_outro_selector);
        introOutroMap.put("title", R.string.fenix_edit_intro_and_outro);
        introOutroMap.put("mark", false);
        introOutroMap.put("new_func_enable", true);
        videoItems.add(introOutroMap);

        HashMap<String, Object> speedMap = new HashMap<>(3);
        speedMap.put("id", 1007);
        speedMap.put("icon", R.drawable.fenix_edit_video_speed_selector);
        speedMap.put("title", R.string.fenix_edit_speed);
        markValue = PremiumGate.isPremiumFeatureEnabled();
        speedMap.put("mark", markValue);
        speedMap.put("new_func_enable", true);
        videoItems.add(speedMap);

        HashMap<String, Object> canvasMap = new HashMap<>(3);
        canvasMap.put("id", 1004);
        canvasMap.put("icon", R.drawable.fenix_edit_video_canvas_and_background_selector);
        canvasMap.put("title", R.string.fenix_common_canvas_and_background);
        canvasMap.put("mark", false);
        canvasMap.put("new_func_enable", true);
        videoItems.add(canvasMap);

        HashMap<String, Object> rotateMap = new HashMap<>(3);
        rotateMap.put("id", 1006);
        rotateMap.put("icon", R.drawable.fenix_edit_video_rotate_selector);
        rotateMap.put("title", R.string.fenix_common_rotate);
        rotateMap.put("mark", false);
        rotateMap.put("new_func_enable", true);
        videoItems.add(rotateMap);

        HashMap<String, Object> splitMap = new HashMap<>(3);
        splitMap.put("id", 1011);
        splitMap.put("icon", R.drawable.fenix_edit_video_split_selector);
        splitMap.put("title", R.string.fenix_common_split);
        splitMap.put("mark", false);
        splitMap.put("new_func_enable", true);

        // Split is added last, so it ends the video list at index 12.
        videoItems.add(splitMap);
        return videoItems;
    }

    /**
     * The image list is the video list without trim, reverse, speed and split, with duration added
     * at the front. Crop, mosaic and filter carry the PremiumGate mark.
     */
    public static List<Map<String, Object>> getImageFunctions() {
        List<Map<String, Object>> imageItems = new ArrayList<>();
        HashMap<String, Object> durationMap = new HashMap<>(1);
        // The duration id 1010 appears only in the image and intro lists.
        durationMap.put("id", 1010);
        durationMap.put("icon", R.drawable.fenix_edit_media_duration_selector);
        durationMap.put("title", R.string.fenix_common_duration);
        durationMap.put("mark", false);
        durationMap.put("new_func_enable", true);
        imageItems.add(durationMap);
        // Crop repeats the video entry field for field, including its PremiumGate mark.
        HashMap<String, Object> cropMap = new HashMap<>(3);
        cropMap.put("id", 1005);
        cropMap.put("icon", R.drawable.fenix_edit_video_crop_selector);
        cropMap.put("title", R.string.fenix_common_crop);
        boolean markValue = PremiumGate.isPremiumFeatureEnabled();
        cropMap.put("mark", markValue);
        cropMap.put("new_func_enable", true);
        imageItems.add(cropMap);

        HashMap<String, Object> musicMap = new HashMap<>(3);
        musicMap.put("id", 1002);
        musicMap.put("icon", R.drawable.fenix_edit_video_add_music_selector);
        musicMap.put("title", R.string.fenix_add_music);
        musicMap.put("mark", false);
        musicMap.put("new_func_enable", true);
        imageItems.add(musicMap);

        HashMap<String, Object> subtitleMap = new HashMap<>(3);
        subtitleMap.put("id", 1003);
        subtitleMap.put("icon", R.drawable.fenix_edit_video_add_caption_selector);
        subtitleMap.put("title", R.string.fenix_add_subtitle);
        subtitleMap.put("mark", false);
        subtitleMap.put("new_func_enable", true);
        imageItems.add(subtitleMap);

        HashMap<String, Object> mosaicMap = new HashMap<>(3);
        mosaicMap.put("id", 1012);
        mosaicMap.put("icon", R.drawable.fenix_edit_video_mosaic_selector);
        mosaicMap.put("title", R.string.fenix_common_mosaic);
        markValue = PremiumGate.isPremiumFeatureEnabled();
        mosaicMap.put("mark", markValue);
        mosaicMap.put("new_func_enable", true);
        imageItems.add(mosaicMap);

        HashMap<String, Object> effectMap = new HashMap<>(3);
        effectMap.put("id", 1014);
        effectMap.put("icon", R.drawable.fenix_edit_video_filter_selector);
        effectMap.put("title", R.string.fenix_common_video_filter);
        markValue = PremiumGate.isPremiumFeatureEnabled();
        effectMap.put("mark", markValue);
        effectMap.put("new_func_enable", true);
        imageItems.add(effectMap);

        HashMap<String, Object> addPictureMap = new HashMap<>(3);
        addPictureMap.put("id", 1009);
        addPictureMap.put("icon", R.drawable.fenix_edit_video_add_picture_selector);
        addPictureMap.put("title", R.string.fenix_add_image);
        addPictureMap.put("mark", false);
        addPictureMap.put("new_func_enable", true);
        imageItems.add(addPictureMap);

        HashMap<String, Object> introOutroMap = new HashMap<>(3);
        introOutroMap.put("id", 1008);
        introOutroMap.put("icon", R.drawable.fenix_edit_video_intro_outro_selector);
        introOutroMap.put("title", R.string.fenix_edit_intro_and_outro);
        introOutroMap.put("mark", false);
        introOutroMap.put("new_func_enable", true);
        imageItems.add(introOutroMap);

        HashMap<String, Object> canvasMap = new HashMap<>(3);
        canvasMap.put("id", 1004);
        canvasMap.put("icon", R.drawable.fenix_edit_video_canvas_and_background_selector);
        canvasMap.put("title", R.string.fenix_common_canvas_and_background);
        canvasMap.put("mark", false);
        canvasMap.put("new_func_enable", true);
        imageItems.add(canvasMap);

        HashMap<String, Object> rotateMap = new HashMap<>(3);
        rotateMap.put("id", 1006);
        rotateMap.put("icon", R.drawable.fenix_edit_video_rotate_selector);
        rotateMap.put("title", R.string.fenix_common_rotate);
        rotateMap.put("mark", false);
        rotateMap.put("new_func_enable", true);
        imageItems.add(rotateMap);

        // Returns 10 entries, with duration at index 0 and rotate at index 9.
        return imageItems;
    }

    /**
     * The intro list has five entries in this order: intro and outro, duration, music, subtitle,
     * add picture. None is marked, so this method never calls PremiumGate.
     */
    public static List<Map<String, Object>> getIntroFunctions() {
        // These constants autobox to Boolean just like the literals in the other methods, so the
        // adapter's boolean casts still work.
        final boolean b_true=true;
        final boolean b_false=false;
        // Matches the five keys that each map receives.
        final int i_properties_len = 5;
        List<Map<String, Object>> introItems = new ArrayList<>();
        HashMap<String, Object> introMap = new HashMap<>(i_properties_len);
        introMap.put("id", 1008);
        introMap.put("icon", R.drawable.fenix_edit_video_intro_outro_selector);
        introMap.put("title", R.string.fenix_edit_intro_and_outro);
        introMap.put("mark", b_false);
        introMap.put("new_func_enable", b_true);
        introItems.add(introMap);
        HashMap<String, Object> durationMap = new HashMap<>(i_properties_len);
        durationMap.put("id", 1010);
        durationMap.put("icon", R.drawable.fenix_edit_media_duration_selector);
        durationMap.put("title", R.string.fenix_common_duration);
        durationMap.put("mark", b_false);
        durationMap.put("new_func_enable", b_true);
        introItems.add(durationMap);
        HashMap<String, Object> addMusicMap = new HashMap<>(i_properties_len);
        addMusicMap.put("id", 1002);
        addMusicMap.put("icon", R.drawable.fenix_edit_video_add_music_selector);
        addMusicMap.put("title", R.string.fenix_add_music);
        addMusicMap.put("mark", b_false);
        addMusicMap.put("new_func_enable", b_true);
        introItems.add(addMusicMap);
        HashMap<String, Object> subtitleMap = new HashMap<>(i_properties_len);
        subtitleMap.put("id", 1003);
        subtitleMap.put("icon", R.drawable.fenix_edit_video_add_caption_selector);
        subtitleMap.put("title", R.string.fenix_add_subtitle);
        subtitleMap.put("mark", b_false);
        subtitleMap.put("new_func_enable", b_true);
        introItems.add(subtitleMap);
        HashMap<String, Object> addPictureMap = new HashMap<>(i_properties_len);
        addPictureMap.put("id", 1009);
        addPictureMap.put("icon", R.drawable.fenix_edit_video_add_picture_selector);
        addPictureMap.put("title", R.string.fenix_add_image);
        addPictureMap.put("mark", b_false);
        addPictureMap.put("new_func_enable", b_true);
        introItems.add(addPictureMap);
        return introItems;
    }

    /**
     * Values an entry can store under new_func_id for the adapter's red-dot check through
     * VideoEditPrefs. None of the three lists above sets that key, so their red dots stay hidden.
     */
    public enum NewFeature {
        CANVAS_AND_BACKGROUND_V215, VIDEO_FRAME_V215, VIDEO_FILTER_V215
    }
}
