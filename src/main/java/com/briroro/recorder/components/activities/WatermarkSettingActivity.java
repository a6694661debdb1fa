/*
 * Shows the watermark settings screen: a top switch turns watermarking on or off, and a bottom
 * list shows the current text and image watermarks, with buttons to add more. A new text watermark
 * goes through WatermarkTextEditActivity (request 257) and then WatermarkStyleEditTextActivity
 * (259). A new image goes through the media picker (256) and then WatermarkStyleEditImageActivity
 * (258). Editing an item opens the matching style editor with its id (259). Returns with 258 or
 * 259 reload the watermarks, and onItemsLoaded rebuilds the adapter around the new list.
 * Watermarks are saved in onPause and after each confirmed delete.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.Analytics;
import com.briroro.recorder.BaseActivity;
import com.briroro.recorder.BaseItemInfo;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.DeleteConfirmEvent;
import com.briroro.recorder.GuideBubbleWindow;
import com.briroro.recorder.Logger;
import com.briroro.recorder.ImageItem;
import com.briroro.recorder.MediaPickerBuilder;
import com.briroro.recorder.SpacingItemDecoration;
import com.briroro.recorder.TextItemInfo;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.WatermarkAdapter;
import com.briroro.recorder.base.ui.FenixSwitchButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatermarkSettingActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private WatermarkAdapter adapter;
    /**
     * Same list object the adapter is built with, so removing from it and then calling
     * notifyItemRemoved keeps the RecyclerView in step; null until onItemsLoaded first runs.
     */
    private List<BaseItemInfo> watermarks;
    /**
     * Kept so that a second delete request is ignored while the confirm dialog is still on screen.
     */
    private CustomDialog dialog;
    /**
     * Attached only after the initial setChecked, so restoring the saved state does not reach it;
     * each later change stores the new state, updates the preview and list, and on turning on may
     * show the one-time drag guide.
     */
    public final FenixSwitchButton.OnCheckedChangeListener switchListener = new FenixSwitchButton.OnCheckedChangeListener() {
        @Override
        public void onChecked(FenixSwitchButton fenixSwitchButton, boolean checked) {
            Analytics.setWatermarkEnabled(checked);
            applyWatermarkState(checked);
            if (checked) {
                showDragGuideIfNeeded();
            }
        }
    };
    private WatermarkAdapter.WatermarkItemListener adapterListener = new WatermarkAdapter.WatermarkItemListener() {
        @Override
        public void onDeleteClick(final BaseItemInfo itemInfo) {
            // Deletes are ignored until the list has been loaded.
            if (watermarks != null) {
                showDeleteDialog(itemInfo);
            }
        }

        @Override
        public void onEditClick(BaseItemInfo itemInfo) {
            // Text items go straight to the text style editor. DeleteConfirmEvent items carry a
            // file path that is checked first: an empty path or a file no longer on disk takes the
            // item out of both the preview and the list and shows a toast instead of opening the
            // editor.
            if (itemInfo instanceof TextItemInfo) {
                WatermarkStyleEditTextActivity.startWithId(WatermarkSettingActivity.this, itemInfo.id, from, 259);
            } else if (itemInfo instanceof DeleteConfirmEvent) {
                DeleteConfirmEvent imageItem = (DeleteConfirmEvent) itemInfo;
                if (TextUtils.isEmpty(imageItem.path) || !new File(imageItem.path).exists()) {
                    watermarkView.deleteWatermark(itemInfo.id);
                    removeWatermark(itemInfo.id);
                    ToastUtils.showToast(R.string.fenix_picture_not_found);
                } else {
                    WatermarkStyleEditImageActivity.startWithId(WatermarkSettingActivity.this, itemInfo.id, from, 259);
                }
            }
        }
    };
    private View.OnClickListener addTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Caps additions at 10: with 10 or more entries a toast is shown and no editor opens,
            // while a list that is still null lets the click through.
            if (watermarks != null && watermarks.size() >= 10) {
                ToastUtils.showLongToast(R.string.fenix_limit_watermark_number_warn);
                return;
            }
            WatermarkTextEditActivity.start(WatermarkSettingActivity.this, 257);
        }
    };
    private View.OnClickListener addImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same 10-entry cap as for text watermarks, checked before the picker opens.
            if (watermarks != null && watermarks.size() >= 10) {
                ToastUtils.showLongToast(R.string.fenix_limit_watermark_number_warn);
                return;
            }
            openImagePicker();
        }
    };

    /**
     * Builds the confirm dialog from the shared emoji dialog layout with its title hidden and a
     * delete icon; on confirm the watermark leaves the preview, the set is saved and then
     * reloaded, which rebuilds the adapter through onItemsLoaded.
     */
    private void showDeleteDialog(final BaseItemInfo itemInfo) {
        // Guard against stacking a second dialog on top of one already showing.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        View contentView  = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ((ImageView)contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_delete_dialog_icon);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)contentView.findViewById(R.id.emoji_message)).setText(R.string.fenix_delete_watermark_confirm_text);
        dialog = new CustomDialog.CustomDialogBuilder(this)
                .setTitle(null)
                .setView(contentView)
                .setCancelable(true)
                .setPositiveButton(R.string.fenix_common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (watermarks != null) {
                            watermarkView.deleteWatermark(itemInfo.id);
                            saveWatermarks();
                            loadWatermarks();
                        }
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.fenix_common_cancel, null)
                .build();
        dialog.show();
    }

    /**
     * Ties the list's enabled state and the preview's visibility to the switch; used both when the
     * toggle view is built and on every change.
     */
    private void applyWatermarkState(boolean enabled) {
        setBottomViewEnabled(enabled);
        setPreviewShown(enabled);
    }

    /**
     * The guide shows at most once, because showDragGuide clears the flag after showing it; post
     * runs it later on the UI thread instead of inside the switch callback.
     */
    private void showDragGuideIfNeeded() {
        if (!AppSettings.getInstance(this).isDragGuideNeeded()) {
            return;
        }
        watermarkView.post(() -> showDragGuide());
    }

    private void showDragGuide() {
        GuideBubbleWindow guideWindow = new GuideBubbleWindow(this);
        // Bubble is anchored to the preview view, centred, with its width capped by a dimension
        // resource.
        GuideBubbleWindow.GuideItem item = new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(getString(R.string.fenix_watermark_drag_guide))
                .gravity(Gravity.CENTER)
                .maxWidth(getResources().getDimensionPixelOffset(R.dimen.fenix_guide_view_max_width))
                .view(watermarkView)
                .build();
        guideWindow.addItem(item);
        guideWindow.show();
        AppSettings.getInstance(this).setDragGuideNeeded(false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed on unchanged to every style editor opened from this screen.
        from = getIntent().getStringExtra("from");
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the current set whenever the screen leaves the foreground, which also covers
        // image items dropped in onEditClick because their file was gone.
        saveWatermarks();
    }

    @Override
    public boolean onShow() {
        return true;
    }

    @Override
    public void onItemsLoaded(List<BaseItemInfo> infoList) {
        super.onItemsLoaded(infoList);
        // Each load replaces both the list and the adapter, so listener callbacks and positions
        // refer to the newest list.
        watermarks = infoList;
        adapter = new WatermarkAdapter(infoList);
        adapter.setItemListener(adapterListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Finds the item by id, not by reference, then removes it and notifies the adapter with its
     * index so only that row is removed; for example ids [4, 7, 9] and id 7 remove position 1. An
     * id not in the list changes nothing. Needs onItemsLoaded to have run, since watermarks and
     * adapter are both used.
     */
    private void removeWatermark(int id) {
        BaseItemInfo removedItem = null;
        int position = -1;
        for (int i = 0; i < watermarks.size(); i++) {
            BaseItemInfo item = watermarks.get(i);
            if (item.id == id) {
                removedItem = item;
                position = i;
                break;
            }
        }
        if (removedItem != null) {
            watermarks.remove(removedItem);
            adapter.notifyItemRemoved(position);
        }
    }

    @Override
    public String getActivityName() {
        return getClass().getName();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    private void initViews() {
        setupToolbar();
        // The toggle view is built before the list view, and building it already applies the saved
        // enabled state through applyWatermarkState.
        setTopView(createToggleView());
        setTopViewShown(true);
        setBottomView(createListView());
        setPreviewShown(Analytics.isWatermarkEnabled());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.fenix_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView tvTitle = findViewById(R.id.fenix_title);
        tvTitle.setText(R.string.fenix_personalized_watermark);
        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private View createToggleView() {
        View view = LayoutInflater.from(this).inflate(R.layout.fenix_layout_watermark_toggle, null);
        TextView title = view.findViewById(R.id.wartermark_title);
        // Title and detail text depend on record or live mode; any other mode keeps the layout's
        // own text.
        if (Analytics.getMode() == Analytics.Mode.RECORD) {
            title.setText(R.string.fenix_personalized_record_watermark);
        } else if (Analytics.getMode() == Analytics.Mode.LIVE) {
            title.setText(R.string.fenix_personalized_live_watermark);
        }
        TextView detail = view.findViewById(R.id.wartermark_detail);
        if (Analytics.getMode() == Analytics.Mode.RECORD) {
            detail.setText(R.string.fenix_record_watermark_switch_text);
        } else if (Analytics.getMode() == Analytics.Mode.LIVE) {
            detail.setText(R.string.fenix_live_watermark_switch_Text);
        }
        FenixSwitchButton switchButton = view.findViewById(R.id.switch_button);
        boolean isEnable = Analytics.isWatermarkEnabled();
        // Checked state is set before the listener is attached, so the saved value is not written
        // back and the guide is not triggered; the next line applies the state by hand instead.
        switchButton.setChecked(isEnable);
        applyWatermarkState(isEnable);
        switchButton.setOnCheckedChangeListener(switchListener);
        return view;
    }

    private View createListView() {
        View view = LayoutInflater.from(this).inflate(R.layout.fenix_layout_watermark_list, null);
        recyclerView = view.findViewById(R.id.wartermark_recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(manager);
        int space = getResources().getDimensionPixelSize(R.dimen.fenix_per_watermark_item_space_margin);
        // Adds a gap between rows taken from a dimension resource.
        recyclerView.addItemDecoration(new SpacingItemDecoration(this, space));
        view.findViewById(R.id.add_text_watermark).setOnClickListener(addTextClickListener);
        view.findViewById(R.id.add_image_watermark).setOnClickListener(addImageClickListener);
        return view;
    }

    /**
     * Plain start with no result expected, tagging the launch with a mode extra.
     */
    public static void startForRecord(Context context) {
        Intent starter = new Intent(context, WatermarkSettingActivity.class);
        starter.putExtra("mode", "mode_record");
        context.startActivity(starter);
    }

    public static void startForLive(Context context) {
        Intent starter = new Intent(context, WatermarkSettingActivity.class);
        starter.putExtra("mode", "mode_live");
        context.startActivity(starter);
    }

    /**
     * Allows a single item with no GIFs, camera or preview; the choice returns to onActivityResult
     * under request 256.
     */
    private void openImagePicker() {
        MediaPickerBuilder.builder()
                .setPreviewEnabled(false)
                .setDataType(2)
                .setMaxCount(1)
                .setShowGif(false)
                .setShowCamera(false)
                .startForResult(this, 256);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 256: the first picked path opens the image style editor for a new watermark
        // under request 258; a cancel, a missing list or an empty path does nothing.
        if (requestCode == 256) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<ImageItem> imageItems = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (imageItems != null && imageItems.size() > 0) {
                    ImageItem imageItem = imageItems.get(0);
                    if (!TextUtils.isEmpty(imageItem.getPath())) {
                        WatermarkStyleEditImageActivity.startWithPath(WatermarkSettingActivity.this, imageItem.getPath(), from, 258);
                    }
                }
            }
        } else if (requestCode == 258) {
            // Returns from the style editors reload the list whatever the result code.
            loadWatermarks();
        } else if (requestCode == 257) {
            // Request 257: the entered text moves on to the text style editor; an empty text is
            // only logged.
            if (resultCode == RESULT_OK && data != null) {
                String text = data.getStringExtra("extra_text");
                if (TextUtils.isEmpty(text)) {
                    Logger.log("no text");
                } else {
                    WatermarkStyleEditTextActivity.startWithText(WatermarkSettingActivity
                            .this, text, from, 259);
                }
            }
        } else if (requestCode == 259) {
            loadWatermarks();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
