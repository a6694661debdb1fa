/*
 * Runs a media picker screen that reads its options from the launching intent, hosts a picker
 * fragment that loads media folders and tracks selections, and hands the chosen items back through
 * setResult. onCreate builds the folder adapter, the folder popup and the toolbar in that order,
 * then attaches the fragment and registers this activity as its folder, check, single-select and
 * preview listener. The fragment drives the rest through those callbacks: folder loads refill the
 * shared folder list, and check changes update the done button's count and enabled state. A tap on
 * done or a single pick writes the result and finishes. The two static interceptors let outside
 * code veto selections and are cleared in onDestroy.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.Logger;
import com.briroro.recorder.MediaPreviewBuilder;
import com.briroro.recorder.FolderAdapter;
import com.briroro.recorder.SelectionManager;
import com.briroro.recorder.ImageItem;
import com.briroro.recorder.VideoItem;
import com.briroro.recorder.MediaFolder;
import com.briroro.recorder.MediaInfo;
import com.briroro.recorder.PickerFragmentFactory;
import com.briroro.recorder.PreviewFragment;
import com.briroro.recorder.PickerFragment;
import com.briroro.recorder.FolderPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick videos or images from media folders.
 */
public class MediaPickerActivity extends BaseTrackedActivity
        implements View.OnClickListener, SelectionManager.OnItemCheckListener,
        SelectionManager.OnSingleSelectListener,
        SelectionManager.OnPreviewListener,
        PickerFragment.FolderLoadListener<MediaInfo> {

    /**
     * Shared by every instance; a true return from it blocks the single pick.
     */
    private static SingleSelectInterceptor singleSelectInterceptor;
    /**
     * Shared by every instance; a true return from it vetoes a check change in onItemChecking.
     */
    private static SelectInterceptor selectInterceptor;
    /**
     * Upper bound on visible rows in the folder popup, read by onHide; being static, a change
     * affects every picker.
     */
    public static int maxFolderItems = 5;


    /**
     * 0 selects video resources and VideoItem results; 2 selects image results and enables
     * preview; any other value except -1 gets the image strings and drawables.
     */
    private int dataType;
    private PickerFragment pickerFragment;
    private PickerFragment.FolderSelectListener folderSelectListener;
    private FolderAdapter folderAdapter;
    private List<MediaFolder> folders = new ArrayList<>();
    private FolderPopupWindow folderPopup;
    private TextView folderNameView;
    private View folderButton;
    private TextView titleView;
    private TextView doneView;
    /**
     * Values above 1 turn on multi-select with a done button; 1 hides it.
     */
    private int maxCount = 9;
    /**
     * When true, the done label gets both the selected count and maxCount as format arguments,
     * otherwise only the count.
     */
    private boolean maxRestrict;
    private int doneTextRes;
    private PreviewFragment previewFragment;
    /**
     * Paths passed in by the caller; only its size is used, as the done button's first count.
     */
    private List<String> originalMedias;
    /**
     * A non-empty value pins the toolbar title, so folder changes then update only the folder
     * button label.
     */
    private String toolBarString;
    private int requestCode;

    public static void setSelectInterceptor(SelectInterceptor interceptor) {
        selectInterceptor = interceptor;
    }

    public static void setSingleSelectInterceptor(SingleSelectInterceptor interceptor) {
        singleSelectInterceptor = interceptor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no intent there are no options to read, so the screen closes at once.
        if (getIntent() == null) {
            finish();
            return;
        }
        dataType = getIntent().getIntExtra("DATA_TYPE", -1);

        // -1 is the default when DATA_TYPE is absent, so a missing type fails fast instead of
        // showing an empty picker.
        if (dataType == -1) {
            throw new IllegalArgumentException("Invalid data type when enter MediaPickerActivity");
        }
        maxCount = getIntent().getIntExtra("MAX_COUNT", 9);
        doneTextRes = getIntent().getIntExtra("DONE_TEXT", R.string.fenix_media_picker_done_with_count);
        maxRestrict = getIntent().getBooleanExtra("MAX_RESTRICT", true);
        originalMedias = getIntent().getStringArrayListExtra("ORIGINAL_MEDIAS");
        toolBarString = getIntent().getStringExtra("TOOL_BAR_STRING");
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 1);
        setContentView(R.layout.fenix_picker_activity_photo_picker);
        int oneCountRes, countRes, emptyRes;
        // Video type gets video count strings and the no-video placeholder; all others get the
        // image ones.
        if (dataType == 0) {
            oneCountRes = R.string.__picker_video_one_count;
            countRes = R.string.__picker_video_count;
            emptyRes = R.drawable.fenix_dir_no_video;
        } else {
            oneCountRes = R.string.__picker_image_one_count;
            countRes = R.string.__picker_image_count;
            emptyRes = R.drawable.fenix_dir_no_img;
        }
        // The adapter wraps the same folders list that onFoldersLoaded refills, so it must exist
        // before initFolderPopup hands it to the popup.
        folderAdapter = new FolderAdapter(this, folders, oneCountRes, countRes, emptyRes);

        initFolderPopup();
        initToolbar();

        String fragmentTag = PickerFragmentFactory.getFragmentTag(dataType);
        Logger.debug("mpay", "no audio type");
        pickerFragment = (PickerFragment) getSupportFragmentManager()
                .findFragmentByTag(fragmentTag);
        Logger.debug("mpay", "picker fragment:" + pickerFragment);
        // A fragment already registered under this tag is reused as is; only a new one gets this
        // activity's listeners and becomes the folder select target.
        if (pickerFragment == null) {
            pickerFragment = PickerFragmentFactory.createFragment(getIntent().getExtras());
            Logger.debug("mpay", "picker fragment2:" + pickerFragment);
            pickerFragment.setFolderLoadListener((PickerFragment.FolderLoadListener) this);
            pickerFragment.setOnItemCheckListener((SelectionManager.OnItemCheckListener) this);
            pickerFragment.setOnSingleSelectListener((SelectionManager.OnSingleSelectListener) this);
            pickerFragment.setOnPreviewListener((SelectionManager.OnPreviewListener) this);
            folderSelectListener = (PickerFragment.FolderSelectListener) pickerFragment;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, pickerFragment, fragmentTag)
                    .commit();
            // Runs the commit at once so the fragment is attached before onCreate returns rather
            // than on a later frame.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The support library keeps fragment state under this key; removing it means fragments are
        // not restored from the saved bundle when the activity is recreated.
        if (outState != null) {
            outState.remove("android:support:fragments");
        }
    }

    // Text resource for the "all media" entry of the current data type.
    private int getAllMediaTitle() {
        if (dataType == 0) {
            return R.string.fenix_all_videos;
        } else {
            return R.string.fenix_all_images;
        }
    }

    // Sets up the folder selector button and its popup list.
    private void initFolderPopup() {
        folderButton = findViewById(R.id.dir_select_btn);
        folderNameView = folderButton.findViewById(R.id.file_dir);
        folderNameView.setText(getAllMediaTitle());
        // onShow returns this activity, so the popup is tied to this screen.
        folderPopup = new FolderPopupWindow(onShow());
        folderPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        folderPopup.setAnchorView(folderButton);
        folderPopup.setAdapter(folderAdapter);
        folderPopup.setModal(true);
        folderPopup.setBackgroundDrawable(new BitmapDrawable());
        folderPopup.setDropDownGravity(Gravity.BOTTOM);
        // Picking a row closes the popup, shows the folder name and tells the fragment which
        // folder to load; the position indexes the same list the adapter shows.
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                folderPopup.dismiss();
                MediaFolder folder = folders.get(position);
                folderNameView.setText(folder.getName());
                if (TextUtils.isEmpty(toolBarString)) {
                    titleView.setText(folder.getName());
                }
                if (folderSelectListener != null) {
                    folderSelectListener.onFolderSelected(position, folder);
                }
            }
        });
        folderButton.setOnClickListener(this);
        // The dim cover is shown when the popup opens in onClick and hidden here, so any
        // dismissal, including outside taps on the modal popup, removes it.
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setCoverVisible(false);
            }
        });
    }

    /**
     * Shows or hides the dim layer behind the folder popup.
     */
    public void setCoverVisible(boolean v) {
        findViewById(R.id.__picker_cover).setVisibility(v ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onBackPressed() {
        // A visible preview gets to run its exit first; the back stack is popped only after that
        // callback, and only if an entry exists.
        if (previewFragment != null && previewFragment.isVisible()) {
            previewFragment.exit(new Runnable() {
                @Override
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    // Sets up the toolbar's back button, title and done button.
    private void initToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.__picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = toolbar.findViewById(R.id.__picker_title);
        if (TextUtils.isEmpty(toolBarString)) {
            titleView.setText(getAllMediaTitle());
        } else {
            titleView.setText(toolBarString);
        }
        doneView = toolbar.findViewById(R.id.__picker_done);
        // Multi-select only: with maxCount 1 a pick returns at once through onSingleItemChosen, so
        // no done button is needed.
        if (maxCount > 1) {
            doneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is copied before the result is built.
                    List<MediaInfo> selected = new ArrayList<>(getSelectionManager().getSelectedItems());
                    // At least two items are required; with zero or one selected a type-specific
                    // toast is shown and the screen stays open.
                    if (selected.size() > 1) {
                        returnSelected(selected);
                        finish();
                    } else {
                        if (dataType == 0) {
                            ToastUtils.showToast(R.string.fenix_video_merge_enable);
                        } else {
                            ToastUtils.showToast(R.string.fenix_picture_stitch_enable);
                        }

                    }
                }
            });
            doneView.setVisibility(View.VISIBLE);
            // Starting count comes from the caller's original paths; for example 2 paths with
            // maxCount 9 and maxRestrict on formats the label with (2, 9) and enables the button,
            // while 0 or 1 paths leave it disabled.
            int maxDoneCount = originalMedias != null ? originalMedias.size() : 0;
            if (maxDoneCount > 1) {
                doneView.setEnabled(true);
            } else {
                doneView.setEnabled(false);
            }
            if (maxRestrict) {
                doneView.setText(getString(doneTextRes, maxDoneCount, maxCount));
            } else {
                doneView.setText(getString(doneTextRes, maxDoneCount));
            }
        } else {
            doneView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the items under SELECTED_MEDIAS as VideoItem for type 0 or ImageItem for type 2, then
     * sets RESULT_OK; callers finish afterwards.
     */
    private void returnSelected(List<MediaInfo> medias) {
        Intent data = new Intent();


        if (dataType == 0) {
            data.putParcelableArrayListExtra("SELECTED_MEDIAS", new ArrayList<VideoItem>(castItems(VideoItem.class, medias)));
        } else if (dataType == 2) {
            data.putParcelableArrayListExtra("SELECTED_MEDIAS", new ArrayList<ImageItem>(castItems(ImageItem.class, medias)));
        }

        setResult(Activity.RESULT_OK, data);
    }

    /**
     * Casts each item to the given class and returns a new raw list; an item of another type
     * throws ClassCastException.
     */
    private List castItems(Class<?> itemClass, List<MediaInfo> medias) {
        List result = new ArrayList();
        for (MediaInfo item : medias) {
            result.add(itemClass.cast(item));
        }
        return result;
    }

    // Sizes the folder popup to show at most maxFolderItems rows.
    public void onHide() {
        // Guards against a call made before onCreate builds the adapter.
        if (folderAdapter == null) return;
        int size = folderAdapter.getCount();
        size = size > maxFolderItems ? maxFolderItems : size;
        if (folderPopup != null) {
            folderPopup.setHeight(size * getResources().getDimensionPixelOffset(R.dimen.fenix_picker_item_folder_height));
        }
    }

    @Override
    public void onClick(View v) {
        // Toggles the popup: an open popup is closed, otherwise it is resized, the cover shown and
        // the popup opened.
        if (v == folderButton) {
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            } else {
                // Skips showing on a finishing activity, since a popup cannot be attached to a
                // window that is going away.
                if (onShow() == null || onShow().isFinishing()) return;
                this.onHide();
                setCoverVisible(true);
                folderPopup.show();
            }

        }
    }

    /**
     * A null list hides the folder button; otherwise the done label is refreshed from the
     * fragment's current selection and the list is replaced.
     */
    @Override
    public void onFoldersLoaded(List<MediaFolder<MediaInfo>> folders) {
        if (folders != null) {
            if (maxCount > 1) {
                int maxDoneCount = getSelectionManager().getSelectedCount();
                doneView.setEnabled(maxDoneCount > 1);
                if (maxRestrict) {
                    doneView.setText(getString(doneTextRes, maxDoneCount, maxCount));
                } else {
                    doneView.setText(getString(doneTextRes, maxDoneCount));
                }
            }
            // The list is cleared and refilled in place, so the adapter, which holds the same
            // list, sees the new folders after notifyDataSetChanged.
            this.folders.clear();
            this.folders.addAll(folders);
            folderAdapter.notifyDataSetChanged();
            // The first folder is taken as the one shown; an empty result falls back to the all
            // media title.
            if (folders.size() > 0) {
                MediaFolder<MediaInfo> folder = folders.get(0);
                folderNameView.setText(folder.getName());
                if (TextUtils.isEmpty(toolBarString)) {
                    titleView.setText(folder.getName());
                }
            } else {
                folderNameView.setText(getAllMediaTitle());
                if (TextUtils.isEmpty(toolBarString)) {
                    titleView.setText(getAllMediaTitle());
                }
            }
            // Folder count may have changed, so the popup height is recomputed.
            onHide();
        } else {
            folderButton.setVisibility(View.GONE);
        }
    }

    /**
     * Here checked is the state before the tap, so the count moves opposite to it: with 3
     * selected, checking a fourth gives 3 + 1 = 4, unchecking one gives 3 - 1 = 2.
     */
    @Override
    public boolean onItemChecking(String id, boolean checked, List<MediaInfo> checkedMedias) {
        int add = checked ? -1 : 1;
        final int pre = checkedMedias.size();
        boolean r = false;
        if (selectInterceptor != null) {
            r = selectInterceptor.interrupt(id, checked, checkedMedias);
        }
        // A veto returns false and leaves the done label untouched, so the count shown still
        // matches the selection.
        if (r) {
            return false;
        } else {
            updateDoneText(pre + add);
            return true;
        }
    }

    /**
     * Enables done only above one item and formats the label the same way as in initToolbar and
     * onFoldersLoaded.
     */
    private void updateDoneText(final int pre) {
        doneView.setEnabled(pre > 1);
        if (maxRestrict) {
            doneView.setText(getString(doneTextRes, pre, maxCount));
        } else {
            doneView.setText(getString(doneTextRes, pre));
        }
    }

    @Override
    public boolean onSingleItemChosen(int position, MediaInfo item) {
        // A null item yields an empty list, so the result then carries no items.
        List<MediaInfo> selectedMedias = new ArrayList<>();
        if (item != null) {
            selectedMedias.add(item);
        }
        boolean r = false;
        if (singleSelectInterceptor != null) {
            r = singleSelectInterceptor.interrupt(position, item);
        }
        if (r) {
            return false;
        } else {
            returnSelected(selectedMedias);
            // A single pick ends the picker right after the result is set, unless the interceptor
            // vetoed it.
            finish();//singlePick finish directly
            return true;
        }
    }

    @Override
    public void onPreviewRequested(View view, int index) {
        // Only image mode has a preview; for other types the request is ignored.
        if (dataType == 2) {
            // Single-pick preview is view only; multi-pick preview starts with request code 927
            // and carries the selected paths and maxCount, so the preview can change the
            // selection.
            if (maxCount == 1) {
                ArrayList mediaList = new ArrayList<MediaInfo>(getSelectionManager().getItems());
                MediaPreviewBuilder.builder().setMedias(mediaList).setCurrentItem(index).start(onShow());
            } else {
                ArrayList mediaList = new ArrayList<MediaInfo>(getSelectionManager().getItems());
                ArrayList<String> pathList = new ArrayList<>();
                for (MediaInfo mediaInfo : getSelectionManager().getSelectedItems()) {
                    pathList.add(mediaInfo.getPath());
                }
                MediaPreviewBuilder.builder().setMedias(mediaList).setCurrentItem(index).setMode(1).setPaths(pathList).setMaxCount(maxCount).startForResult(onShow(), 927);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 927 matches the preview started in onPreviewRequested; a null intent means no result
        // data and the selection is kept as is.
        if (requestCode == 927) {
            if (data == null) {
                return;
            }
            List<String> selectedResult = data.getStringArrayListExtra("pathList");
            SelectionManager selectionManager = getSelectionManager();
            // The selection is rebuilt from the returned paths in their order; a path with no
            // matching item is dropped.
            selectionManager.clearSelection();
            for (String path : selectedResult) {
                MediaInfo item = selectionManager.findByPath(path);
                if (item != null) {
                    selectionManager.addSelected(item);
                }
            }
            // The fragment is told about the new selection, and the done label is recounted from
            // what was actually added.
            selectionManager.notifySelectionChanged();
            updateDoneText(selectionManager.getSelectedCount());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interceptors are static, so they are dropped here so they do not outlive this screen; a
        // caller must set them again before each launch.
        singleSelectInterceptor = null;
        selectInterceptor = null;
    }

    /**
     * Valid only once pickerFragment has been found or created in onCreate.
     */
    private SelectionManager getSelectionManager() {
        return pickerFragment.getSelectionManager();
    }

    // Returns this activity.
    public MediaPickerActivity onShow() {
        return this;
    }

    /**
     * Hook that can block a single pick before it returns and finishes the screen.
     */
    public interface SingleSelectInterceptor {
        /**
         * @param position position index
         * @param item     selected item, may be null
         * @return true if you don't want the item to be selected
         */
        boolean interrupt(int position, MediaInfo item);
    }

    /**
     * Hook that can block a multi-select check change before the done count is updated.
     */
    public interface SelectInterceptor {
        /**
         * @param id           item id
         * @param check        true if the item is currently checked, false otherwise
         * @param selectedList selected items
         * @return true if you don't want the item's check state to change
         */
        boolean interrupt(String id, boolean check, List<MediaInfo> selectedList);
    }
}
