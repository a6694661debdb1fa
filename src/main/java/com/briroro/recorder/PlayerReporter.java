/*
 * Sends a video completion analytics event in category "other", carrying the source and
 * orientation flag.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class PlayerReporter {

  public static void reportVideoCompletion(String source, boolean orientation) {
    Logger.d("PlayerReport", "reportADShow");
    Bundle bundle = new Bundle();
    bundle.putString("event", "video_player_completion");
    bundle.putString("source", source);
    bundle.putBoolean("orientation",orientation);
    AnalyticsReporter.logEvent("other", bundle);
  }
}
