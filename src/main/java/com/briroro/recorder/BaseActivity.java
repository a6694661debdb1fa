package com.briroro.recorder;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.settings.watermarkpersonalize.view.PersonalizedWaterMarkView;

import java.util.List;

/**
 * Base of the personalised-watermark editors: a toolbar (back, title, save), a top view, the
 * watermark preview and a bottom view. The "mode" extra picks the edited watermarks (Analytics);
 * they are loaded from sp_water_mark into the preview once the screen is built, handed to
 * onItemsLoaded, and written back by saveWatermarks.
 */
public class BaseActivity extends BaseTrackedActivity {
    /** The "from" extra, forwarded to the premium check; the text editor names it fromSource. */
    protected String from;
    protected String fromSource;
    protected PersonalizedWaterMarkView watermarkView;
    /** The preview too, under the name the text editor uses. */
    protected PersonalizedWaterMarkView itemManager;
    private FrameLayout topContainer;
    private FrameLayout bottomContainer;
    private boolean created;
    private boolean bottomEnabled = true;
    /** Whether the last load ran with the switch on: only then do the preview's items replace the stored ones. */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mode = getIntent().getStringExtra("mode");
        if (mode != null) {
            Analytics.setMode("mode_live".equals(mode) ? Analytics.Mode.LIVE : Analytics.Mode.RECORD);
        }
        setContentView(R.layout.fenix_activity_watermark_base);
        topContainer = findViewById(R.id.watermark_top_container);
        bottomContainer = findViewById(R.id.watermark_bottom_container);
        watermarkView = findViewById(R.id.watermark_preview);
        itemManager = watermarkView;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        watermarkView.setControllerEnabled(onShow());
        created = true;
        loadWatermarks();
    }

    /** Whether the preview's controller bar works on this screen. */
    public boolean onShow() {
        return false;
    }

    /** Called with the stored watermarks, the same items the preview shows, after each load. */
    public void onItemsLoaded(List<BaseItemInfo> infoList) {
    }

    protected void loadWatermarks() {
        WatermarkPreferences preferences = WatermarkPreferences.getInstance(this);
        List<BaseItemInfo> items = Analytics.getMode() == Analytics.Mode.LIVE
                ? preferences.getLeftWatermarkItems() : preferences.getRightWatermarkItems();
        loaded = Analytics.isWatermarkEnabled();
        watermarkView.setItemInfos(items);
        onItemsLoaded(items);
    }

    protected void saveWatermarks() {
        if (!loaded) {
            return;
        }
        WatermarkPreferences preferences = WatermarkPreferences.getInstance(this);
        if (Analytics.getMode() == Analytics.Mode.LIVE) {
            preferences.setLeftWatermarkItems(watermarkView.getItemInfos());
        } else {
            preferences.setRightWatermarkItems(watermarkView.getItemInfos());
        }
    }

    protected void saveItems() {
        saveWatermarks();
    }

    protected BaseItemInfo findItemById(List<BaseItemInfo> items, int id) {
        for (BaseItemInfo item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** Whether the item was dragged or the preview changed since the load. */
    protected boolean isWatermarkChanged(int id) {
        return watermarkView.isItemVisible(id);
    }

    protected boolean isTextChanged(int id) {
        return isWatermarkChanged(id);
    }

    /** Asks before leaving an edit: discarding finishes without saving. */
    protected void showExitConfirm(String from) {
        new CustomDialog.CustomDialogBuilder(this)
                .setMessage(R.string.fenix_watermark_discard_edit)
                .setCancelable(true)
                .setPositiveButton(R.string.fenix_common_ok, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(R.string.fenix_common_cancel, null)
                .build()
                .show();
    }

    protected void showDiscardDialog(String from) {
        showExitConfirm(from);
    }

    /** Reports a screen left by back, and whether it was changed. */
    protected void onEditExit(boolean changed) {
        Bundle params = new Bundle();
        params.putString("page", getActivityName());
        params.putBoolean("changed", changed);
        AnalyticsReporter.logEvent("watermark_edit_exit", params);
    }

    protected void handleBackResult(boolean changed) {
        onEditExit(changed);
    }

    /** The premium check's source when no "from" came: the edited watermark's. */
    protected String getDefaultText(String source) {
        return source + "_watermark";
    }

    protected String getFromForMode(Analytics.Mode mode) {
        return getDefaultText(mode == Analytics.Mode.LIVE ? "live" : "record");
    }

    protected void setTopView(View view) {
        topContainer.removeAllViews();
        topContainer.addView(view);
    }

    /** Adds a view under the top view. */
    protected void attachView(View view) {
        topContainer.addView(view);
        setTopViewShown(true);
    }

    protected void setTopViewShown(boolean shown) {
        topContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** The view takes the state last given to setBottomViewEnabled. */
    protected void setBottomView(View view) {
        bottomContainer.removeAllViews();
        bottomContainer.addView(view);
        setEnabled(bottomContainer, bottomEnabled);
    }

    protected void setBodyView(View view) {
        setBottomView(view);
    }

    protected void setBottomViewEnabled(boolean enabled) {
        bottomEnabled = enabled;
        setEnabled(bottomContainer, enabled);
    }

    private void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setEnabled(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    protected void setPreviewShown(boolean shown) {
        watermarkView.setVisibility(shown ? View.VISIBLE : View.GONE);
        // Turned on after a load with the switch off: the stored watermarks show now.
        if (shown && created && !loaded) {
            loadWatermarks();
        }
    }

    protected void setSaveEnabled(boolean enabled) {
        findViewById(R.id.fenix_save).setEnabled(enabled);
    }

    protected void setHomeAsUpEnabled(boolean enabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public String getActivityName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getPageName() {
        return getActivityName();
    }
}
