package com.briroro.recorder;

import android.media.MediaCodecInfo.CodecProfileLevel;

/**
 * Maps H.264 profile_idc and level_idc values to MediaCodec's profile and level constants.
 */
public class AvcUtils {

    /** -1 for a profile MediaCodec has no constant for. */
    public static int toProfile(int profileIdc) {
        switch (profileIdc) {
            case 66: return CodecProfileLevel.AVCProfileBaseline;
            case 77: return CodecProfileLevel.AVCProfileMain;
            case 88: return CodecProfileLevel.AVCProfileExtended;
            case 100: return CodecProfileLevel.AVCProfileHigh;
            case 110: return CodecProfileLevel.AVCProfileHigh10;
            case 122: return CodecProfileLevel.AVCProfileHigh422;
            case 244: return CodecProfileLevel.AVCProfileHigh444;
            default: return -1;
        }
    }

    /** -1 for a level MediaCodec has no constant for. */
    public static int toLevel(int levelIdc) {
        switch (levelIdc) {
            case 10: return CodecProfileLevel.AVCLevel1;
            case 9: return CodecProfileLevel.AVCLevel1b;
            case 11: return CodecProfileLevel.AVCLevel11;
            case 12: return CodecProfileLevel.AVCLevel12;
            case 13: return CodecProfileLevel.AVCLevel13;
            case 20: return CodecProfileLevel.AVCLevel2;
            case 21: return CodecProfileLevel.AVCLevel21;
            case 22: return CodecProfileLevel.AVCLevel22;
            case 30: return CodecProfileLevel.AVCLevel3;
            case 31: return CodecProfileLevel.AVCLevel31;
            case 32: return CodecProfileLevel.AVCLevel32;
            case 40: return CodecProfileLevel.AVCLevel4;
            case 41: return CodecProfileLevel.AVCLevel41;
            case 42: return CodecProfileLevel.AVCLevel42;
            case 50: return CodecProfileLevel.AVCLevel5;
            case 51: return CodecProfileLevel.AVCLevel51;
            case 52: return CodecProfileLevel.AVCLevel52;
            default: return -1;
        }
    }

    /**
     * A stream of the source level plays where the target level is required when its level is
     * known and not above the target. The constants grow with the level.
     */
    public static boolean isLevelCompatible(int srcLevel, int targetLevel) {
        return srcLevel > 0 && srcLevel <= targetLevel;
    }
}
