/*
 * Routes share lookups to one of two resolvers, chosen on every call by
 * FeatureSwitch.isEnabled(context): ShareAppIndexResolver when it is on, ShareTargetResolver when
 * it is off. The four priority methods feed ShareTarget.priority for the video, image, text and
 * gif lists in ShareDialog. The two Uri methods give ShareIntents the file Uri handed to a target
 * app.
 */
package com.briroro.recorder;

import android.content.Context;
import android.net.Uri;

import java.io.File;

class ShareDispatcher {

    /**
     * Only this video branch passes the context to the switched-on resolver; activityName is used
     * only when the switch is off.
     */
    static int getVideoPriority(Context context ,String packageName ,String activityName) {
        return FeatureSwitch.isEnabled(context) ? ShareAppIndexResolver.getShareAppIndex(context, packageName): ShareTargetResolver.resolveShareTargetOne(packageName, activityName);
    }

    static int getImagePriority(Context context ,String packageName ,String activityName) {
        return FeatureSwitch.isEnabled(context) ? ShareAppIndexResolver.getMessagingAppIndex(packageName) : ShareTargetResolver.resolveShareTargetTwo(packageName, activityName);
    }

    static int getTextPriority(Context context ,String packageName ,String activityName) {
        return FeatureSwitch.isEnabled(context) ? ShareAppIndexResolver.getSocialAppIndex(packageName) : ShareTargetResolver.resolveShareTargetThree(packageName, activityName);
    }

    static int getGifPriority(Context context ,String packageName ,String activityName) {
        return FeatureSwitch.isEnabled(context) ? ShareAppIndexResolver.getChatAppIndex(packageName) : ShareTargetResolver.resolveShareTargetFour(packageName, activityName);
    }

    static Uri getFileUri(Context context, String packageName, File file) {
        return FeatureSwitch.isEnabled(context) ? ShareAppIndexResolver.getVideoShareUriForApp(context, packageName, file): ShareTargetResolver.getVideoShareUri(context, packageName ,file);
    }

    /**
     * ShareIntents uses this one for images and getFileUri above for video.
     */
    static Uri getSharedFileUri(Context context, String packageName, File file) {
        return FeatureSwitch.isEnabled(context) ? ShareAppIndexResolver.getImageShareUriForApp(context, packageName, file) : ShareTargetResolver.getImageShareUri(context, packageName, file);
    }
}
