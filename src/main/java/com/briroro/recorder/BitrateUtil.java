package com.briroro.recorder;

import android.media.MediaCodecInfo.CodecProfileLevel;

/**
 * Chooses the H.264 profile and level of an encoded output.
 */
public class BitrateUtil {
    /** level_idc, max macroblocks per second, max frame size in macroblocks (H.264 table A-1). */
    private static final int[][] LEVELS = {
            {10, 1485, 99}, {11, 3000, 396}, {12, 6000, 396}, {13, 11880, 396}, {20, 11880, 396},
            {21, 19800, 792}, {22, 20250, 1620}, {30, 40500, 1620}, {31, 108000, 3600},
            {32, 216000, 5120}, {40, 245760, 8192}, {41, 245760, 8192}, {42, 522240, 8704},
            {50, 589824, 22080}, {51, 983040, 36864}, {52, 2073600, 36864},
    };
    private static final int[] LEVEL_CONSTANTS = {
            CodecProfileLevel.AVCLevel1, CodecProfileLevel.AVCLevel11, CodecProfileLevel.AVCLevel12,
            CodecProfileLevel.AVCLevel13, CodecProfileLevel.AVCLevel2, CodecProfileLevel.AVCLevel21,
            CodecProfileLevel.AVCLevel22, CodecProfileLevel.AVCLevel3, CodecProfileLevel.AVCLevel31,
            CodecProfileLevel.AVCLevel32, CodecProfileLevel.AVCLevel4, CodecProfileLevel.AVCLevel41,
            CodecProfileLevel.AVCLevel42, CodecProfileLevel.AVCLevel5, CodecProfileLevel.AVCLevel51,
            CodecProfileLevel.AVCLevel52,
    };

    /**
     * The profile (a CodecProfileLevel constant) kept, and the lowest level, not below the given
     * one, whose limits hold width x height at frameRate; as profile_idc and level_idc. Null for
     * a type other than AVC.
     */
    public static SpsInfo selectProfileLevel(String mime, int profile, int level, int width, int height, int frameRate) {
        if (!"video/avc".equals(mime)) {
            return null;
        }
        SpsInfo info = new SpsInfo();
        switch (profile) {
            case CodecProfileLevel.AVCProfileMain:
                info.profileIdc = 77;
                break;
            case CodecProfileLevel.AVCProfileExtended:
                info.profileIdc = 88;
                break;
            case CodecProfileLevel.AVCProfileHigh:
                info.profileIdc = 100;
                break;
            default:
                info.profileIdc = 66;
                break;
        }
        long frameMbs = (long) ((width + 15) / 16) * ((height + 15) / 16);
        long mbPerSecond = frameMbs * Math.max(frameRate, 1);
        info.levelIdc = LEVELS[LEVELS.length - 1][0];
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVEL_CONSTANTS[i] >= level && LEVELS[i][1] >= mbPerSecond && LEVELS[i][2] >= frameMbs) {
                info.levelIdc = LEVELS[i][0];
                break;
            }
        }
        return info;
    }
}
