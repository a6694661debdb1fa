/*
 * Fluent builder that collects picker options into a Bundle and starts the picker activity with
 * them. Options travel as intent extras, except the two interceptors, which go to static setters
 * on the activity class instead of into the intent.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briroro.recorder.components.activities.MediaPickerActivity;

public class MediaPickerBuilder {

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
            // The request code is also put in the extras, where the picker can read it.
            extras.putInt("REQUEST_CODE", requestCode);
            activity.startActivityForResult(buildIntent(activity), requestCode);
        }

        public Intent buildIntent(Context context) {
            // Extras are copied into the intent when this runs, so options set after a call to
            // buildIntent reach the intent only if it is built again.
            intent.setClass(context, MediaPickerActivity.class);
            intent.putExtras(extras);
            return intent;
        }

        public Builder setMaxCount(int count) {
            extras.putInt("MAX_COUNT", count);
            return this;
        }

        /**
         * 设置不过滤Gif
         *
         * @param showGif true 不过滤Gif, false 过滤Gif
         */
        public Builder setShowGif(boolean showGif) {
            extras.putBoolean("SHOW_GIF", showGif);
            return this;
        }

        public Builder setShowCamera(boolean showCamera) {
            extras.putBoolean("SHOW_CAMERA", showCamera);
            return this;
        }

        public Builder setPreviewEnabled(boolean enabled) {
            extras.putBoolean("PREVIEW_ENABLED", enabled);
            return this;
        }

        /**
         * 设置多选数据类型
         */
        public Builder setDataType(int dataType) {
            extras.putInt("DATA_TYPE", dataType);
            return this;
        }

        public Builder setCallback(MediaPickerActivity.SelectInterceptor callback) {
            MediaPickerActivity.setSelectInterceptor(callback);
            return this;
        }

        public Builder setSelectionListener(MediaPickerActivity.SingleSelectInterceptor listener) {
            MediaPickerActivity.setSingleSelectInterceptor(listener);
            return this;
        }
    }
}
