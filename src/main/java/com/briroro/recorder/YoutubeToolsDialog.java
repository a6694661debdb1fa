package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;

import com.briroro.recorder.components.activities.YoutubeLiveToolActivity;

/**
 * The live tools of a YouTube stream, opened from the live window and the notification: the
 * YoutubeLiveToolActivity screen.
 */
public class YoutubeToolsDialog {

    public static void show(Context context) {
        Intent intent = new Intent(context, YoutubeLiveToolActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Closes the screen: the YouTube screens finish on the quit broadcast for their affinity. */
    public static void dismiss() {
        QuitBroadcastActivity.broadcastQuitInclude(FenixRecorderApplication.getAppContext(), "youtube");
    }
}
