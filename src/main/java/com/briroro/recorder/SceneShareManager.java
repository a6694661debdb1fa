package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;

import com.briroro.recorder.components.activities.SceneShareActivity;

public class SceneShareManager {

    /**
     * The stored count goes 0, 1, 2, 3 and then stops. The guide opens once, one second after the
     * call that finds 2. Later calls change nothing.
     */
    public static void showSceneShareGuide(final Context context) {
        int recorderCount = AppSettings.getInstance(context).getRecordCount();
        Logger.log("SceneShareManager", "当前已经录屏次数:" + recorderCount);
        if (recorderCount == 2) { // 第三次录屏结束时展示分享应用引导
            Logger.log("SceneShareManager", "第三次录屏结束，展示分享应用引导");
            ThreadUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    startSceneShareActivity(context);
                }
            }, 1000);
        }
        if (recorderCount < 3) {
            AppSettings.getInstance(context).setRecordCount(++recorderCount);
        }
    }

    private static void startSceneShareActivity(Context context) {
        Intent intent = new Intent(context, SceneShareActivity.class);
        intent.putExtra("form", "dialog");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
