/*
 * Shows one image, given by an intent's data uri and type, in a full-screen preview with a toolbar
 * that can be toggled and share, delete, edit and info actions. onCreate checks the intent, and a
 * background task reads the real MIME type from the image bytes. Then, on the UI thread, a
 * presenter is chosen: a GIF presenter that loads an ImageView through Glide, or a tiled
 * SubsamplingScaleImageView presenter. A second background pass resolves a file path for the uri.
 * A path goes to the presenter's displayPath; otherwise a bitmap decoded from the file descriptor
 * goes to displayBitmap. The presenter keeps that path or bitmap for the info dialog and the
 * option buttons.
 */
package com.briroro.recorder.components.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ActionDialog;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.BitmapUtils;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.Dimension;
import com.briroro.recorder.FileUtils;
import com.briroro.recorder.FormatUtils;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.Logger;
import com.briroro.recorder.MediaPathUtil;
import com.briroro.recorder.ShareAnalytics;
import com.briroro.recorder.ShareDialog;
import com.briroro.recorder.ShareHelper;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

public class SinglePicturePreviewActivity extends BaseTrackedActivity {
    /**
     * Non-null once onCreate passes its checks; it is also handed to the editor when no file path
     * is known.
     */
    private Uri imageUri;
    /**
     * Starts as the intent's type, which must contain "image". detectMimeType may replace it with
     * the decoded type, and createPresenter reads it to choose the presenter.
     */
    private String mimeType;
    private boolean isGif;
    /**
     * Created on the UI thread in setupPreview before loadImage is queued, so showBitmap and
     * showPath find it set.
     */
    private PreviewPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate and setContentView, so the flag is already on the window
        // when the layout is inflated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_single_picture_preview);

        // Each failed check ends the activity at once, and no background work is started until the
        // intent has both an image type and a data uri.
        if (getIntent() == null) {
            finish();
            return;
        }
        mimeType = getIntent().getType();
        Logger.log("SinglePicturePreview", "type:" + mimeType);
        if (TextUtils.isEmpty(mimeType) || !mimeType.contains("image")) {
            finish();
            return;
        }

