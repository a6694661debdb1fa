/*
 * Lets the user edit one picture with mosaic path, mosaic brush and crop tools, then saves the
 * result as a new JPEG and starts a media preview of it. The image comes from one of two routes:
 * an image-typed intent whose content URI is decoded to a bitmap on a background thread, or a
 * "path" extra set by start(). Either way onSourceReady checks the source, wires the views and
 * hands the image to the mosaic view in the background. The int field function selects the active
 * tool, and applyMode maps it to button selection and view modes. Saving takes the mosaic view's
 * bitmap, optionally crops it to the crop controller's rectangle mapped into bitmap pixels, and
 * writes it off the UI thread while the saving flag blocks a second save.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.BitmapUtils;
import com.briroro.recorder.FileUtils;
import com.briroro.recorder.Logger;
import com.briroro.recorder.StoragePaths;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.CropController;
import com.briroro.recorder.MediaPreviewBuilder;
import com.briroro.recorder.MediaFileUtils;
import com.briroro.recorder.main.picture.crop.CropImageView;
import com.briroro.recorder.main.picture.ui.MosaicView;
import com.briroro.recorder.DebugFlags;
import com.briroro.recorder.AppEventStore;
import com.briroro.recorder.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PictureEditActivity extends BaseTrackedActivity implements View.OnClickListener {
    /**
     * Decoded picture for the URI route only; it stays null on the path route, and on the URI
     * route a null value makes the source invalid.
     */
    private Bitmap sourceBitmap;
    private MosaicView mosaicView;
    private View brushButton;
    private View resetButton;
    private View mosaicButton;
    private View cropButton;
    private CropImageView cropImageView;
    private CropController cropController;
    private TextView saveView;
    private ImageView backView;
    private View loadingView;
    /**
     * Source file path, set only from the "path" extra; also the key whose attach entries are
     * copied to the saved file.
     */
    private String path;
    // Edit mode: 0 = none, 1 = mosaic path, 2 = crop, 3 = brush
    private int function = 1;
    /**
     * Pixel margin read in createCropRect; the crop rectangle and control bounds are shifted by
     * it, so cropBitmapToSelection subtracts it again when mapping back to bitmap pixels.
     */
    private int imageMargin;
    /**
     * Set and cleared only through setSavingState; saveEdits returns early while it is true.
     */
    private boolean saving = false;
    /**
     * True unless the intent carries an image type; decides whether the source is the file at
     * path, which must exist, or the decoded bitmap.
     */
    private boolean internalIntent = true;
    /**
     * Shared callback for both load routes: the URI route posts it to the UI thread after
     * background decoding, and the path route calls it directly.
     */
    private Runnable sourceReadyCallback = this::onSourceReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_picture_edit);
        onShow();
    }

    /**
     * Picks the load route from the intent's MIME type: any type containing "image" goes through
     * the content URI, and anything else, including no type, reads the extras. With no intent the
     * activity closes with a not-found toast.
     */
    private void onShow() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            ToastUtils.showToast(R.string.fenix_picture_not_found);
            return;
        }
        String type = intent.getType();
        if (!TextUtils.isEmpty(type) && type.contains("image")) {
            startLoading(intent, sourceReadyCallback);
        } else {
            loadFromPath(intent, sourceReadyCallback);
        }
        Logger.info("peay", "type:" + type + " isInternalIntent:" + internalIntent);
    }

    private void startLoading(final Intent intent, final Runnable runnable) {
        // Cleared before the background work starts, so the flag is already false when
        // onSourceReady later validates the bitmap.
        internalIntent = false;
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                loadFromUri(intent, runnable);
            }
        });
    }

    /**
     * Runs on a background thread. The decode budget is the screen's pixel count, e.g. 1080 x 2400
     * gives 2,592,000 pixels. The callback is posted to the UI thread whether or not decoding
     * worked; a failed open leaves sourceBitmap null, and the callback then rejects it.
     */
    private void loadFromUri(Intent intent, Runnable runnable) {
        Uri uri = intent.getData();
        if (uri != null) {
            int screenWidth = DeviceInfo.getScreenWidth(this);
            int screenHeight = DeviceInfo.getScreenHeight(this);
            try {
                ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
                if (fd != null) {
                    try {
                        // Images from the URI route start with no tool selected.
                        function = 0;
                        sourceBitmap = BitmapUtils.decodeFileDescriptor(fd.getFileDescriptor(), screenWidth * screenHeight);
                    } finally {
                        // Closed in finally so the descriptor is released even when decoding
                        // throws.
                        fd.close();
                    }
                }
            } catch (IOException e) {
                if (DebugFlags.DISABLED) {
                    e.printStackTrace();
                }
            }
        }
        ThreadUtils.postToUi(runnable);
    }

    private void loadFromPath(Intent intent, Runnable runnable) {
        // Defaults to 0 (no tool) when the extra is missing, which replaces the field's initial
        // value of 1.
        function = intent.getIntExtra("function", 0);

        path = intent.getStringExtra("path");
        // Runs the callback synchronously on the calling thread.
        runnable.run();
    }

    private void onSourceReady() {
        // Stops here when the source is invalid, because onHide has already finished the activity.
        if (!onHide()) {
            return;
        }

        initViews();
    }

    /**
     * Validates the source for the current route: the file at path must exist on the path route,
     * and the decoded bitmap must be non-null on the URI route. On failure it finishes the
     * activity, shows a not-found toast and returns false so callers stop.
     */
    private boolean onHide() {
        boolean valid = true;
        if (internalIntent) {
            if (!FileUtils.exists(path)) {
                valid = false;
            }
        } else {
            if (sourceBitmap == null) {
                valid = false;
            }
        }
        if (!valid) {
            finish();
            ToastUtils.showToast(R.string.fenix_picture_not_found);
        }
        return valid;
    }

    private void initViews() {
        initTitleBar();
        mosaicButton = findViewById(R.id.fenix_picture_edit_mosaics_view);
        mosaicButton.setOnClickListener(this);
        cropButton = findViewById(R.id.fenix_picture_edit_crop_view);
        cropButton.setOnClickListener(this);
        brushButton = findViewById(R.id.fenix_picture_edit_brush_view);
        brushButton.setOnClickListener(this);
        resetButton = findViewById(R.id.fenix_picture_edit_reset_view);
        resetButton.setOnClickListener(this);
        loadingView = findViewById(R.id.fenix_loading_view);
        cropImageView = findViewById(R.id.fenix_picture_crop_view);
        mosaicView = findViewById(R.id.fenix_picture_mosaic_view);
        // When the mosaic view reports a new display rectangle, an existing crop frame is rebuilt
        // so it follows the image.
        mosaicView.setOnImageDisplayRectChangedListener(rect -> onImageRectChanged(rect));
        loadingView.setVisibility(View.VISIBLE);
        // Hands the source to the mosaic view on a background thread; onImageLoaded later
        // re-enables the controls and applies the mode.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                loadImageSource();
            }
        });
    }

    private void onImageRectChanged(Rect rect) {
        if (cropController != null) {
            // Nulled first so ensureCropRect builds a new controller from the view's current
            // display rectangle instead of keeping the old one.
            cropController = null;
            ensureCropRect();
            applyMode();
        }
    }

    /**
     * Runs on a background thread; the source is validated again before it is handed to the mosaic
     * view, then the UI update is posted.
     */
    private void loadImageSource() {
        if (!onHide()) {
            return;
        }
        if (internalIntent) {
            mosaicView.setSrcPath(path);
        } else {
            mosaicView.setSrcBitmap(sourceBitmap);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onImageLoaded();
            }
        });
    }

    /**
     * Tool buttons and save are enabled only after the image has been given to the mosaic view;
     * then the mode chosen at load time is applied.
     */
    private void onImageLoaded() {
        loadingView.setVisibility(View.GONE);
        mosaicButton.setEnabled(true);
        cropButton.setEnabled(true);
        brushButton.setEnabled(true);
        resetButton.setEnabled(true);
        saveView.setEnabled(true);
        applyMode();
    }

    private void initTitleBar() {
        TextView mtitle = findViewById(R.id.fenix_title);
        mtitle.setText(R.string.fenix_common_edit);

        backView = findViewById(R.id.fenix_back);
        backView.setOnClickListener(this);

        saveView = findViewById(R.id.fenix_save);
        saveView.setVisibility(View.VISIBLE);
        saveView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each tool button toggles: choosing the active tool again returns to 0 (none), otherwise
        // it switches to that tool. For example, with function 2, tapping crop gives 0; with
        // function 1, tapping crop gives 2.
        if (view == mosaicButton) {
            if (function != 1) {
                function = 1;
            } else {
                function = 0;
            }
            applyMode();
        } else if (view == cropButton) {
            if (function != 2) {
                function = 2;
            } else {
                function = 0;
            }
            applyMode();
        } else if (view == brushButton) {
            if (function != 3) {
                function = 3;
            } else {
                function = 0;
            }
            applyMode();
        } else if (view == resetButton) {
            // With no tool active, reset runs only if there is something to undo: mosaic edits, a
            // transformed view, a visible crop view or a changed crop. With a tool active, reset
            // always runs.
            if (function == 0) {
                if (mosaicView.hasEdits() || mosaicView.isTransformed()
                        || cropImageView.getVisibility() == View.VISIBLE || cropImageView.hasCropChanged()) {
                    resetEdits();
                }
            } else {
                resetEdits();
            }
        } else if (view == saveView) {
            saveEdits();
        } else if (view == backView) {
            onBackPressed();
        }
    }

    /**
     * Maps function to a view mode: 2 is crop, 1 is mosaic path, 3 is brush, and any other value
     * is none. Crop mode also makes sure a crop controller exists.
     */
    private void applyMode() {
        if (function == 2) {
            enterCropMode();
            ensureCropRect();
        } else if (function == 1) {
            enterPathMode();
        } else if (function == 3) {
            enterBrushMode();
        } else {
            enterNoneMode();
        }
    }

    private void enterPathMode() {
        mosaicButton.setSelected(true);
        cropButton.setSelected(false);
        brushButton.setSelected(false);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.Mode.PATH);
        cropImageView.setEnabled(false);
    }

    private void enterBrushMode() {
        mosaicButton.setSelected(false);
        cropButton.setSelected(false);
        brushButton.setSelected(true);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.Mode.BRUSH);
        cropImageView.setEnabled(false);
    }

    /**
     * The mosaic view stays enabled but with drawing mode NONE while the crop view is shown and
     * linked to it. Switching to another tool does not hide the crop view; only exitCropMode does.
     */
    private void enterCropMode() {
        mosaicButton.setSelected(false);
        cropButton.setSelected(true);
        brushButton.setSelected(false);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.Mode.NONE);
        cropImageView.setEnabled(true);
        cropImageView.setVisibility(View.VISIBLE);
        cropImageView.setMosaicView(mosaicView);
    }

    private void enterNoneMode() {
        mosaicButton.setSelected(false);
        cropButton.setSelected(false);
        brushButton.setSelected(false);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.Mode.NONE);
        cropImageView.setEnabled(false);
    }

    /**
     * Resets the mosaic view's display, hides the crop view and clears every tool selection.
     */
    private void exitCropMode() {
        mosaicView.resetDisplay();
        cropImageView.setVisibility(View.GONE);
        enterNoneMode();
    }

    /**
     * Clears mosaic edits and, if a crop existed, resets the crop view and drops the controller so
     * the next crop starts fresh; then leaves every tool and hides the crop view.
     */
    private void resetEdits() {
        mosaicView.clearEdits();
        if (cropController != null) {
            cropImageView.resetCrop();
            cropController = null;
        }
        function = 0;
        exitCropMode();
    }

    private void ensureCropRect() {
        // An existing controller is kept, so entering crop mode again keeps the user's selection.
        if (cropController != null) {
            return;
        }
        Rect rect = mosaicView.getImageDisplayRect();
        createCropRect(rect);
    }

    /**
     * Builds the crop frame to cover the whole displayed image, shifted by imageMargin on both
     * axes, inside control bounds of the mosaic view's size shifted the same way. E.g. image rect
     * (0,100)-(1080,1500) with margin 20 gives crop (20,120)-(1100,1520). A null rectangle leaves
     * no controller, so the next ensureCropRect tries again.
     */
    private void createCropRect(Rect imageRect) {
        if (imageRect == null) {
            return;
        }

        cropController = new CropController(cropImageView);
        imageMargin = getResources().getDimensionPixelSize(R.dimen.fenix_picture_edit_image_margin);

        int width = imageRect.width();
        int height = imageRect.height();
        int left = imageRect.left + (width - width) / 2 + imageMargin;
        int top = imageRect.top + (height - height) / 2 + imageMargin;
        RectF cropRect = new RectF(left, top, left + width, top + height);
        Rect controlRect = new Rect(imageMargin, imageMargin, mosaicView.getWidth() + imageMargin,
                mosaicView.getHeight() + imageMargin);

        cropController.init(controlRect, cropRect, false);
        cropImageView.setCropController(cropController);
    }

    /**
     * Returns early while a save runs. The bitmap and output path are taken on the UI thread and
     * written in the background; if either is missing, the UI is restored at once and failure is
     * reported.
     */
    private void saveEdits() {
        if (saving) {
            return;
        }

        setSavingState(true);
        final Bitmap bitmap = mosaicView.getMosaicBitmap();
        final String outputPath = createOutputPath();

        if (bitmap != null && outputPath != null) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    applyMosaicAndSave(bitmap, outputPath);
                }
            });
        } else {
            setSavingState(false);
            onSaveFailed();
        }
    }

    private void applyMosaicAndSave(Bitmap bitmap, String outputPath) {
        // With a crop controller the full bitmap is recycled after cropping, and only the cropped
        // bitmap is written.
        if (cropController != null) {
            Bitmap croppedBitmap = cropBitmapToSelection(bitmap);
            recycleBitmap(bitmap);
            writeBitmapToFile(outputPath, croppedBitmap);
        } else {
            writeBitmapToFile(outputPath, bitmap);
        }
    }

    /**
     * Saving shows the loading view and disables both editing views; clearing it hides the loading
     * view and enables them again.
     */
    private void setSavingState(boolean saving) {
        if (saving) {
            loadingView.setVisibility(View.VISIBLE);
            mosaicView.setEnabled(false);
            cropImageView.setEnabled(false);
            this.saving = true;
        } else {
            loadingView.setVisibility(View.GONE);
            mosaicView.setEnabled(true);
            cropImageView.setEnabled(true);
            this.saving = false;
        }
    }

    /**
     * Maps the crop rectangle from view coordinates back to bitmap pixels by subtracting the zoom
     * rectangle's origin and the margin, then dividing by the display-to-bitmap scale. E.g. a
     * 2000-pixel-wide bitmap shown 1000 wide at left 0 with margin 20 gives ratio 0.5, so a crop
     * left of 120 maps to (120-0-20)/0.5 = 200.
     */
    private Bitmap cropBitmapToSelection(Bitmap bitmap) {
        RectF displayRect = mosaicView.getImageZoomRect();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float widthRatio = displayRect.width() / bitmapWidth;
        float heightRatio = displayRect.height() / bitmapHeight;

        Rect selectedRect = cropController.getCropRect();
        int left = (int) ((selectedRect.left - displayRect.left - imageMargin) / widthRatio);
        int top = (int) ((selectedRect.top - displayRect.top - imageMargin) / heightRatio);
        int right = (int) ((selectedRect.right - displayRect.left - imageMargin) / widthRatio);
        int bottom = (int) ((selectedRect.bottom - displayRect.top - imageMargin) / heightRatio);
        Rect cropRect = new Rect(left, top, right, bottom);

        return decodeCroppedRegion(bitmap, cropRect, bitmapWidth, bitmapHeight);
    }

    /**
     * Re-encodes the bitmap in memory as JPEG at quality 100 so BitmapRegionDecoder can cut out
     * the region. Returns null after logging when the rectangle is outside the image, on an IO
     * error or when memory runs out.
     */
    private Bitmap decodeCroppedRegion(Bitmap bitmap, Rect cropRect, int maxWidth, int maxHeight) {
        Bitmap resultBitmap = null;
        InputStream inputStream = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            inputStream = new ByteArrayInputStream(out.toByteArray());

            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            int imageWidth = decoder.getWidth();
            int imageHeight = decoder.getHeight();
            try {
                resultBitmap = decoder.decodeRegion(cropRect, new BitmapFactory.Options());
                if (resultBitmap != null) {
                    // A region wider or taller than the source is scaled on each axis by the limit
                    // over the region size, e.g. a 2400-wide region with limit 2000 gets x scale
                    // 0.833.
                    if (cropRect.width() > maxWidth || cropRect.height() > maxHeight) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(maxWidth / (float) cropRect.width(), maxHeight / (float) cropRect.height());
                        resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
                    }
                }
            } catch (IllegalArgumentException e) {
                Logger.warn("peay", "Rectangle " + cropRect + " is outside of the image ("
                        + imageWidth + "," + imageHeight + ")");
            } finally {
                // Recycled in finally so the decoder's native memory is released whether or not
                // the region decoded.
                decoder.recycle();
            }
        } catch (IOException e) {
            Logger.error("peay", "Error cropping image: " + e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            Logger.error("peay", "OOM cropping image: " + e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.error("peay", "Close inputStream IOException: " + e.getMessage(), e);
                }
            }
        }
        return resultBitmap;
    }

    /**
     * Runs on the background thread and writes at JPEG quality 100; an empty path from saveBitmap
     * counts as failure. The bitmap is recycled after writing, and clearing the saving state is
     * posted to the UI thread in both outcomes.
     */
    private void writeBitmapToFile(String outputPath, Bitmap bitmap) {
        if (bitmap == null || outputPath == null) {
            onSaveFailed();
        } else {
            String resultPath = BitmapUtils.saveBitmap(new File(outputPath), bitmap, Bitmap.CompressFormat.JPEG, 100);
            if (!TextUtils.isEmpty(resultPath)) {
                onSaveSucceeded(outputPath);
            } else {
                onSaveFailed();
            }
            recycleBitmap(bitmap);
        }
        ThreadUtils.postToUi(new Runnable() {
            @Override
            public void run() {
                clearSavingState();
            }
        });

        // Only for path-route edits: the three attach entries stored for the source path are
        // copied to the output path.
        if (internalIntent) {
            AppEventStore.getInstance(this).copyAttachInfo(path, outputPath, "attach_classname_");
            AppEventStore.getInstance(this).copyAttachInfo(path, outputPath, "attach_pkgname_");
            AppEventStore.getInstance(this).copyAttachInfo(path, outputPath, "attach_appname_");
        }
    }

    private void clearSavingState() {
        setSavingState(false);
    }

    /**
     * Called off the UI thread, so the toast and finish are posted to the UI thread; the preview
     * of the single saved path is started directly, and the image is registered through
     * MediaFileUtils.
     */
    private void onSaveSucceeded(String outputPath) {
        showMessageOnUi(R.string.fenix_picture_save_success);
        ArrayList<String> items = new ArrayList<>();
        items.add(outputPath);
        MediaPreviewBuilder.builder().setPathList(items).setCurrentItem(0).setFrom("pictureEdit").start(this);
        ThreadUtils.postToUi(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        MediaFileUtils.registerImage(this, outputPath, false);
    }

    private void onSaveFailed() {
        showMessageOnUi(R.string.fenix_picture_save_fail);
    }

    /**
     * Skips null and already recycled bitmaps, so a second call on the same bitmap does nothing.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Lets background code show a toast by posting it to the UI thread.
     */
    private void showMessageOnUi(final int resId) {
        ThreadUtils.postToUi(new Runnable() {
            @Override
            public void run() {
                showToast(resId);
            }
        });
    }

    private void showToast(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null when the pictures directory is unavailable, which makes the save fail.
     * Otherwise the name is the local time to the second plus "_rmedited.jpg", so two saves within
     * one second get the same name.
     */
    private String createOutputPath() {
        String dir = StoragePaths.Pictures.getDirectory();
        if (dir == null) {
            return null;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String time = format.format(new Date(System.currentTimeMillis()));

        return dir + File.separator + time + "_rmedited.jpg";
    }

    @Override
    public void onBackPressed() {
        // Null checks cover a back press before initViews has run; confirmation is asked only for
        // mosaic edits or a changed crop.
        if ((mosaicView != null && mosaicView.hasEdits()) || (cropImageView != null && cropImageView.hasCropChanged())) {
            showExitConfirm();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the confirm dialog from the emoji layout with its title hidden; cancel and a touch
     * outside just close it.
     */
    private void showExitConfirm() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.showTitle(false);
        dialog.showCloseButton(false);
        View confirmExitView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView dialogIcon = confirmExitView.findViewById(R.id.emoji_icon);
        dialogIcon.setImageResource(R.drawable.fenix_delete_dialog_icon);
        View dialogTitle = confirmExitView.findViewById(R.id.emoji_title);
        dialogTitle.setVisibility(View.GONE);
        TextView dialogMessage = confirmExitView.findViewById(R.id.emoji_message);
        dialogMessage.setText(R.string.fenix_picture_edit_prompt);
        dialog.setContentLayout(confirmExitView);
        dialog.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                onExitConfirmed(dialogInterface, which);
            }
        });
        dialog.setNegativeButton(R.string.fenix_common_cancel, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Confirming discards the edits and closes the activity.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Entry point for the path route. function selects the initial tool (0 none, 1 mosaic path, 2
     * crop, 3 brush). NEW_TASK allows starting from a non-activity context, and CLEAR_TOP removes
     * activities above an existing instance in the task.
     */
    public static void start(Context context, String path, int function) {
        Intent intent = new Intent(context, PictureEditActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("function", function);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }
}
