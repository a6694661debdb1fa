/*
 * Edits one image watermark: it either creates one from a picked image path or loads an existing
 * one by id, shows it, and lets the user resize it with a seek bar or swap its image. Sizes are
 * stored as ratios of the real screen width and height. The seek bar works in scale units of
 * 1/100000 offset by minProgress, from one eighth of the shorter screen side up to filling it.
 * onItemsLoaded must run before resizing, since it sets imageWatermark, originalSize and the seek
 * range. OK saves behind a premium check and finishes; back may ask to confirm leaving with
 * changes.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics;
import com.briroro.recorder.BaseActivity;
import com.briroro.recorder.BaseItemInfo;
import com.briroro.recorder.BitmapUtils;
import com.briroro.recorder.DeleteConfirmEvent;
import com.briroro.recorder.Dimension;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.Logger;
import com.briroro.recorder.ImageItem;
import com.briroro.recorder.MediaPickerBuilder;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class WatermarkStyleEditImageActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {


    /**
     * Comes from the launch intent, is replaced by the existing watermark's path when editing by
     * id, and is replaced again by a newly picked image.
     */
    private String imagePath;
    /**
     * -1 when launched by path, which makes onItemsLoaded create a new watermark.
     */
    private int imageId;
    private ImageView changeIconView;
    private ImageView imageView;
    private TextView nameText;
    private SeekBar sizeSeekBar;
    private TextView minSizeText;
    private TextView maxSizeText;
    private DeleteConfirmEvent imageWatermark;
    /**
     * originalShortest holds the larger of the image's two sides; when that reads as 0 it falls
     * back to screenShortest, so the divisions in setSeekBarScale stay defined.
     */
    private Dimension originalSize;
    private int originalShortest;

    private int screenWidth;
    private int screenHeight;
    private int screenShortest;
    /**
     * Absolute progress (scale times 100000) at the previous change, used only to pick which end
     * label to highlight.
     */
    private int lastProgress;

    private TextView saveButton;

    /**
     * minProgress is the absolute value at bar position 0, and maxProgress is the bar's max, the
     * span above that.
     */
    private int minProgress, maxProgress;

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Analytics source is the launch's from extra, or a value derived from the current
            // mode when from is null or empty; saving happens only inside runIfPremium's callback.
            String analyticsButton = from == null || from.equals("") ?
                    getFromForMode(Analytics.getMode()) : from;
            PremiumGate.runIfPremium(WatermarkStyleEditImageActivity.this, () ->
                    saveAndFinish(), analyticsButton);
        }

        private void saveAndFinish() {
            saveWatermarks();
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image path travels under the extra_text key, as set by startWithPath.
        imagePath = getIntent().getStringExtra("extra_text");
        from = getIntent().getStringExtra("from");
        imageId = getIntent().getIntExtra("extra_id", -1);
        // Screen size must be known before any ratio or seek range is computed.
        loadScreenSize();
        initViews();
        Logger.log("bstrctwtrmrkprvwctv", "WatermarkStyleEditImageActivity: from = " + from);
        // An empty 24dp view fills the top slot where the settings screen shows its toggle.
        View place = new View(this);
        place.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                ScreenUtils.dpToPx(this, 24.0f)));
        setTopView(place);
        setTopViewShown(true);
        setBottomView(createEditView());
        setPreviewShown(true);
        Logger.log("wtrmrkstyledtctvty", "platform = " + Analytics.getMode());
        Logger.log("wtrmrkstyledtctvty", "platform = " + Analytics.getOrientation());
        Logger.log("wtrmrkstyledtctvty", "path = " + imagePath);
    }

    @Override
    public void onItemsLoaded(List<BaseItemInfo> infoList) {
        super.onItemsLoaded(infoList);
        // Without an id a new watermark is made from imagePath at its default size. With an id, an
        // image-type item supplies the path and current size; anything else, null included, leaves
        // imageWatermark null, which turns off resizing, image swapping and the back-button check.
        if (imageId < 0) {
            applyImageLayout(-1, -1);
        } else {
            BaseItemInfo item = watermarkView.getWatermark(imageId);
            if (item instanceof DeleteConfirmEvent) {
                imageWatermark = (DeleteConfirmEvent) item;
                imagePath = imageWatermark.path;
                showWatermarkSize(imageWatermark);
            }
        }
        // Marks the edited watermark as selected in the preview.
        if (imageWatermark != null) {
            watermarkView.selectWatermark(imageWatermark.id);
        }
    }

    private void loadScreenSize() {
        screenWidth = DeviceInfo.getRealScreenWidth(this);
        screenHeight = DeviceInfo.getRealScreenHeight(this);
        screenShortest = Math.min(screenWidth, screenHeight);
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.fenix_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView tvTitle = findViewById(R.id.fenix_title);
        tvTitle.setText(R.string.fenix_image_Watermark);
        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageWatermark != null && isWatermarkChanged(imageWatermark.id)) {
                    showExitConfirm(from);
                } else {
                    finish();
                }
            }
        });
        saveButton = findViewById(R.id.fenix_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.fenix_common_ok);
        saveButton.setOnClickListener(saveClickListener);
    }

    private View createEditView() {
        View view = LayoutInflater.from(this).inflate(R.layout
                .fenix_layout_image_watermark_edit_layout, null);
        nameText = view.findViewById(R.id.tv_image_watermark_edit_name);
        changeIconView = view.findViewById(R.id.iv_image_watermark_change_image_icon);
        changeIconView.setOnClickListener(this);
        imageView = view.findViewById(R.id.iv_image_watermark_image);
        sizeSeekBar = view.findViewById(R.id.image_watermark_edit_size_seek_bar);
        sizeSeekBar.setOnSeekBarChangeListener(this);
        minSizeText = view.findViewById(R.id.tv_image_watermark_size_min);
        maxSizeText = view.findViewById(R.id.tv_image_watermark_size_max);
        return view;
    }

    /**
     * If the image's larger side exceeds a third of the shorter screen side, it is scaled down to
     * exactly that third, keeping the aspect ratio; otherwise it keeps its pixel size. Example: on
     * a 1080x2340 screen a 2000x1000 image has 2000 > 360, so the scale is 0.18 and the size is
     * 360x180, stored as 360/1080 and 180/2340. With a position and id the existing watermark is
     * replaced; otherwise a new one is added.
     */
    private void applyImageLayout(int position, int id) {
        loadImageInfo();
        showImage();
        float scale = 1.0f;
        int scaleW = originalSize.getWidth();
        int scaleH = originalSize.getHeight();
        Dimension scaleSize = new Dimension(scaleW, scaleH);
        if (originalShortest > screenShortest / 3) {
            scale = screenShortest * 1.0f / 3 / originalShortest;
            scaleSize.setWidth((int) (scaleW * scale));
            scaleSize.setHeight((int) (scaleH * scale));
        }
        setSeekBarScale(scale);
        if (position >= 0 && id >= 0) {
            updateWatermark(imagePath, toWidthRatio(scaleSize.getWidth()), toHeightRatio(scaleSize
                    .getHeight()), position, id);
        } else {
            createWatermark(imagePath, toWidthRatio(scaleSize.getWidth()), toHeightRatio(scaleSize
                    .getHeight()));
        }
    }

    /**
     * Must run before any scale maths, since applyImageLayout, setSeekBarScale and
     * onProgressChanged all read originalSize and originalShortest.
     */
    private void loadImageInfo() {
        originalSize = BitmapUtils.getImageSize(imagePath, false);
        originalShortest = Math.max(originalSize.getWidth(), originalSize.getHeight());
        if (originalShortest == 0) {
            originalShortest = screenShortest;
        }
        Logger.log("wtrmrkstyledtctvty", "origin w = " + originalSize.getWidth() + ", origin h = "
                + originalSize.getHeight());
        Logger.log("wtrmrkstyledtctvty", "screen shortest = " + screenShortest);
    }

    // Seek bar progress is the image scale multiplied by 100000.
    private void setSeekBarScale(float scale) {
        // With the 2000-pixel image on a 1080 screen: scale 0.18 gives 18000; the minimum is an
        // eighth of the screen side, 1080/8/2000, roughly 6750; the maximum fills it, 1080/2000 =
        // 0.54, so 54000. The bar gets a max of roughly 47250 and a position of roughly 11250. An
        // image whose larger side is at most 135 px gets a minimum scale of 1.
        int process = (int) (scale * 100000.0f);
        float shortestRatio = screenShortest * 1.0f / originalShortest;
        int minRatio = (int) ((originalShortest > screenShortest / 8 ?
                screenShortest * 1.0f / 8 / originalShortest : 1.0f) * 100000.0f);
        int maxRatio = (int) (shortestRatio * 100000.0f);
        // Keeps setMax from ever receiving a negative range.
        if (maxRatio < minRatio) {
            maxRatio = minRatio;
        }
        maxProgress = maxRatio - minRatio;
        minProgress = minRatio;
        sizeSeekBar.setMax(maxProgress);
        sizeSeekBar.setProgress(process - minProgress);
    }

    private void showWatermarkSize(DeleteConfirmEvent watermarkCheck) {
        if (watermarkCheck == null) {
            return;
        }
        showImage();
        loadImageInfo();
        // Recovers the scale by undoing toWidthRatio: the ratio times screenWidth is the current
        // pixel width, which is then divided by the image's own width; for example 0.3333 on a
        // 1080 screen is 360 px, and 360/2000 = 0.18.
        float scale = watermarkCheck.widthRatio * screenWidth / originalSize.getWidth();
        setSeekBarScale(scale);
    }

    private void showImage() {
        nameText.setText(getFileName(imagePath));
        GlideHelper.requestManager(this).load(imagePath).into(imageView);
    }

    /**
     * Stored sizes are relative to the real screen dimensions read in loadScreenSize.
     */
    private float toWidthRatio(int width) {
        return width * 1.0f / screenWidth;
    }

    private float toHeightRatio(int height) {
        return height * 1.0f / screenHeight;
    }

    /**
     * Keeps the returned item in imageWatermark so later resizes, selection and the back check
     * target the replacement.
     */
    private void updateWatermark(String path, float widthRatio, float heightRatio, int position,
                                 int id) {
        if (watermarkView != null) {
            imageWatermark = watermarkView.replaceImageWatermark(path, widthRatio, heightRatio, position, id);
        }
    }

    private void createWatermark(String path, float widthRatio, float heightRatio) {
        if (watermarkView != null) {
            imageWatermark = watermarkView.addImageWatermark(path, widthRatio, heightRatio);
        }
    }

    private void updateWatermarkSize(float widthRatio, float heightRatio, int id) {
        if (watermarkView != null) {
            watermarkView.resizeWatermark(widthRatio, heightRatio, id);
        }
    }

    /**
     * Supplies the position used to put the replacement image at the same place, taken from the
     * value watermarkView.deleteWatermark returns for the id; -1 when there is no preview view.
     */
    private int findWatermarkIndex(int id) {
        if (watermarkView != null) {
            return watermarkView.deleteWatermark(id);
        }
        return -1;
    }

    /**
     * Text after the last slash, so a/b/logo.png gives logo.png; an empty path, one with no slash
     * or one ending in a slash gives an empty name.
     */
    private String getFileName(String path) {
        String name = "";
        if (TextUtils.isEmpty(path)) {
            return name;
        }
        int index = path.lastIndexOf('/');
        if (index < 0 || index >= path.length() - 1) {
            return name;
        }
        return path.substring(index + 1);
    }

    @Override
    public void onBackPressed() {
        // Passes whether the watermark changed to onEditExit before the default back handling
        // closes the screen.
        if (imageWatermark != null) {
            onEditExit(isWatermarkChanged(imageWatermark.id));
        }
        super.onBackPressed();
    }

    @Override
    public String getActivityName() {
        return getClass().getName();
    }

    /**
     * An empty path returns without opening anything.
     */
    public static void startWithPath(Activity activity, String path, String from, int request) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Intent starter = new Intent(activity, WatermarkStyleEditImageActivity.class);
        starter.putExtra("from", from);
        starter.putExtra("extra_text", path);
        activity.startActivityForResult(starter, request);
    }

    /**
     * No extra_text is set, so the path comes from the loaded watermark in onItemsLoaded.
     */
    public static void startWithId(Activity activity, int id, String from, int request) {
        Intent starter = new Intent(activity, WatermarkStyleEditImageActivity.class);
        starter.putExtra("extra_id", id);
        starter.putExtra("from", from);
        activity.startActivityForResult(starter, request);
    }

    @Override
    public void onClick(View view) {
        if (view == changeIconView) {
            pickImage();
        }
    }

    private void pickImage() {
        MediaPickerBuilder.builder()
                .setPreviewEnabled(false)
                .setDataType(2)
                .setMaxCount(1)
                .setShowGif(false)
                .setShowCamera(false)
                .startForResult(this, 512);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The new image takes the current watermark's place: the path changes, the position is
        // looked up, and applyImageLayout recomputes the default size and seek range for it.
        // Nothing happens without a loaded watermark or a usable picked path.
        if (requestCode == 512) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<ImageItem> imageItems = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (imageItems != null && imageItems.size() > 0) {
                    ImageItem imageItem = imageItems.get(0);
                    if (!TextUtils.isEmpty(imageItem.getPath())) {
                        if (imageWatermark != null) {
                            this.imagePath = imageItem.getPath();
                            int position = findWatermarkIndex(imageWatermark.id);
                            Analytics.trackImageChange();
                            applyImageLayout(position, imageWatermark.id);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Turns the bar's relative value back into absolute units; for example, position 11250
        // with minProgress 6750 gives 18000, a scale of 0.18, so a 2000x1000 image becomes 360x180
        // after the +0.5 rounding.
        progress = progress + minProgress;
        // Only user drags resize; the setProgress calls in setSeekBarScale report fromUser as
        // false and leave the watermark alone.
        if (imageWatermark != null && fromUser) {
            // Highlights the max label while growing, and the min label while shrinking or staying
            // level.
            if (progress > lastProgress) {
                maxSizeText.setTextColor(getResources().getColor(R.color.fenix_colorPrimary));
                minSizeText.setTextColor(getResources().getColor(R.color.fenix_head_item_text_color));
            } else {
                minSizeText.setTextColor(getResources().getColor(R.color.fenix_colorPrimary));
                maxSizeText.setTextColor(getResources().getColor(R.color.fenix_head_item_text_color));
            }
            lastProgress = progress;
            float scale = progress * 1.0f / 100000.0f;
            int width = (int) (originalSize.getWidth() * scale + 0.5);
            int height = (int) (originalSize.getHeight() * scale + 0.5);
            Logger.log("wtrmrkstyledtctvty", "onProgressChanged : w = " + width + "  h = " +
                    height);
            float widthRatio = toWidthRatio(width);
            float heightRatio = toHeightRatio(height);
            updateWatermarkSize(widthRatio, heightRatio, imageWatermark.id);
            Logger.log("wtrmrkstyledtctvty", "onProgressChanged : widthRatio = " + widthRatio);

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Seeds lastProgress in absolute units so the first move is compared with the starting
        // position.
        lastProgress = seekBar.getProgress() + minProgress;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Both labels go back to the normal colour once the drag ends.
        minSizeText.setTextColor(getResources().getColor(R.color.fenix_head_item_text_color));
        maxSizeText.setTextColor(getResources().getColor(R.color.fenix_head_item_text_color));
    }
}
