/*
 * Static helpers that turn actions in the merge editor and its function pages into analytics
 * events, each building a fresh Bundle and handing it with an event name to
 * AnalyticsReporter.logEvent through sendEvent. Page-based events carry a "page" key plus a "btn"
 * or "item" key and are logged as "click" or "show", while events outside a page carry an "event"
 * key and are logged as "success", "fail" or "other". Most boolean inputs are stored as 1 or 0
 * ints rather than booleans. The class holds no state, so calls need no order and may come from
 * any caller.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class MergeEventReporter {

    /**
     * Every report method ends here, so changing how events are dispatched means editing only this
     * method; the name and bundle are passed through as built.
     */
    private static void sendEvent(String event, Bundle param) {
        AnalyticsReporter.logEvent(event, param);
    }

    /**
     * The three counts are stored exactly as passed, with no check that size equals videoCount
     * plus imageCount; for 2 videos and 3 images the caller supplies 5, 2 and 3.
     */
    public static void reportMergePickClick(int size, int videoCount, int
            imageCount, String source) {
        Bundle param = new Bundle();
        param.putString("page", "merge_pick_page");
        param.putString("btn", "merge");
        param.putInt("count", size);
        param.putInt("video_count", videoCount);
        param.putInt("image_count", imageCount);
        param.putString("source", source);
        sendEvent("click", param);
    }

    /**
     * Show event for the merge editor page, carrying only the caller-supplied source string.
     */
    public static void reportMergeVideoImageShow(String source) {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("source", source);
        sendEvent("show", param);
    }

    /**
     * Fixed click with no arguments; the three item methods that follow differ only in their "btn"
     * value.
     */
    public static void reportItemAddClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "item_add");
        sendEvent("click", param);
    }

    public static void reportItemSelectClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "item_select");
        sendEvent("click", param);
    }

    public static void reportItemDragClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "item_drag");
        sendEvent("click", param);
    }

    /**
     * The type string is passed through unchanged; a null type is stored as a null value under
     * "type".
     */
    public static void reportItemDeleteClick(String type) {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "item_delete");
        param.putString("type", type);
        sendEvent("click", param);
    }

    /**
     * Same bundle shape as reportItemDeleteClick, with only the "btn" value changed, so the two
     * clicks are told apart by that value.
     */
    public static void reportItemDeleteConfirmClick(String type) {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "item_delete_confirm");
        param.putString("type", type);
        sendEvent("click", param);
    }

    /**
     * The argument, though named type, is stored under the "source" key, so readers of this event
     * must look there.
     */
    public static void reportMergePreviewClick(String type) {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("source", type);
        param.putString("btn", "merge_preview");
        sendEvent("click", param);
    }

    /**
     * Duration is stored as a long with whatever unit the caller uses; isBatch becomes "value", so
     * duration 3000 with isBatch true gives duration 3000 and value 1.
     */
    public static void reportImageDurationConfirm(long duration, boolean isBatch) {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "image_duration_confirm");
        param.putLong("duration", duration);
        param.putInt("value",isBatch?1:0);
        sendEvent("click", param);
    }

    /**
     * Packs the caller's counts, one string and one flag into a single click bundle;
     * hasSequenceFrame is stored with putBoolean rather than as a 1/0 int, so it must be read back
     * as a boolean.
     */
    public static void reportMergeSaveClick(int videoSize, int imageSize, String backMusic, int outputDuration, int totalClipCount, int mosaicCount,
                                            int burnCount, int cutCount, int flipCount, boolean hasSequenceFrame, String source) {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "merge_save");
        param.putInt("video_count", videoSize);
        param.putInt("image_count", imageSize);
        param.putString("contain_function", backMusic);
        param.putInt("bgmCount", outputDuration);
        param.putInt("pictureCount", totalClipCount);
        param.putInt("subtitleCount", mosaicCount);
        param.putInt("speedCount", burnCount);
        param.putInt("splitCount", cutCount);
        param.putInt("mosaicCount", flipCount);
        param.putBoolean("hasVideoReverse", hasSequenceFrame);
        param.putString("source", source);
        sendEvent("click", param);
    }

    /**
     * Logged under the event name "success" with an "event" key instead of "page" and "btn", like
     * the other outcome events in this class.
     */
    public static void reportMergeSuccess(int size, int videoCount, int imageCount, int duration,
                                          String source) {
        Bundle param = new Bundle();
        param.putString("event", "merge_video_image_success");
        param.putInt("count", size);
        param.putInt("video_count", videoCount);
        param.putInt("image_count", imageCount);
        param.putInt("duration", duration);
        param.putSerializable("source", source);
        sendEvent("success", param);
    }

    /**
     * Cancel counterpart of the save click, carrying only the source.
     */
    public static void reportMergeSaveCancelClick(String source) {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "merge_save_cancel");
        param.putString("source", source);
        sendEvent("click", param);
    }

    /**
     * The back dialog's show and confirm events both carry the caller's type under "function"; the
     * cancel event carries no type.
     */
    public static void reportMergeBackDialogShow(String type) {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image_backdialog");
        param.putString("function", type);
        sendEvent("show", param);
    }

    public static void reportMergeBackDialogConfirmClick(String type) {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image_backdialog");
        param.putString("btn", "confirm");
        param.putString("function", type);
        sendEvent("click", param);
    }

    /**
     * No arguments, so a cancel cannot be tied to the function type logged when the dialog was
     * shown.
     */
    public static void reportMergeBackDialogCancelClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image_backdialog");
        param.putString("btn", "cancel");
        sendEvent("click", param);
    }

    /**
     * Fixed click for the volume button; the confirm variant below differs only in "btn".
     */
    public static void reportMergeVolumeClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "merge_volume");
        sendEvent("click", param);
    }

    public static void reportMergeVolumeConfirmClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "merge_volume_confirm");
        sendEvent("click", param);
    }

    /**
     * Fixed click for the watermark button with no extra parameters.
     */
    public static void reportMergeWatermarkClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", "merge_watermark");
        sendEvent("click", param);
    }

    /**
     * Click on an item of the multi-track bar page, with the caller's type under "function".
     */
    public static void reportMultiTrackItemClick(String type) {
        Bundle param = new Bundle();
        param.putString("page", "merge_multi_track_bar_page");
        param.putString("btn", "item");
        param.putString("function", type);
        sendEvent("click", param);
    }

    /**
     * Drag is logged as an "other" event keyed by "event" rather than as a click on a page.
     */
    public static void reportMultiTrackItemDragEvent(String type) {
        Bundle param = new Bundle();
        param.putString("event", "merge_multi_track_bar_item_drag");
        param.putString("function", type);
        sendEvent("other", param);
    }

    /**
     * Slider moves use the same "other" shape as drags, told apart by the "event" value.
     */
    public static void reportMultiTrackSliderMoveEvent(String type) {
        Bundle param = new Bundle();
        param.putString("event", "merge_multi_track_bar_item_slider_move");
        param.putString("function", type);
        sendEvent("other", param);
    }

    /**
     * Only the first extra argument is used and any further ones are ignored; with none, no "type"
     * key is added. For example ("a") gives btn a only, and ("a","b","c") gives btn a and type b.
     */
    public static void reportMergeButtonClick(String function, String... extraKey) {
        Bundle param = new Bundle();
        param.putString("page", "merge_video_image");
        param.putString("btn", function);
        if (extraKey.length > 0) {
            String type = extraKey[0];
            param.putString("type", type);
        }
        sendEvent("click", param);
    }

    /**
     * The trim and remove-middle pages share one page name and differ only in "item".
     */
    public static void reportTrimPageShow() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_trim_page");
        param.putString("item", "trim");
        sendEvent("show", param);
    }

    public static void reportRemoveMiddlePageShow() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_trim_page");
        param.putString("item", "remove_middle");
        sendEvent("show", param);
    }

    /**
     * Confirm on the trim page records duration as a long in the caller's unit and the caller's
     * function string.
     */
    public static void reportTrimConfirmClick(long duration, String function) {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_trim_page");
        param.putString("btn", "confirm");
        param.putLong("duration", duration);
        param.putString("function", function);
        sendEvent("click", param);
    }

    /**
     * Proportion tap and crop confirm share the same bundle shape; only "btn" tells them apart.
     */
    public static void reportCropProportionClick(String proportion) {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_crop_page");
        param.putString("btn", "crop_proportion");
        param.putString("value", proportion);
        sendEvent("click", param);
    }

    public static void reportCropConfirmClick(String proportion) {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_crop_page");
        param.putString("btn", "confirm");
        param.putString("value", proportion);
        sendEvent("click", param);
    }

    /**
     * Add and edit taps on the music page are fixed clicks with no parameters.
     */
    public static void reportBgmAddClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_bgm_page");
        param.putString("btn", "bgm_add");
        sendEvent("click", param);
    }

    public static void reportBgmEditClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_bgm_page");
        param.putString("btn", "bgm_edit");
        sendEvent("click", param);
    }

    /**
     * Each of the five flags becomes a 1 or 0 int; for example loop on and replace off give isLoop
     * 1 and isCutOriMusic 0.
     */
    public static void reportAddBgmConfirmClick(boolean isCircularPlay, boolean isReplaceAudio,
                                                boolean isChanged, boolean
                                                        isOpenMusicVolumeEdit, boolean
                                                        isOpenAudioVolumeEdit) {
        Bundle param = new Bundle();
        param.putString("page", "merge_add_bgm_dialog");
        param.putString("btn", "confirm");
        param.putInt("isLoop", isCircularPlay ? 1 : 0);
        param.putInt("isCutOriMusic", isReplaceAudio ? 1 : 0);
        param.putInt("isEdit", isChanged ? 1 : 0);
        param.putInt("isAdjustMusicVolume", isOpenMusicVolumeEdit ? 1 : 0);
        param.putInt("isAdjustAudioVolume", isOpenAudioVolumeEdit ? 1 : 0);
        sendEvent("click", param);
    }

    /**
     * Delete in the add-music dialog, sharing its page name with the dialog's confirm and show
     * events.
     */
    public static void reportAddBgmDeleteClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_add_bgm_dialog");
        param.putString("btn", "delete");
        sendEvent("click", param);
    }

    /**
     * The caller's size is stored as "value" on the music page confirm.
     */
    public static void reportBgmConfirmClick(int size) {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_bgm_page");
        param.putString("btn", "confirm");
        param.putInt("value", size);
        sendEvent("click", param);
    }

    /**
     * Intro and outro pages share one page name, told apart by "item".
     */
    public static void reportIntroPageShow() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_inoutro_page");
        param.putString("item", "intro");
        sendEvent("show", param);
    }

    public static void reportOutroPageShow() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_inoutro_page");
        param.putString("item", "outro");
        sendEvent("show", param);
    }

    /**
     * The argument is stored under "item", not "btn", since "btn" is fixed to the add action.
     */
    public static void reportAddLocalPictureClick(String disableStr) {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_inoutro_page");
        param.putString("btn", "add_local_picture");
        param.putString("item", disableStr);
        sendEvent("click", param);
    }

    /**
     * Confirm in the picture adjust dialog, with the caller's type under "item".
     */
    public static void reportInoutroPictureAdjustConfirm(String type) {
        Bundle param = new Bundle();
        param.putString("page", "merge_add_inoutro_picture_adjust_dialog");
        param.putString("btn", "confirm");
        param.putString("item", type);
        sendEvent("click", param);
    }

    /**
     * Carries two caller strings: function under "item" and type under "type".
     */
    public static void reportInoutroConfirmClick(String function, String type) {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_inoutro_page");
        param.putString("btn", "confirm");
        param.putString("item", function);
        param.putString("type", type);
        sendEvent("click", param);
    }

    /**
     * Logged as "other" with no parameters beyond the event key.
     */
    public static void reportInoutroAutoDeleteEvent() {
        Bundle param = new Bundle();
        param.putString("event", "merge_inoutro_auto_delete");
        sendEvent("other", param);
    }

    /**
     * Add and edit taps on the speed page are fixed clicks, matching the music page pattern.
     */
    public static void reportSpeedAddClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_speed_page");
        param.putString("btn", "speed_add");
        sendEvent("click", param);
    }

    public static void reportSpeedEditClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_speed_page");
        param.putString("btn", "speed_edit");
        sendEvent("click", param);
    }

    /**
     * Both flags become 1/0 ints and the speed is kept as a string, so a value such as "1.5"
     * arrives as text, not a number.
     */
    public static void reportAddSpeedConfirmClick(boolean isChanged, boolean
            isFragmentChanged, String newVideoSpeed) {
        Bundle param = new Bundle();
        param.putString("page", "merge_add_speed_dialog");
        param.putString("btn", "confirm");
        param.putInt("isEdit", isChanged ? 1 : 0);
        param.putInt("isChangeRange", isFragmentChanged ? 1 : 0);
        param.putString("value", newVideoSpeed);
        sendEvent("click", param);
    }

    /**
     * Delete in the speed dialog, the counterpart of the confirm above.
     */
    public static void reportAddSpeedDeleteClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_add_speed_dialog");
        param.putString("btn", "delete");
        sendEvent("click", param);
    }

    /**
     * The caller's size is stored as "value", as in the music page confirm.
     */
    public static void reportSpeedConfirmClick(int size) {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_speed_page");
        param.putString("btn", "confirm");
        param.putInt("value", size);
        sendEvent("click", param);
    }

    /**
     * Tap to add a picture; the success event below reports the outcome separately.
     */
    public static void reportPictureAddClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_picture_page");
        param.putString("btn", "picture_add");
        sendEvent("click", param);
    }

    /**
     * Outcome event with no parameters, logged under "success".
     */
    public static void reportPictureAddSuccess() {
        Bundle param = new Bundle();
        param.putString("event", "merge_picture_add_success");
        sendEvent("success", param);
    }

    /**
     * Edit, delete and adjust-size taps on the picture page each send only a fixed "btn".
     */
    public static void reportPictureEditClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_picture_page");
        param.putString("btn", "picture_edit");
        sendEvent("click", param);
    }

    public static void reportPictureDeleteClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_picture_page");
        param.putString("btn", "picture_delete");
        sendEvent("click", param);
    }

    /**
     * Confirm in the picture edit dialog, which has its own page name.
     */
    public static void reportEditPictureConfirmClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_edit_picture_dialog");
        param.putString("btn", "confirm");
        sendEvent("click", param);
    }

    public static void reportPictureAdjustSizeClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_picture_page");
        param.putString("btn", "adjust_size");
        sendEvent("click", param);

    }

    /**
     * Split page confirm and close are fixed clicks told apart by "btn".
     */
    public static void reportSplitConfirmClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_split_page");
        param.putString("btn", "confirm");
        sendEvent("click", param);
    }

    public static void reportSplitCloseClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_split_page");
        param.putString("btn", "close");
        sendEvent("click", param);
    }

    /**
     * Confirm on the picture page with no parameters.
     */
    public static void reportPictureConfirmClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_picture_page");
        param.putString("btn", "confirm");
        sendEvent("click", param);
    }

    /**
     * Uses the page name "video_edit_subtitle", which lacks the "merge_" prefix used by the other
     * pages here.
     */
    public static void reportSubtitleConfirmClick() {
        Bundle param = new Bundle();
        param.putString("page", "video_edit_subtitle");
        param.putString("btn", "confirm");
        sendEvent("click", param);
    }

    /**
     * The caller's origin string is stored under "source".
     */
    public static void reportMosaicZoomInEvent(String from) {
        Bundle param = new Bundle();
        param.putString("event", "merge_mosaic_zoom_in");
        param.putString("source", from);
        sendEvent("other", param);
    }

    /**
     * Add, delete, close and confirm on the mosaic page each send only a fixed "btn".
     */
    public static void reportMosaicAddClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_mosaic_page");
        param.putString("btn", "add");
        sendEvent("click", param);
    }

    public static void reportMosaicDeleteClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_mosaic_page");
        param.putString("btn", "delete");
        sendEvent("click", param);
    }

    public static void reportMosaicCloseClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_mosaic_page");
        param.putString("btn", "close");
        sendEvent("click", param);
    }

    public static void reportMosaicConfirmClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_mosaic_page");
        param.putString("btn", "confirm");
        sendEvent("click", param);
    }

    /**
     * Move actions are logged as "other" with no parameters.
     */
    public static void reportMosaicMoveActionEvent() {
        Bundle param = new Bundle();
        param.putString("event", "merge_mosaic_move_action");
        sendEvent("other", param);
    }

    /**
     * The four flags become 1/0 ints and the font file name goes under "value"; edit mode on with
     * only text changed gives editMode 1, modifyContent 1, modifyDuration 0, modifyTexture 0.
     */
    public static void reportMosaicToolbarConfirmClick(boolean isEditMode, boolean
            isTextChanged, boolean editTime, boolean isSubtitleStyleChanged, String
            fontFileName) {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_mosaic_toolbar_page");
        param.putString("btn", "confirm");
        param.putInt("editMode", isEditMode ? 1 : 0);
        param.putInt("modifyContent", isTextChanged ? 1 : 0);
        param.putInt("modifyDuration", editTime ? 1 : 0);
        param.putInt("modifyTexture", isSubtitleStyleChanged ? 1 : 0);
        param.putString("value", fontFileName);
        sendEvent("click", param);
    }

    /**
     * Close on the mosaic toolbar page, with no parameters.
     */
    public static void reportMosaicToolbarCloseClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_mosaic_toolbar_page");
        param.putString("btn", "close");
        sendEvent("click", param);
    }

    /**
     * The error message is stored under "cause" as given, so a null message becomes a null value.
     */
    public static void reportVideoRenderFailEvent(String errorMessage) {
        Bundle param = new Bundle();
        param.putString("event", "merge_video_render_fail");
        param.putString("cause", errorMessage);
        sendEvent("other", param);
    }

    /**
     * Canvas and background share one page name, told apart by "item".
     */
    public static void reportCanvasPageShow() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_canvas_background_page");
        param.putString("item", "canvas");
        sendEvent("show", param);
    }

    public static void reportBackgroundPageShow() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_canvas_background_page");
        param.putString("item", "background");
        sendEvent("show", param);
    }

    /**
     * Two strings pass through unchanged and the three flags become 1/0 ints under "state",
     * "isAdjust" and "changeBlur".
     */
    public static void reportCanvasConfirmClick(String canvasMode, String backType, boolean
            back, boolean isPicture, boolean changeFuzzy) {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_canvas_background_page");
        param.putString("btn", "confirm");
        param.putString("value", canvasMode);
        param.putString("type", backType);
        param.putInt("state", back ? 1 : 0);
        param.putInt("isAdjust", isPicture ? 1 : 0);
        param.putInt("changeBlur", changeFuzzy ? 1 : 0);
        sendEvent("click", param);
    }

    /**
     * Uses a separate background page name, distinct from the shared canvas/background page above.
     */
    public static void reportBackgroundAddClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_background_page");
        param.putString("btn", "add");
        sendEvent("click", param);
    }

    /**
     * Confirm in the background select dialog, with no parameters.
     */
    public static void reportBackgroundSelectConfirmClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_background_select_dialog");
        param.putString("btn", "confirm");
        sendEvent("click", param);
    }

    /**
     * Logged as "other" when the aspect ratio toast shows.
     */
    public static void reportCanvasAspectRatioToastShowEvent() {
        Bundle param = new Bundle();
        param.putString("event", "merge_canvas_aspect_ratio_toast_show");
        sendEvent("other", param);
    }

    /**
     * Show event for the add-music dialog, with the caller's origin under "source".
     */
    public static void reportAddBgmDialogShow(String from) {
        Bundle param = new Bundle();
        param.putString("page", "merge_add_bgm_dialog");
        param.putString("source", from);
        sendEvent("show", param);
    }

    /**
     * Preview, play and the two volume taps are fixed clicks in the same dialog, differing only in
     * "btn".
     */
    public static void reportAddBgmPreviewClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_add_bgm_dialog");
        param.putString("btn", "preview");
        sendEvent("click", param);
    }

    public static void reportAddBgmMusicPlayClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_add_bgm_dialog");
        param.putString("btn", "music_play");
        sendEvent("click", param);
    }

    public static void reportAddBgmMusicVolumeClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_add_bgm_dialog");
        param.putString("btn", "music_volume");
        sendEvent("click", param);
    }

    public static void reportAddBgmAudioVolumeClick() {
        Bundle param = new Bundle();
        param.putString("page", "merge_add_bgm_dialog");
        param.putString("btn", "audio_volume");
        sendEvent("click", param);
    }

    /**
     * Failure events use the event name "fail" and put the error text under "cause".
     */
    public static void reportFramePullListFailEvent(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "merge_frame_pull_list_fail");
        bundle.putString("cause", error);
        sendEvent("fail", bundle);
    }

    /**
     * The frame id is stored as a long under "value".
     */
    public static void reportFrameItemClick(long id) {
        Bundle param = new Bundle();
        param.putString("page", "merge_function_frame");
        param.putString("btn", "frame_item");
        param.putLong("value", id);
        sendEvent("click", param);
    }

    /**
     * Download outcome is split into a "success" event with no cause and a "fail" event with one.
     */
    public static void reportFrameDownloadSuccessEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "merge_frame_download_success");
        sendEvent("success", bundle);
    }

    public static void reportFrameDownloadFailEvent(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "merge_frame_download_fail");
        bundle.putString("cause", error);
        sendEvent("fail", bundle);
    }

    /**
     * @param clickedId     当前选中的画框id
     * @param isPremiumUser 当前是否是付费会员
     * @param isPremium     视频内是否含有付费画框
     * @param containAll    是否应用到全部片段
     * @param canvasMode    画布比例
     * @param frameRatio    画框比例
     * @param stretch       是否拉伸
     */
    public static void reportFrameConfirmClick(String clickedId, boolean isPremiumUser, boolean
            isPremium, boolean containAll, String canvasMode, String frameRatio, boolean stretch) {
        // The three flags become 1/0 ints; the id and both ratio strings are stored unchanged.
        Bundle param = new Bundle();
        param.putString("page", "merge_function_frame");
        param.putString("btn", "confirm");
        param.putString("id", clickedId);
        param.putInt("is_premium", isPremiumUser ? 1 : 0);
        param.putInt("premium_frame", isPremium ? 1 : 0);
        param.putInt("apply_all", containAll ? 1 : 0);
        param.putString("canvas_mode", canvasMode);
        param.putString("frame_ratio", frameRatio);
        param.putInt("stretching", stretch ? 1 : 0);
        sendEvent("click", param);
    }

    /**
     * 多编相框功能：缺少相框资源
     */
    public static void reportLackOfFrameResEvent() {
        // Logged as "other" with no parameters.
        Bundle param = new Bundle();
        param.putString("event", "merge_lack_of_frame_res");
        sendEvent("other", param);
    }

    /**
     * 添加滤镜：确认
     */
    public static void reportFilterConfirmClick(String type, boolean allScope, boolean isVip) {
        // allScope becomes "state" and isVip becomes "type", both 1/0, while the filter name goes
        // under "value".
        Bundle param = new Bundle();
        param.putString("page", "merge_function_filter");
        param.putString("btn", "confirm");
        param.putInt("state", allScope ? 1 : 0);
        param.putString("value", type);
        param.putInt("type", isVip ? 1 : 0);
        sendEvent("click", param);
    }

    /**
     * 逆序视频失败事件上报
     */
    public static void reportVideoReverseFailEvent(String error, String errorDetail) {
        // Carries two strings, the short error under "cause" and the detail under "message",
        // logged as "fail".
        Bundle param = new Bundle();
        param.putString("event", "video_reverse_fail");
        param.putString("cause", error);
        param.putString("message", errorDetail);
        sendEvent("fail", param);
    }

}
