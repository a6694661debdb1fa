/*
 * Manages the single live-stream pause image kept at StoragePaths.Live.getPauseImagePath().
 * showPauseImageDialog records the caller's path and whether the image file exists in static
 * fields. It then shows either a preview with change and reset buttons or a one-item media picker.
 * showPauseImageCropper is a separate entry point that takes a chosen file. It crops the image,
 * passes the result through PremiumGate and writes it on a background thread. A successful save
 * turns LiveConfig's UDP flag off, and a reset deletes the file and turns it back on. The static
 * fields keep the values from the last showPauseImageDialog call and feed every analytics report.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;

public class LivePauseImageManager {
    /**
     * Path given to showPauseImageDialog, used only as an analytics label; methods below shadow
     * this name with a local holding the storage path.
     */
    private static String pausePath;
    /**
     * Whether the stored image existed when the dialog was last opened; later saves and picks
     * report this value, not the current file state.
     */
    private static boolean pauseExists;

    public static void showPauseImageDialog(String path, Activity activity) {
        pausePath = path;
        pauseExists = pauseImageExists();
        PauseImageAnalytics.reportPauseImageSetting(path, pauseExists);
        if (pauseExists) {
            showPreviewDialog(activity);
        } else {
            showSelectPauseImageDialog(activity);
        }
    }

    private static void showPreviewDialog(final Activity activity) {
        // The storage path is read again here; if it is null no dialog is shown at all.
        String pausePath = StoragePaths.Live.getPauseImagePath();
        if (pausePath != null) {
            View contentView = LayoutInflater.from(activity)
                    .inflate(R.layout.fenix_live_cover_preview_dialog_layout, null);
            ImageView previewImage = contentView.findViewById(R.id.fenix_preview_image);
            // Memory and disk caching are skipped because a new image is written to the same path,
            // so a cached load would show the old picture.
            ImageLoader.requestManager(activity)
                    .load(pausePath)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.fenix_cloud_image_placeholder)
                    .error(R.drawable.fenix_cloud_image_placeholder)
                    .into(previewImage);
            CustomDialog dialog = new CustomDialog(activity);
            dialog.setTitle(R.string.fenix_common_preview);
            dialog.setView(contentView);
            dialog.setShowTitle(true);
            dialog.setHighlightedButton(DialogInterface.BUTTON_NEGATIVE);
            dialog.setCanceledOnTouchOutside(true);
            // The lambdas pass the outer CustomDialog so the handlers can dismiss it; the
            // DialogInterface argument is not used by them.
            dialog.setPositiveButton(R.string.fenix_common_change, (dialog1, which) ->
                    onChangePauseImage(activity, dialog, dialog1, which));
            dialog.setNegativeButton(R.string.fenix_common_reset, (dialog12, which) ->
                    onResetPauseImage(activity, dialog, dialog12, which));
            dialog.show();
        }
    }

    private static void onChangePauseImage(Activity activity, CustomDialog dialog, DialogInterface dialog1, int which) {
        PauseImageAnalytics.reportPauseImageChange(pausePath);
        // The picker is started before this dialog is dismissed.
        showSelectPauseImageDialog(activity);
        dialog.dismiss();
    }

    private static void onResetPauseImage(Activity activity, CustomDialog dialog, DialogInterface dialog1, int which) {
        PauseImageAnalytics.reportPauseImageReset(pausePath);
        // Resetting turns the UDP flag back on, the reverse of a successful save in
        // writePauseImage.
        LiveConfig.getInstance(activity.getApplicationContext()).setUdpEnabled(true);
        deletePauseImageAsync();
        dialog.dismiss();
    }

    private static void deletePauseImageAsync() {
        // Deletion runs off the UI thread, and the dialog is dismissed without waiting for it.
        ThreadUtils.runInBackground(() -> deletePauseImage());
    }

    private static void deletePauseImage() {
        String pausePath = StoragePaths.Live.getPauseImagePath();
        if (pausePath == null) {
            return;
        }
        File pauseImageFile = new File(pausePath);
        if (pauseImageFile.exists()) {
            // The result of delete() is only logged; on failure the file stays and nothing is
            // reported to the user.
            Logger.log("LivePauseImage", "delete live pause suc:" + pauseImageFile.delete());
        }
    }

    /**
     * Returns true only when a storage path exists and a file is at it.
     */
    private static boolean pauseImageExists() {
        String pausePath = StoragePaths.Live.getPauseImagePath();
        if (pausePath == null) {
            return false;
        }
        File pauseImage = new File(pausePath);
        if (!pauseImage.exists()) {
            return false;
        }
        return true;
    }

    private static void showSelectPauseImageDialog(final Activity activity) {
        // Picker allows one item without camera, GIFs or preview, and is started with request code
        // 254.
        MediaPickerBuilder.builder()
                .setPreviewEnabled(false)
                .setDataType(2)
                .setShowGif(false)
                .setShowCamera(false)
                .setMaxCount(1)
                .setSelectionListener((index, item) -> onPickerResult(index, item))
                .startForResult(activity, 254);
    }

    /**
     * Only reports the pick to analytics using the snapshot fields, then returns false.
     */
    private static boolean onPickerResult(int index, MediaInfo item) {
        PauseImageAnalytics.reportCoverPickSelect(pausePath, pauseExists);
        return false;
    }

    public static void showPauseImageCropper(final Activity activity, final String selectedPath) {
        SelectPartPictureDialog cropDialog = new SelectPartPictureDialog(activity);
        cropDialog.setTitle(R.string.fenix_common_preview);
        cropDialog.setMessage(activity.getString(R.string.fenix_set_live_pause_image_tips_more));
        cropDialog.loadSourcePath(selectedPath);
        cropDialog.setSelectListener(bitmap -> onBitmapSelected(activity, selectedPath, bitmap));
        cropDialog.show();
    }

    private static void onBitmapSelected(Activity activity, String selectedPath, Bitmap bitmap) {
        // The save runs only when PremiumGate lets it, under the tag "select_pause_image".
        PremiumGate.runIfPremium(activity, () -> requestSavePauseImage(activity, bitmap, selectedPath),
                "select_pause_image");
    }

    private static void requestSavePauseImage(final Activity activity, final Bitmap bitmap,final String selectedPath) {
        savePauseImage(activity, bitmap, selectedPath);
    }

    private static void savePauseImage(final Activity activity, final Bitmap bitmap,final String selectedPath) {
        if (bitmap != null) {
            ThreadUtils.runInBackground(() -> writePauseImage(selectedPath, bitmap, activity));
        } else {
            showSaveError("Selected bitmap is null.");
        }
    }

    /**
     * Runs on a background thread and overwrites the file at the storage path. The format follows
     * the source file's MIME type: "image/png" in any case stays PNG, any other known type becomes
     * JPEG, and an unknown type aborts. Quality is 100 in both cases.
     */
    private static void writePauseImage(String selectedPath, Bitmap bitmap, final Activity activity) {
        String pauseImagePath = StoragePaths.Live.getPauseImagePath();
        if (pauseImagePath == null) {
            showSaveError("Path of pause is null.");
            return;
        }
        File pauseFile = new File(pauseImagePath);
        String mimeType = BitmapUtils.getMimeType(selectedPath);
        Logger.log("LivePauseImage", "selected pause mime type:" + mimeType);
        if (mimeType == null) {
            showSaveError("MimeType of pause is unknown.");
            return;
        }
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if ("image/png".equalsIgnoreCase(mimeType)) {
            format = Bitmap.CompressFormat.PNG;
        }
        String savedPathTmp = BitmapUtils.saveBitmap(pauseFile, bitmap,
                format, 100);
        String savedPath = savedPathTmp;
        Logger.log("LivePauseImage", "saved pause path:" + savedPath);
        if (savedPath == null) {
            showSaveError("Failed to save pause bitmap.");
            return;
        }
        // These success steps run only after saveBitmap returned a non-null path.
        LiveConfig.getInstance(activity.getApplicationContext()).setUdpEnabled(false);
        PauseImageAnalytics.reportPauseImageSuccess(pausePath, pauseExists);
        ThreadUtils.runOnUiThread(() -> showSaveSuccess(activity));
    }

    private static void showSaveSuccess(Activity activity) {
        ToastUtils.showToast(activity.getString(R.string.fenix_set_live_pause_image_success));
    }

    /**
     * Posts the failure toast to the UI thread, so it can be called from writePauseImage's
     * background thread.
     */
    private static void showSaveError(String err) {
        ThreadUtils.runOnUiThread(() -> showSaveFailed());
    }

    private static void showSaveFailed() {
        ToastUtils.showToast(R.string.fenix_set_live_pause_image_failed);
    }
}
