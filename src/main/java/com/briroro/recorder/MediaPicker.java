package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.briroro.recorder.components.activities.NewMediaPickerActivity;

import java.util.ArrayList;

/**
 * Opens NewMediaPickerActivity: media type (0 videos, 1 images, 2 both), pick mode, counts and
 * single or multi select go in as extras; the select check and the result callback are handed
 * to the activity, which clears them when it closes.
 */
public final class MediaPicker {

    private MediaPicker() {
    }

    /** Vetoes a tap in single-select mode: true keeps the picker open. */
    public interface SingleSelectCallback {
        boolean onItemSelected(ArrayList<MediaItem> selectedItems, MediaItem item, boolean isChecked);
    }

    /** Vetoes a tap in multi-select mode: true rejects it. */
    public interface MediaPickerCallback {
        boolean onItemClick(ArrayList<MediaItem> selectedItems, MediaItem item, boolean isChecked);
    }

    public interface SelectionChecker extends MediaPickerCallback {
    }

    /** The picked items, or null when the picker was left. */
    public interface ResultCallback {
        void onResult(ArrayList<MediaItem> items);
    }

    public static class Builder {
        private final Context context;
        private int mediaType = -1;
        private int pickMode = -1;
        private int sourceType;
        private int maxCount = -1;
        private int minCount = -1;
        private boolean multiSelect;
        private MediaPickerCallback selectCallback;
        private ResultCallback resultCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMediaType(int mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder setPickMode(int pickMode) {
            this.pickMode = pickMode;
            return this;
        }

        public Builder setSelectMode(int selectMode) {
            return setPickMode(selectMode);
        }

        public Builder setSourceType(int sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public Builder setMinCount(int minCount) {
            this.minCount = minCount;
            return this;
        }

        public Builder setMultiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;
        }

        public Builder setSelectInterceptor(MediaPickerCallback callback) {
            this.selectCallback = callback;
            return this;
        }

        public Builder setSelectFilter(MediaPickerCallback callback) {
            return setSelectInterceptor(callback);
        }

        public Builder setSelectionChecker(SelectionChecker checker) {
            return setSelectInterceptor(checker);
        }

        public Builder setResultListener(ResultCallback callback) {
            this.resultCallback = callback;
            return this;
        }

        public Builder setOnResultListener(ResultCallback callback) {
            return setResultListener(callback);
        }

        public void start() {
            final MediaPickerCallback check = selectCallback;
            if (multiSelect) {
                NewMediaPickerActivity.setMultiSelectCallback(check);
            } else if (check != null) {
                NewMediaPickerActivity.setSingleSelectCallback(check::onItemClick);
            }
            NewMediaPickerActivity.setResultCallback(resultCallback);
            Intent intent = new Intent(context, NewMediaPickerActivity.class);
            intent.putExtra("data_type", mediaType);
            intent.putExtra("function", pickMode);
            intent.putExtra("source_type", sourceType);
            intent.putExtra("max_count", maxCount);
            intent.putExtra("min_count", minCount);
            intent.putExtra("single_select", !multiSelect);
            intent.putExtra("multi_select", multiSelect);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    public static class MediaPickerBuilder extends Builder {
        public MediaPickerBuilder(Context context) {
            super(context);
        }
    }
}
