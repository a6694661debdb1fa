/*
 * Lists the ad slots. Each pairs a placement key with the canonical name of the activity class
 * that hosts it. AdMediator compares that name with each resumed activity's class name to track
 * the host activity, and AdMediatorRegistry uses the constants themselves as map keys.
 */
package com.briroro.recorder;

import com.briroro.recorder.components.activities.MergeVideoAndImageActivity;
import com.briroro.recorder.components.activities.MediaPreviewActivity;
import com.briroro.recorder.components.activities.RecordResultActivity;
import com.briroro.recorder.components.activities.VideoEditResultActivity;

public enum  AdPlacement {
    NULL("NULL",""),

    RECORD_RESULT_NATIVE_AD("result_dialog_dap_ad", RecordResultActivity.class.getCanonicalName()), //录屏结束广告
    VIDEO_EDIT_RESULT_NATIVE_AD("video_edit_result_dap_ad", VideoEditResultActivity
            .class.getCanonicalName()), //视频编辑广告
    INTERSTITIAL_VIDEO_SAVE_LOADING_AD("video_save_loading_interstitial_ad",
            MergeVideoAndImageActivity.class.getCanonicalName()), //视频合成加载弹窗
    INTERSTITIAL_VIDEO_PLAY_END_AD("video_play_end_interstitial_ad", MediaPreviewActivity
            .class.getCanonicalName());// 播放器视频结束弹窗



    private final String placementKey;

    private final String activityClassName;

    AdPlacement(String placementKey, String activityClassName) {

        this.placementKey = placementKey;

        this.activityClassName = activityClassName;
    }

    public String getPlacementKey() {
        return this.placementKey;
    }

    public String getActivityClassName() {
        return this.activityClassName;
    }

    @Override
    public String toString() {
        return this.getPlacementKey();
    }
}
