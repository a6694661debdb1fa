/*
 * Static helpers for video compression: choosing the compress screen, naming output files and
 * rounding values.
 */
package com.briroro.recorder;

import android.content.Context;

import com.briroro.recorder.components.activities.VideoCompressActivity;
import com.briroro.recorder.components.activities.VideoCompressDialogActivity;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoCompressUtils {

    /**
     * Only when the premium feature is enabled and the user is not premium does
     * VideoCompressActivity open; every other case opens VideoCompressDialogActivity.
     */
    public static void launchCompress(Context context, String path) {
        if (PremiumGate.isPremiumFeatureEnabled()) {
            if (!PremiumGate.isPremium()) {
                VideoCompressActivity.start(context, path);
            } else {
                VideoCompressDialogActivity.start(context, path);
            }
        } else {
            VideoCompressDialogActivity.start(context, path);
        }
    }

    public static String buildOutputPath() {
        String folder = StoragePaths.videoDir.getPath();
        if (folder == null) {
            return null;
        }

        // The name carries the time only to the second, so two calls within one second return the
        // same path.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateString = format.format(new Date(System.currentTimeMillis()));
        return folder + File.separator + dateString + "_compressed" + ".mp4";
    }

    public static float roundToTwoDecimals(double number) {
        // Rounds the exact binary value of the double half-up to two places, e.g. 1.236 becomes
        // 1.24, then parses it back to float.
        BigDecimal bigDecimal = new BigDecimal(number);
        String decimalString = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        return Float.parseFloat(decimalString);
    }


}
