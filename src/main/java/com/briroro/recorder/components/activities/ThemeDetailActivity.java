/*
 * Shows one theme's detail page: it reads a theme id and source from the launching intent,
 * observes that theme from a ThemeViewModel, fills in name, size, VIP or free labels and a
 * thumbnail banner, and turns one action button into download, update, apply or in-use according
 * to the theme's state. Banner sizing runs in a one-shot global layout listener, and the theme
 * data can arrive before or after that pass, so the bannerReady and dataBound flags let whichever
 * runs second set the banner images. The action button sends VIP themes for non-subscribers to
 * PremiumDialogActivity, otherwise downloads through ThemeRepository or applies through
 * ThemeManager. A separate delete button removes the theme's files on a background thread.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ActivityHelper;
import com.briroro.recorder.BillingQuitBaseActivity;
import com.briroro.recorder.FloatWindowController;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.FenixDialog;
import com.briroro.recorder.FileUtils;
import com.briroro.recorder.FormatUtils;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.ItemViewFactory;
import com.briroro.recorder.Logger;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.OfficialOrangeTheme;
import com.briroro.recorder.PremiumCommonUtils;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.ScaleTransformer;
import com.briroro.recorder.SkuCache;
import com.briroro.recorder.ThemeCallback;
import com.briroro.recorder.ThemeManager;
import com.briroro.recorder.ThemePackage;
import com.briroro.recorder.ThemePrefs;
import com.briroro.recorder.ThemeRepository;
import com.briroro.recorder.ThemeStatistics;
import com.briroro.recorder.ThemeStorage;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.BillingUtils;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.module.subscription.banner.Banner;
import com.briroro.recorder.module.theme.viewmodel.ThemeViewModel;

import java.io.File;
import java.util.Arrays;

public class ThemeDetailActivity extends BillingQuitBaseActivity implements View.OnClickListener {

    private static final String TAG = "ThemeDetailActivity";
    private static final String KEY_THEME_ID = "theme_id";
    private static final String KEY_SOURCE = "source";

    /**
     * Set on the first non-null theme so the detail-show statistic is logged once, even if the
     * observer fires again.
     */
    private boolean statReported = false;
    /**
     * Name, size, labels, background and banner images are bound only on the first non-null
     * delivery; later deliveries only refresh the buttons through logSetupEvent.
     */
    private boolean dataBound = false;
    /**
     * Becomes true once the layout listener has sized the banner, so bindTheme knows whether it
     * may set images itself.
     */
    private boolean bannerReady = false;

    private String themeId;
    private String source;
    private ThemePackage theme;

    /**
     * applyTheme uses the last path segment as the theme file name, e.g. "/x/y/5.THEME" gives
     * "5.THEME"; when null it falls back to "<versionCode>.THEME".
     */
    public String themeFilePath;
    /**
     * Both stay 0 until the banner's first layout pass; thumbLoader then falls back to 660x1173.
     */
    private int thumbWidth;
    private int thumbHeight;

    private ThemeViewModel viewModel;

    private Banner thumbBanner;
    TextView nameText;
    TextView sizeText;
    TextView vipText;
    TextView freeText;
    private TextView actionButton;
    TextView titleText;
    private ImageView emojiButton;

    /**
     * Builds and fills the banner pages: each page is an ImageView with the thumb background, and
     * bind loads the page data (a resource id or a thumb value) through Glide at the measured
     * thumb size.
     */
    private ItemViewFactory<Object, ImageView> thumbLoader = new ItemViewFactory<Object, ImageView>() {
        @Override
        public ImageView create(Context context) {
            ImageView item = newImageView(context);
            return item;
        }

        public ImageView newImageView(Context context) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.fenix_theme_thumb_background);
            return imageView;
        }

        @Override
        public void bind(Context context, Object data, ImageView itemView) {
            ImageView imageView = itemView;
            loadThumb(context, data, imageView);
        }

        public void loadThumb(Context context, Object data, ImageView imageView) {
            // A thumbnail that loads before the banner is measured gets the 660x1173 default size;
            // a failed load shows the same drawable as the placeholder.
            GlideHelper.requestManager(context).load(data).override(
                thumbWidth > 0 ? thumbWidth : 660, thumbHeight > 0 ? thumbHeight : 1173)
                      .placeholder(R.drawable.fenix_theme_thumb_error)
                      .error(R.drawable.fenix_theme_thumb_error)
                      .into(imageView);
        }
    };

    /**
     * onCreate finishes at once when themeId is null or empty; source may be omitted and is then
     * reported as "others".
     */
    public static void start(Context context, String themeId, String source) {
        Intent intent = new Intent(context, ThemeDetailActivity.class);
        intent.putExtra(KEY_THEME_ID, themeId);
        intent.putExtra(KEY_SOURCE, source);
        context.startActivity(intent);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.setUp(this);
        setContentView(R.layout.fenix_activity_theme_detail);
        // Without a usable theme id no views are set up and no ViewModel is observed.
        if (!readExtras()) {
            finish();
            return;
        }
        // onCancel must find the views before onSuccess starts observing, because bindTheme writes
        // into nameText, titleText and the banner.
        onHide();
        onCancel();
        onSuccess(themeId);

    }

    /**
     * Returns false for a missing intent or an empty theme id; source is read only after the id
     * check passes.
     */
    private boolean readExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        themeId = intent.getStringExtra(KEY_THEME_ID);
        if (TextUtils.isEmpty(themeId)) {
            return false;
        }
        source = intent.getStringExtra(KEY_SOURCE);
        return true;
    }

    /**
     * Finds and wires the views and registers a layout listener that sizes the banner from its
     * measured height.
     */
    private void onCancel() {
        thumbBanner = findViewById(R.id.fenix_theme_thumbs);
        thumbBanner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the sizing run only once, not on every later
                // layout.
                thumbBanner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = thumbBanner.getHeight();
                int padding = 18;
                // Example: height 400 gives thumbHeight 364, thumbWidth 364*660/1173 = 204.8,
                // truncated to 204, width 204+36 = 240, and a height-to-width ratio of 400/240 ≈
                // 1.67.
                thumbHeight = height - padding * 2;
                // Thumbnails keep a 660x1173 aspect ratio
                thumbWidth = (int) (thumbHeight * 1f * 660 / 1173);
                float width = thumbWidth * 1f + padding * 2;
                thumbBanner.setBannerHtoWRatio(height * 1f / width);
                // The banner's width is set as a fraction of the screen width, so each page fits
                // one thumbnail plus its padding.
                thumbBanner.setBannerWidthToScreenRatio(width / DeviceInfo.getScreenWidth(ThemeDetailActivity.this));
                thumbBanner.refreshLayout();
                bannerReady = true;
                // Covers the case where the theme was bound before layout finished; bindTheme
                // skipped the images then because bannerReady was false.
                if (dataBound && theme != null) {
                    // The official orange theme supplies drawable resource ids; every other theme
                    // supplies getThumbs().
                    if (theme.getInfo() instanceof OfficialOrangeTheme) {
                        thumbBanner.setImages(Arrays.asList(((OfficialOrangeTheme)theme.getInfo()).getThumbResIds()));
                    } else {
                        thumbBanner.setImages(Arrays.asList(theme.getInfo().getThumbs()));
                    }
                }
            }
        });
        thumbBanner.setItemViewFactory(thumbLoader);
        thumbBanner.setPageTransformer(new ScaleTransformer());
        nameText = findViewById(R.id.theme_name);
        sizeText = findViewById(R.id.theme_size);
        vipText = findViewById(R.id.theme_vip);
        freeText = findViewById(R.id.theme_free);
        actionButton = findViewById(R.id.theme_button);
        titleText = findViewById(R.id.fenix_title);
        emojiButton = findViewById(R.id.fenix_fun);
        emojiButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        findViewById(R.id.fenix_back).setOnClickListener((view) -> onBackClicked(view));
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * The ViewModel is scoped to this activity, and each emission for the id goes to bindTheme.
     */
    private void onSuccess(String themeId) {
        viewModel = ViewModelProviders.of(this)
                           .get(ThemeViewModel.class);
        viewModel.getTheme(this, themeId).observe(this, (ThemePackage) -> bindTheme(ThemePackage));
    }

    private void bindTheme(ThemePackage themePackage) {
        theme = themePackage;
        // A null theme closes the page instead of showing empty views.
        if (theme == null) {
            finish();
            return;
        }
        if (!statReported) {
            statReported = true;
            ThemeStatistics.logDetailShow(themePackage.getInfo().getId(), themePackage.getInfo().getVersionCode(),
                TextUtils.isEmpty(source) ? "others" : source);
        }
        // After the first bind only logSetupEvent runs, so the button state follows later
        // deliveries while the static fields stay as first set.
        if (!dataBound) {
            dataBound = true;
            nameText.setText(theme.getInfo().getName());
            titleText.setText(theme.getInfo().getName());
            findViewById(R.id.container_layout).setBackgroundColor(theme.getInfo().getBackgroundColor());
            // If the banner is not measured yet, the layout listener sets the images instead.
            if (bannerReady) {
                if (theme.getInfo() instanceof OfficialOrangeTheme) {
                    thumbBanner.setImages(Arrays.asList(((OfficialOrangeTheme)theme.getInfo()).getThumbResIds()));
                } else {
                    thumbBanner.setImages(Arrays.asList(theme.getInfo().getThumbs()));
                }
            }
            // A size of 0 or less hides the text with INVISIBLE, so its space in the layout is
            // kept.
            if (theme.getInfo().getSize() > 0) {
                sizeText.setText(FormatUtils.formatWithUnitSuffix((float) theme.getInfo().getSize(), 2));
            } else {
                sizeText.setVisibility(View.INVISIBLE);
            }
            // The VIP label shows only when premium features are enabled and the theme is VIP;
            // otherwise the free label shows, even for VIP themes.
            if (PremiumGate.isPremiumFeatureEnabled() && theme.getInfo().isVip()) {
                vipText.setVisibility(View.VISIBLE);
                freeText.setVisibility(View.INVISIBLE);
            } else {
                vipText.setVisibility(View.INVISIBLE);
                freeText.setVisibility(View.VISIBLE);
            }
        }
        logSetupEvent();
    }

    /**
     * Shows the delete button only for an applicable theme and sets the action button by priority:
     * downloading (disabled), not available (download), has update (update), current theme (in
     * use, disabled), else apply. onActionClicked checks in the same order.
     */
    private void logSetupEvent() {
        if (theme.isApplicable(this)) {
            emojiButton.setVisibility(View.VISIBLE);
        } else {
            emojiButton.setVisibility(View.GONE);
        }
        if (theme.isDownloading(this)) {
            Logger.debug(TAG, "updateButtons downloading");
            actionButton.setText(R.string.fenix_common_downloading);
            actionButton.setEnabled(false);
        } else if (!theme.isAvailable(this)) {
            Logger.debug(TAG, "updateButtons download");
            actionButton.setEnabled(true);
            actionButton.setText(R.string.fenix_common_download);
        } else if (theme.hasUpdate(this)) {
            Logger.debug(TAG, "updateButtons update");
            actionButton.setEnabled(true);
            actionButton.setText(R.string.fenix_update);
        } else {
            // The theme counts as in use when its id equals the theme name stored in ThemePrefs,
            // which onThemeLoadSuccess writes.
            if (theme.getInfo().getId().equals(ThemePrefs.getInstance(this).getThemeName())) {
                Logger.debug(TAG, "updateButtons applied");
                actionButton.setEnabled(false);
                actionButton.setText(R.string.fenix_common_in_use);
            } else {
                Logger.debug(TAG, "updateButtons apply");
                actionButton.setEnabled(true);
                actionButton.setText(R.string.fenix_common_apply);
            }
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }


    @Override
    public void onClick(View v) {
        // fenix_fun is the emojiButton, which opens the delete confirmation.
        if (v.getId() == R.id.fenix_fun) {
            showDeleteDialog();
        } else if (v.getId() == R.id.theme_button) {
            onActionClicked();
        }
    }

    /**
     * Reuses the emoji dialog layout with its title hidden; OK deletes and dismisses, Cancel
     * passes no listener, and a touch outside cancels.
     */
    private void showDeleteDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        TextView titleText = view.findViewById(R.id.emoji_title);
        titleText.setVisibility(View.GONE);
        TextView messageText = view.findViewById(R.id.emoji_message);
        messageText.setText(R.string.fenix_dialog_delete_title);
        FenixDialog dialog = new FenixDialog.Builder(this)
                                     .setView(view)
                                     .setCanceledOnTouchOutside(true)
                                     .setPositiveButton(R.string.fenix_common_ok, (dialog1, which) -> onDeleteConfirmed(dialog1, which))
                                     .setNegativeButton(R.string.fenix_common_cancel, null)
                                     .create();
        dialog.show();
    }

    private void onDeleteConfirmed(FenixDialog dialog1, int which) {
        deleteTheme();
        dialog1.dismiss();
    }

    /**
     * Refreshes sandboxMode from PremiumConfig's subscription flag, then blocks VIP themes for
     * non-subscribers before any download or apply when premium features are enabled.
     */
    private void onActionClicked() {
        sandboxMode = PremiumConfig.getInstance(this).isSubscribed();
        if (PremiumGate.isPremiumFeatureEnabled() && !sandboxMode && theme.getInfo().isVip()) {
            PremiumDialogActivity.startWithValue(this,
                0, "theme", theme.getInfo().getName());
            return;
        }
        // Ignores taps during a download, which the disabled button should already prevent.
        if (theme.isDownloading(this)) {
            return;
        }
        if (!theme.isAvailable(this)) {
            ThemeStatistics.logDownloadClick(theme.getInfo().getId(), theme.getInfo().getVersionCode());
            startDownload();
        } else if (theme.hasUpdate(this)) {
            ThemeStatistics.logUpdateClick(theme.getInfo().getId(), theme.getInfo().getVersionCode());
            startDownload();
        } else {
            // Tapping a theme that is already in use does nothing.
            if (theme.getInfo().getId().equals(ThemePrefs.getInstance(this).getThemeName())) {
                return;
            }
            ThemeStatistics.logApplyClick(theme.getInfo().getId(), theme.getInfo().getVersionCode());
            applyTheme();
        }
    }

    private void startDownload() {
        // With no network only a long toast is shown; the theme is passed to ThemeRepository with
        // the application context.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showLongToast(com.fenix.videoeditor.screenrecorder.R.string.fenix_network_error);
            return;
        }
        ThemeRepository.getInstance().downloadTheme(getApplicationContext(), theme);
    }

    private void applyTheme() {
        // The official theme applies at once: it switches to the default theme, opens the float
        // window with open_menu, selects the theme and finishes, without a progress view or
        // callback.
        if (theme.getInfo() instanceof OfficialOrangeTheme) {
            ThemeManager.getInstance().useDefaultTheme();
            ThemeStatistics.logApplySuccess(theme.getInfo().getId(), theme.getInfo().getVersionCode());
            Bundle bundle = new Bundle();
            bundle.putBoolean("open_menu", true);
            FloatWindowController.launch(this, 2, bundle);

            ToastUtils.showToast(R.string.fenix_theme_apply_success_toast);
            ThemeRepository.getInstance().selectTheme(this, theme.getInfo().getId());
            finish();
            return;
        }
        String path = themeFilePath;
        String themeName;
        if (path != null) {
            themeName = path.substring(path.lastIndexOf("/") + 1);
        } else {
            themeName = "" + theme.getInfo().getVersionCode() + ".THEME";
        }
        // Example: id "abc", versionCode 7 and no themeFilePath give "abc/7.THEME"; loading then
        // reports back through the callbacks below.
        ThemeManager.getInstance().applyTheme(theme.getInfo().getId() + File.separator + themeName, new ThemeCallback() {
            @Override
            public void onThemeLoadStart() {
                Logger.debug(TAG, "loadTheme.onStart");
                // While the progress container is visible, onBackPressed ignores back.
                showProgress(true);
            }

            @Override
            public void onThemeLoadSuccess() {
                Logger.debug(TAG, "loadTheme.onSuccess");
                showProgress(false);
                ToastUtils.showToast(R.string.fenix_theme_apply_success_toast);
                // Stores the theme id and version in ThemePrefs; logSetupEvent compares this id to
                // mark a theme in use.
                ThemePrefs.getInstance(ThemeDetailActivity.this).setThemeName(theme.getInfo().getId());
                ThemePrefs.getInstance(ThemeDetailActivity.this).setThemeVersion(theme.getInfo().getVersionCode());
                ThemeRepository.getInstance().selectTheme(ThemeDetailActivity.this, theme.getInfo().getId());
                ThemeStatistics.logApplySuccess(theme.getInfo().getId(), theme.getInfo().getVersionCode());
                Bundle bundle = new Bundle();
                bundle.putBoolean("open_menu", true);
                FloatWindowController.launch(ThemeDetailActivity.this, 2, bundle);
                finish();
            }

            @Override
            public void onThemeLoadFailed(String errorMessage) {
                Logger.debug(TAG, "loadTheme.onFailure:" + errorMessage);
                showProgress(false);
                // On failure the progress is hidden and the page stays open, so the user can try
                // again.
                ThemeStatistics.logApplyFail(theme.getInfo().getId(), theme.getInfo().getVersionCode(), errorMessage);
                ToastUtils.showToast(R.string.fenix_theme_apply_failed_toast);
            }
        });
    }

    private void showProgress(boolean show) {
        if (show) {
            findViewById(R.id.progressbar_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.progressbar_container).setVisibility(View.GONE);
        }
    }

    /**
     * File removal runs off the main thread; the statistic and the repository refresh then return
     * to the main thread.
     */
    private void deleteTheme() {
        ThreadUtils.runAsync(this::deleteThemeFiles);
    }

    private void deleteThemeFiles() {
        // Deletes the whole "<themeDir>/<id>" directory, not only one theme file.
        String path = ThemeStorage.getThemeDir(this) + File.separator + theme.getInfo().getId();
        Logger.debug(TAG, "delete path : " + path);
        FileUtils.delete(new File(path));
        ThreadUtils.runOnMain(this::onThemeDeleted);
    }

    private void onThemeDeleted() {
        ThemeStatistics.logDeleteSuccess(theme.getInfo().getId(), theme.getInfo().getVersionCode());
        ThemeRepository.getInstance().refreshSelected(this);
    }

    /**
     * Here it only reports the page show.
     */
    @Override
    public void registerQuitReceiver() {
        reportPageShow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing happens unless premium features are enabled; if onShow() returns false, onHide()
        // runs unless setupInProgress is set.
        if (PremiumGate.isPremiumFeatureEnabled()) {
            if (onShow()) {
                reportPageShow();
            } else if (!setupInProgress) {
                onHide();
            }
        }
    }

    @Override
    public void onInventoryLoaded(int resultCode, SkuCache skuCache) {
        // Inventory handling is moved to a background thread.
        ThreadUtils.runAsync(() -> handleInventory(resultCode, skuCache));
    }

    private void handleInventory(int resultCode, SkuCache skuCache) {
        Logger.debug(TAG, "Query inventory finished.");
        // Any result code other than 0 is a failed query and leaves sandboxMode unchanged.
        if (resultCode != 0) {
            Logger.error(TAG, "Failed to query inventory: " + resultCode);
            return;
        }
        Logger.debug(TAG, "Query inventory was successful.");
        sandboxMode = BillingUtils.verifySubscription(skuCache, this);
    }

    /**
     * Clears the subscription flag in memory and in PremiumConfig, then closes premium features.
     */
    @Override
    public void unregisterQuitReceiver() {

        sandboxMode = false;
        PremiumConfig.getInstance(this).setSubscribed(false);
        PremiumCommonUtils.closePremiumFeatures(this);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a theme is applying, so the load callback still has a live
        // activity.
        if (findViewById(R.id.progressbar_container).getVisibility() == View.VISIBLE) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner runs only while the page is visible; onStop stops it again.
        thumbBanner.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        thumbBanner.stop();
    }

    /**
     * Reports "subscription" as this page's affinity, the same value ThemeListActivity uses.
     */
    @Override
    public String getAffinity() {
        return "subscription";
    }
}