        imageUri = getIntent().getData();
        if (imageUri == null) {
            finish();
            return;
        }
        // Opening and reading the descriptor is I/O, so it runs off the UI thread; setupPreview is
        // posted back only after it succeeds.
        ThreadUtils.runInBackground(this::detectMimeType);
    }

    // Replaces the intent's type with the MIME type read from the image data, if any
    private void detectMimeType() {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        if (resolver == null) {
            ThreadUtils.runOnUiThread(this::finish);
            return;
        }
        // try-with-resources closes the descriptor after the bounds decode. Any exception, such as
        // a uri that cannot be opened, finishes the activity instead of showing a preview.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(imageUri, "r")) {
            FileDescriptor descriptor = fd.getFileDescriptor();
            String mimeType = readImageMimeType(descriptor);
            if (!TextUtils.isEmpty(mimeType)) {
                this.mimeType = mimeType;
            }
            ThreadUtils.runOnUiThread(this::setupPreview);
        } catch (Exception e) {
            ThreadUtils.runOnUiThread(this::finish);
        }
    }

    private void setupPreview() {
        // Order matters: the presenter and its views must exist before loadImage posts showBitmap
        // or showPath to the UI thread.
        createPresenter();
        loadImageAsync();
    }

    private void loadImageAsync() {
        ThreadUtils.runInBackground(this::loadImage);
    }

    // Shows the file by path when one can be resolved, otherwise a bitmap decoded from the uri
    private void loadImage() {
        String path = MediaPathUtil.getFilePath(this, imageUri);
        // A null path means the uri could not be mapped to a file, so the image is decoded
        // straight from a file descriptor instead.
        if (path == null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            if (resolver == null) {
                ThreadUtils.runOnUiThread(this::finish);
                return;
            }
            try (ParcelFileDescriptor fd = resolver.openFileDescriptor(imageUri, "r")) {
                int width = DeviceInfo.getScreenWidth(this);
                int height = DeviceInfo.getScreenHeight(this);
                FileDescriptor descriptor = fd.getFileDescriptor();
                // The screen area in pixels is passed as the second argument; for example, a
                // 1080x1920 screen gives 2073600.
                Bitmap bitmap = BitmapUtils.decodeBitmap(descriptor, width * height);
                ThreadUtils.runOnUiThread(() -> showBitmap(bitmap));
            } catch (Exception e) {
                ThreadUtils.runOnUiThread(this::finish);
            }
        } else {
            ThreadUtils.runOnUiThread(() -> showPath(path));
        }
    }

    /**
     * A decoded bitmap has no file behind it, so share and delete are hidden and the title is left
     * unset.
     */
    private void showBitmap(Bitmap bitmap) {
        presenter.setOptionsVisible(false);
        presenter.setBitmap(bitmap);
    }

    private void showPath(String path) {
        // The title is set before setFilePath starts the display, so it shows while the image
        // loads.
        presenter.setTitleFromPath(path);
        presenter.setOptionsVisible(true);
        presenter.setFilePath(path);
    }

    private String readImageMimeType(FileDescriptor descriptor) {
        BitmapFactory.Options sizeOption = new BitmapFactory.Options();
        // Only the header is parsed and no pixels are allocated. outMimeType stays null when the
        // data cannot be decoded, and detectMimeType treats that as no result.
        sizeOption.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(descriptor, null, sizeOption);
        return sizeOption.outMimeType;
    }

    private void createPresenter() {
        // Any type containing "gif" uses the ImageView presenter; other types, such as image/jpeg
        // or image/png, use the tiled view.
        isGif = mimeType.contains("gif");
        Logger.log("SinglePicturePreview", "is gif:" + isGif);
        PreviewPresenter presenter;
        if (isGif) {
            presenter = new GifPreviewPresenter(getWindow().getDecorView(),
                    (ImageView) findViewById(R.id.fenix_preview_image_gif));
        } else {
            presenter = new SubsamplingPreviewPresenter(getWindow().getDecorView(),
                    (SubsamplingScaleImageView) findViewById(R.id.fenix_preview_image_jpg));
        }
        this.presenter = presenter;
        // initView must run before showImage and before any setFilePath or setBitmap, because it
        // looks up the toolbar, title and option layout that those calls use.
        presenter.initView();
        presenter.showImage();
    }

    @Override
    public String getPageName() {
        return this.getClass().getName();
    }

    /**
     * Base presenter that owns the toolbar, option buttons, info dialog and slide animations.
     * Subclasses supply the image view type, how a path or a bitmap is displayed, and the three
     * button handlers.
     */
    abstract class PreviewPresenter<T extends View> {
        protected T imageView;
        protected View decorView;
        protected ConstraintLayout optionLayout;

        private Toolbar toolbar;
        private View toolbarView;
        private TextView titleView;

        /**
         * Read in initView from a dimension resource and used as the slide distance for both the
         * toolbar and the option bar.
         */
        private float toolbarHeight;
        /**
         * Length of each slide animation, in milliseconds.
         */
        private final int animDuration = 300;
        /**
         * The activity sets either bitmap or filePath, never both: showBitmap and showPath are the
         * two exclusive branches of loadImage.
         */
        protected Bitmap bitmap;
        protected String filePath;

        public PreviewPresenter(View decor, T imageView) {
            this.decorView = decor;
            this.imageView = imageView;
        }

        public void setFilePath(String filePath) {
            // Stored before displayPath runs, so the share, delete and edit handlers later read
            // the same path.
            this.filePath = filePath;
            displayPath(this.filePath);
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            displayBitmap(this.bitmap);
        }

        public void initView() {
            this.toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.fenix_main_tool_bar_height);
            initToolbar();
            initOptionButtons();

            // A tap anywhere on the image shows or hides both bars together.
            imageView.setOnClickListener(this::onImageClick);
        }

        private void onImageClick(View view) {
            toggleToolbar();
        }

        private void initToolbar() {
            toolbarView = decorView.findViewById(R.id.fenix_preview_toolbar);
            toolbar = decorView.findViewById(R.id.toolbar);
            toolbar.setBackgroundResource(R.color.fenix_preview_toolbar_bg);
            titleView = toolbar.findViewById(R.id.__picker_title);

            toolbar.findViewById(R.id.__picker_back).setOnClickListener(this::onBackClick);

            // Forced visible here, so the info action is offered for both presenters.
            View info = toolbar.findViewById(R.id.__picker_info);
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(this::showInfo);
        }

        private void onBackClick(View view) {
            SinglePicturePreviewActivity.this.finish();
        }

        private void showInfo(View view) {
            // Info needs either a bitmap or a file that still exists; a stale path, for example
            // after deletion elsewhere, shows an error toast instead.
            if ((bitmap == null) && (filePath == null || !new File(filePath).exists())) {
                ToastUtils.showToast(decorView.getContext(), R.string.fenix_image_info_error);
                return;
            }
            String text;
            if (bitmap != null) {
                text = buildInfoText(new BitmapPictureInfo(bitmap));
            } else {
                text = buildInfoText(new FilePictureInfo(filePath));
            }
            showInfoDialog(text);
        }

        private String buildInfoText(PictureInfo<?> info) {
            StringBuilder text = new StringBuilder();
            Dimension dimension = info.getImageSize();
            String fileSize = info.getFileSizeText();

            // LinkedHashMap keeps insertion order, so the dialog lists location, then resolution,
            // then size. Location is added only when non-empty, so a bitmap, whose location is
            // null, gets two entries.
            Map<String, String> properties = new LinkedHashMap<>();
            String location = info.getLocationText();
            if (!TextUtils.isEmpty(location)) {
                properties.put(getString(R.string.fenix_common_location), location);
            }
            properties.put(getString(R.string.fenix_common_resolution), dimension.getWidth() + "x" + dimension.getHeight());
            properties.put(getString(R.string.fenix_common_size), fileSize);

            for (String key : properties.keySet()) {
                // Each entry ends with two newlines, which leaves a blank line between entries in
                // the dialog.
                text.append(key).append(": ").append(properties.get(key)).append("\n").append("\n");
            }
            // Strips the final "\n\n" of the last entry, so "Size: x\n\n" ends as "Size: x" with
            // no blank line below it.
            if (text.length() > 2) {
                text.replace(text.length() - 2, text.length(), "");
            }
            return text.toString();
        }

        private void showInfoDialog(String text) {
            CustomDialog.CustomDialogBuilder builder =
                    new CustomDialog.CustomDialogBuilder(decorView.getContext());
            builder.setTitle(R.string.fenix_image_info);
            TextView textView = new TextView(decorView.getContext());
            textView.setTextSize(13);
            textView.setText(text);
            textView.setGravity(Gravity.LEFT);
            builder.setView(textView);
            builder.setCancelable(true);
            builder.setCanceledOnTouchOutside(true);
            builder.show();
        }

        private void initOptionButtons() {
            optionLayout = findViewById(R.id.fenix_option_layout);
            optionLayout.findViewById(R.id.fenix_picture_share).setOnClickListener(getShareClickListener());
            optionLayout.findViewById(R.id.fenix_picture_delete).setOnClickListener(getDeleteClickListener());
            optionLayout.findViewById(R.id.fenix_picture_edit).setOnClickListener(getEditClickListener());
        }
        public void setOptionsVisible(boolean visible) {
            // The layout itself is always made visible. The flag controls only share and delete,
            // while edit is set GONE in both cases.
            optionLayout.setVisibility(View.VISIBLE);

            optionLayout.findViewById(R.id.fenix_picture_share).setVisibility(
                    visible ? View.VISIBLE : View.GONE);
            optionLayout.findViewById(R.id.fenix_picture_delete).setVisibility(
                    visible ? View.VISIBLE : View.GONE);
            optionLayout.findViewById(R.id.fenix_picture_edit).setVisibility(
                    View.GONE
            );
        }

        private void toggleToolbar() {
            // The toolbar's visibility decides the direction. After hideToolbar both bars are
            // GONE, so the next tap runs showToolbar for both.
            if (toolbarView.getVisibility() == View.VISIBLE) {
                hideToolbar();
            } else {
                showToolbar();
            }
        }

        private void hideToolbar() {
            // The toolbar slides up by toolbarHeight and the option bar slides down by the same
            // amount, in parallel. Each is set GONE only when its own animation ends, so it stays
            // visible while it moves.
            AnimatorSet set = new AnimatorSet();

            ObjectAnimator a1 = createTranslationAnimator(toolbarView, 0, -toolbarHeight);
            a1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    toolbarView.setVisibility(View.GONE);
                }
            });

            ObjectAnimator a2 = createTranslationAnimator(optionLayout, 0, toolbarHeight);
            a2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    optionLayout.setVisibility(View.GONE);
                }
            });

            set.playTogether(a1, a2);
            set.start();
        }

        private ObjectAnimator createTranslationAnimator(View v, float start, float end) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.TRANSLATION_Y,
                    start, end);
            animator.setDuration(animDuration);
            return animator;
        }

        private void showToolbar() {
            // Both views are made visible at animation start, so they are seen sliding in from
            // their offset positions back to a translation of 0.
            AnimatorSet set = new AnimatorSet();

            ObjectAnimator a1 = createTranslationAnimator(toolbarView, -toolbarHeight, 0);
            a1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toolbarView.setVisibility(View.VISIBLE);
                }
            });

            ObjectAnimator a2 = createTranslationAnimator(optionLayout, toolbarHeight, 0);
            a2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    optionLayout.setVisibility(View.VISIBLE);
                }
            });

            set.playTogether(a1, a2);
            set.start();
        }

        public void setTitleFromPath(String filePath) {
            if (!TextUtils.isEmpty(filePath)) {
                try {
                    // Takes the text between the last '/' and the last '.', so
                    // "/sdcard/a/clip.png" gives "clip". With no dot, or with a dot only before
                    // the last slash, the indexes are out of order and substring throws; the
                    // exception is caught and the title is left unchanged.
                    String title = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                    titleView.setText(title);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }

        public void showImage() {
            imageView.setVisibility(View.VISIBLE);
        }

        public abstract View.OnClickListener getShareClickListener();
        public abstract View.OnClickListener getDeleteClickListener();
        public abstract View.OnClickListener getEditClickListener();

        protected abstract void displayPath(String filePath);
        protected abstract void displayBitmap(Bitmap bitmap);
    }

    /**
     * Presenter for still images, which are shown in tiles with a sampled preview bitmap.
     */
    class SubsamplingPreviewPresenter extends PreviewPresenter<SubsamplingScaleImageView> {

        public SubsamplingPreviewPresenter(View decor, SubsamplingScaleImageView imageView) {
            super(decor, imageView);
        }

        @Override
        public void displayPath(String path) {
            final Uri uri;
            // Paths starting with "http" are parsed as uris; anything else is treated as a local
            // file path.
            if (path.startsWith("http")) {
                uri = Uri.parse(path);
            } else {
                uri = Uri.fromFile(new File(path));
            }
            ThreadUtils.runInBackground(() -> loadSampledBitmap(path, uri));
        }

        // Decodes a screen-sized preview bitmap while the full image is loaded in tiles
        private void loadSampledBitmap(String path, Uri uri) {
            Context context = decorView.getContext();
            float scale = computeWidthScale(context, path);
            float[] targetSize = computeDisplaySize(context, path);
            // A file whose size cannot be read gives a target size of 0, and the method returns
            // without showing anything.
            if (targetSize[0] <= 0 || targetSize[1] <= 0) {
                return;
            }
            ImageSource imageSource = ImageSource.uri(uri);
            int[] imageSize = decodeImageSize(path);
            if (imageSize[0] <= 0 || imageSize[1] <= 0) {
                return;
            }
            // The full image's size is set on the source because the view receives this source
            // together with a smaller preview bitmap.
            imageSource.dimensions(imageSize[0], imageSize[1]);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The target is the fitted display size. For example, a 4000x3000 image on a 1080x1920
            // screen fits at min(0.27, 0.64) = 0.27, which gives 1080x810; the sample size is
            // computed from that and the screen size.
            options.inSampleSize = BitmapUtils.calculateInSampleSize(
                    new Dimension((int) targetSize[0], (int) targetSize[1]),
                    DeviceInfo.getScreenWidth(context),
                    DeviceInfo.getScreenHeight(context));
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                postDisplay(path, scale, bitmap, imageSource);
            }
        }

        private void postDisplay(String path, float scale, Bitmap bitmap, ImageSource imageSource) {
            ThreadUtils.runOnUiThread(() -> applyToView(scale, path, imageSource, bitmap));
        }

        private void applyToView(float scale, String path, ImageSource imageSource, Bitmap bitmap) {
            if (imageView != null) {
                // A scale above 1 means the image is narrower than the screen; for example, 540
                // wide on 1080 gives 2. Zoom is then bounded from 1 to 2 so the image can be
                // enlarged to fill the width.
                if (scale > 1) {
                    imageView.setMinimumScaleType(3);
                    imageView.setMinScale(1);
                    imageView.setMaxScale(scale);
                }
                int orientation = FileUtils.getImageOrientation(path);
                // The orientation is read from the file at the path and applied before the image
                // is set, so tiles and preview are drawn rotated.
                imageView.setOrientation(orientation);

                imageView.setDoubleTapZoomScale(scale);
                imageView.setImage(imageSource, ImageSource.bitmap(bitmap));
                // When the view is ready it animates to the width-fit scale, centred on source
                // point (0,0). loadSampledBitmap has already returned for unreadable sizes, so
                // scale is normally non-zero here.
                if (scale != 0) {
                    imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
                        @Override
                        public void onReady() {
                            imageView.animateScaleAndCenter(scale, new PointF(0, 0))
                                    .start();
                        }
                    });
                }
            }
        }

        @Override
        public void displayBitmap(Bitmap bitmap) {
            // A failed decode passes null; the view is left empty.
            if (bitmap == null) {
                return;
            }
            imageView.setImage(ImageSource.bitmap(bitmap));
        }

        /**
         * Ratio of screen width to image width, so a 4000-wide image on a 1080-wide screen gives
         * 0.27. Returns 0 when the size cannot be read.
         */
        private float computeWidthScale(Context context, String path) {
            int[] imageSize = decodeImageSize(path);
            if (imageSize[0] == 0 || imageSize[1] == 0) {
                return 0;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            int srcWidth = imageSize[0];
            int dstWidth = metrics.widthPixels;
            return (float) dstWidth / srcWidth;
        }

        /**
         * Fit-inside size: the image is scaled by the smaller of the width and height ratios, so
         * it fits the screen in both directions. Returns {0, 0} when the size cannot be read.
         */
        private float[] computeDisplaySize(Context context, String path) {
            int[] imageSize = decodeImageSize(path);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            if (imageSize[0] == 0 || imageSize[1] == 0) {
                return new float[]{0, 0};
            }
            int dstWidth = metrics.widthPixels;
            int dstHeight = metrics.heightPixels;

            float scaleX = (float) dstWidth / imageSize[0];
            float scaleY = (float) dstHeight / imageSize[1];
            final float scale = Math.min(scaleX, scaleY);

            final float targetWidth = imageSize[0] * scale;
            final float targetHeight = imageSize[1] * scale;

            return new float[]{ targetWidth, targetHeight };
        }

        /**
         * Only the header is read, and width and height come back in that order. It is called
         * separately by each of the three size computations.
         */
        private int[] decodeImageSize(String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            return new int[]{options.outWidth, options.outHeight};
        }

        @Override
        public View.OnClickListener getShareClickListener() {
            return this::onShareClick;
        }

        private void onShareClick(View view) {
            // Shares by file path. Analytics logs 2 here and 3 in the GIF presenter, with the same
            // source tag.
            ShareHelper.shareImage(SinglePicturePreviewActivity.this, filePath, new ShareDialog.ShareListener() {
                @Override
                public void onShared(String mediaPackage, String shareItem, String path) {
                    ShareAnalytics.logShareIconClick(2, mediaPackage, shareItem, "external_image_preview");
                }

                @Override
                public void onCancelled() {

                }
            });
        }

        @Override
        public View.OnClickListener getDeleteClickListener() {
            return this::onDeleteClick;
        }

        private void onDeleteClick(View view) {
            ShareHelper.deleteFile(SinglePicturePreviewActivity.this, filePath,
                    new ActionDialog.DeleteCallback() {
                        @Override
                        public void onDeleted() {
                            // The delete callback can arrive after the activity has started
                            // closing, so finish is called only while it is still alive.
                            if (!SinglePicturePreviewActivity.this.isFinishing() && !SinglePicturePreviewActivity.this.isDestroyed()) {
                                SinglePicturePreviewActivity.this.finish();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }

        @Override
        public View.OnClickListener getEditClickListener() {
            return this::onEditClick;
        }

        private void onEditClick(View view) {
            // With no file path, the editor gets the original uri and MIME type directly;
            // otherwise the path-based helper is used. In both cases the preview then closes.
            if (filePath == null) {
                Intent editIntent = new Intent(decorView.getContext(), PictureEditActivity.class);
                editIntent.setDataAndType(imageUri, mimeType);
                startActivity(editIntent);
            } else {
                ShareHelper.editPicture(SinglePicturePreviewActivity.this, filePath, 0);
            }
            finish();
        }
    }

    /**
     * Presenter for GIFs, which Glide loads as an animated drawable into a plain ImageView.
     */
    class GifPreviewPresenter extends PreviewPresenter<ImageView> {

        public GifPreviewPresenter(View decor, ImageView imageView) {
            super(decor, imageView);
        }

        @Override
        public void displayPath(String path) {
            // The Glide request is skipped when there is no context or when the activity is
            // finishing or destroyed.
            if (decorView.getContext() == null) {
                return;
            }
            if (decorView.getContext() instanceof Activity) {
                Activity activity = (Activity) decorView.getContext();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
            }

            // DATA caches the original source bytes on disk, not decoded or transformed results,
            // so reopening the same path reads from that cache.
            GlideHelper.requestManager(decorView.getContext()).asGif().load(path)
                    .placeholder(R.drawable.fenix_picker_image_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView);
        }

        @Override
        public void displayBitmap(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }

        @Override
        public View.OnClickListener getShareClickListener() {
            return this::onShareClick;
        }

        private void onShareClick(View view) {
            ShareHelper.shareGif(SinglePicturePreviewActivity.this, filePath, new ShareDialog.ShareListener() {
                @Override
                public void onShared(String mediaPackage, String shareItem, String path) {
                    ShareAnalytics.logShareIconClick(3, mediaPackage, shareItem, "external_image_preview");
                }

                @Override
                public void onCancelled() {

                }
            });
        }

        @Override
        public View.OnClickListener getEditClickListener() {
            return this::onEditClick;
        }

        private void onEditClick(View view) {
            // Unlike the tiled presenter, this has no uri fallback: it always passes filePath to
            // the editor, then closes the preview.
            ShareHelper.editPicture(SinglePicturePreviewActivity.this, filePath, 0);
            SinglePicturePreviewActivity.this.finish();
        }

        @Override
        public View.OnClickListener getDeleteClickListener() {
            return this::onDeleteClick;
        }

        private void onDeleteClick(View view) {
            ShareHelper.deleteFile(SinglePicturePreviewActivity.this, filePath,
                    new ActionDialog.DeleteCallback() {
                        @Override
                        public void onDeleted() {
                            if (!SinglePicturePreviewActivity.this.isFinishing() && !SinglePicturePreviewActivity.this.isDestroyed()) {
                                SinglePicturePreviewActivity.this.finish();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }

    }

    /**
     * Source for the info dialog; value is a file path or a decoded bitmap, and each subclass
     * answers size, file size and location from it.
     */
    abstract class PictureInfo<T> {
        T value;
        public PictureInfo(T value) {
            this.value = value;
        }

        abstract Dimension getImageSize();
        abstract String getFileSizeText();
        abstract String getLocationText();
    }

    class FilePictureInfo extends PictureInfo<String> {
        public FilePictureInfo(String value) {
            super(value);
        }

        @Override
        public Dimension getImageSize() {
            return BitmapUtils.getImageSize(value);
        }

        @Override
        public String getFileSizeText() {
            // The file length in bytes is formatted and "M" is appended.
            return FormatUtils.formatFileSize(new File(value).length()) + "M";
        }

        @Override
        String getLocationText() {
            // The location shown is the file path itself.
            return value;
        }
    }

    class BitmapPictureInfo extends PictureInfo<Bitmap> {

        public BitmapPictureInfo(Bitmap value) {
            super(value);
        }

        @Override
        Dimension getImageSize() {
            return new Dimension(value.getWidth(), value.getHeight());
        }

        @Override
        String getFileSizeText() {
            // getByteCount is the bitmap's pixel memory, not a file size; for example, 1080x1920
            // in ARGB_8888 is 8294400 bytes.
            return FormatUtils.formatFileSize(value.getByteCount()) + "M";
        }

        @Override
        String getLocationText() {
            // Null makes buildInfoText leave out the location entry.
            return null;
        }
    }

}
