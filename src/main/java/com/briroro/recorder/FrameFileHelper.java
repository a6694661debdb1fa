/*
 * Maps frame image URLs to local cache file paths, and bundles a frame's three images into one
 * download request keyed by those paths.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class FrameFileHelper {


    private static String getFrameCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/mergevideo_frame/";
    }

    public static String getFramePath(Context context, String frameUrl) {
        if (TextUtils.isEmpty(frameUrl)) {
            // A null or empty URL yields an empty path, not a path inside the cache directory.
            return "";
        }
        String name;
        // The file name is the MD5 of the URL bytes in hexadecimal. BigInteger drops leading zero
        // digits, so a digest that starts with 0x0f gives a 31-character name. If MD5 is
        // unavailable, the URL's hashCode is used, which may be negative and start with a minus
        // sign.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(frameUrl.getBytes());
            name = new BigInteger(1, messageDigest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            name = frameUrl.hashCode() + "";
        }
        return getFrameCacheDir(context) + name + ".jpg";
    }

    public static boolean frameExists(Context context, String framePath) {
        boolean exist = new File(framePath).exists();
        Logger.log(TAG, framePath + " (exist):" + exist);
        return exist;
    }

    private static final String TAG = "FrameFileHelper";

    public static DownloadMultipleRequest createFrameTask(FrameItem frameModel, DownloadCallback callback) {
        // The map is keyed by target path. If two of the three paths are equal, for example two
        // empty URLs both giving "", only the URL put last is kept.
        Map<String, String> map = new HashMap<>();
        map.put(frameModel.squareFilePath, frameModel.squareUrl);
        map.put(frameModel.portraitFilePath, frameModel.portraitUrl);
        map.put(frameModel.landscapeFilePath, frameModel.landscapeUrl);
        Logger.log(TAG, frameModel.squareFilePath + "\n" + frameModel.squareUrl);
        Logger.log(TAG, frameModel.portraitFilePath + "\n" + frameModel.portraitUrl);
        Logger.log(TAG, frameModel.landscapeFilePath + "\n" + frameModel.landscapeUrl);
        return new DownloadMultipleRequest(map, callback);
    }
}
