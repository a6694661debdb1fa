/*
 * Fluent builder for launching the preview activity, with options carried as intent extras. Path
 * lists can go two ways: setPathList and setMedias store the list in a cache and send only its
 * key, while setPaths puts the list directly in the extras under a separate key.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briroro.recorder.components.activities.MediaPreviewActivity;

import java.util.ArrayList;
import java.util.UUID;

public class MediaPreviewBuilder {

    public static Builder builder() {
        return new Builder();
    }


    public static class Builder {
        private Intent intent;
        private Bundle extras;

        public Builder() {
            intent = new Intent();
            extras = new Bundle();
        }

        public void startForResult(Activity activity, int requestCode) {
            activity.startActivityForResult(buildIntent(activity), requestCode);
        }

        public void start(Activity activity) {
            // Starts for a result with the fixed request code 666, which is what onActivityResult
            // will receive.
            startForResult(activity, 666);
        }

        public void start(Context context) {
            Intent intent = buildIntent(context);
            // Needed because a context that is not an activity can only start an activity in a new
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public Intent buildIntent(Context context) {
            // Each call copies the current extras into the same intent, so repeated builds keep
            // earlier keys and overwrite changed ones.
            intent.setClass(context, MediaPreviewActivity.class);
            intent.putExtras(extras);
            return intent;
        }

        /**
         * Only a key travels in the extras; the list itself is held in PathListCache under that
         * key, which is a random unique ID.
         */
        public Builder setPathList(ArrayList<String> list) {
            String key = UUID.randomUUID().toString();
            extras.putString("preview_path_list_key", key);
            PathListCache.put(key, list);
            return this;
        }

        /** Previews the media's files, as setPathList does. */
        public Builder setMedias(ArrayList<? extends MediaInfo> medias) {
            ArrayList<String> paths = new ArrayList<>();
            // Keeps the media order, so a current item index refers to the same position in both
            // lists.
            for (MediaInfo media : medias) {
                paths.add(media.getPath());
            }
            return setPathList(paths);
        }

        public Builder setCurrentItem(int position) {
            extras.putInt("current_item", position);
            return this;
        }

        public Builder setFrom(String from) {
            extras.putString("from", from);
            return this;
        }

        public Builder setMode(int mode) {
            extras.putInt("mode", mode);
            return this;
        }

        public Builder setPaths(ArrayList<String> paths) {
            extras.putStringArrayList("paths", paths);
            return this;
        }

        public Builder setMaxCount(int maxCount) {
            extras.putInt("maxCount", maxCount);
            return this;
        }
    }
}
