package com.briroro.recorder;

/**
 * Ad formats used in sequences. NULL is what AdTypeSequence returns once it is past its end.
 */
public enum AdType {
    NULL,
    INNER_RECORDER_RESULT, //录屏结果
    DAP_VIDEO_EDIT_RESULT_NATIVE,//  视频编辑结果
    INNER_VIDEO_EDIT_RESULT,//视频编辑结果
    DAP_RECORD_RESULT_NATIVE,// 录屏结果
    VIDEO_SAVE_LOADING_INTERSTITIAL,// 合成视频保存等待 插屏广告
    VIDEO_PLAY_END_INTERSTITIAL, //播放器中视频播放结束 插屏广告

}
