/*
 * Shows a full-screen, swipeable preview of one or more image files and puts a toolbar and option
 * bar over it. The paths come either from a single image URI in the launching intent or from a
 * list parked in PathListCache under a key. They are handed to a PreviewFragment, whose page
 * callbacks drive the title, the buttons and the selection badge. In mode 0 the screen offers
 * info, share, delete and edit. In mode 1 it toggles which paths are picked, up to maxCount, and
 * returns them through finish(). While visible it closes certain floating windows, and it reopens
 * the brush window when stopped.
 */
package com.briroro.recorder.components.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.PathListCache;
import com.briroro.recorder.BitmapUtils;
import com.briroro.recorder.MediaPathUtil;
import com.briroro.recorder.MediaInfo;
import com.briroro.recorder.FormatUtils;
import com.briroro.recorder.MainThread;
import com.briroro.recorder.ActionDialog;
import com.briroro.recorder.PreviewFragment;
import com.briroro.recorder.RateManager;
import com.briroro.recorder.ShareDialog;
import com.briroro.recorder.ShareAnalytics;
import com.briroro.recorder.RecordStarter;
import com.briroro.recorder.LiveState;
import com.briroro.recorder.RecordingState2;
import com.briroro.recorder.ShareHelper;
import com.briroro.recorder.FloatingToolbox;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaPreviewActivity extends BaseTrackedActivity {
    /**
     * Upper limit on picks in mode 1, read from the "maxCount" extra; with the default of 0 every
     * pick is refused with a toast.
     */
    private int maxCount;
    /**
     * Read from the "mode" extra, default 0. Mode 0 shows the info button and the
     * share/delete/edit bar; mode 1 shows the selection badge.
     */
    private int mode;
    /**
     * Paths picked in mode 1, in the order they were picked; a path's index plus one is the number
     * shown in the badge.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Set only when the fragment reports a page change, and used as the path the selection badge
     * adds or removes.
     */
    private String currentPath;
    private String fromSource;

    private Toolbar toolbar;

    private View toolbarContainer;
    private LinearLayout optionLayout;
    private TextView titleView;
    private TextView selectCountView;
    /**
     * Slide distance for the chrome animations, loaded in onCreate; it is static, so every
     * instance shares the last value loaded.
     */
    private static float toolbarHeight;

    private PreviewFragment previewFragment;
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String path = getCurrentPath();
            // A match anywhere past the first character counts, e.g. "/sdcard/a.gif" gives index
            // 8, so it is shared as a GIF.
            boolean isGifImage = !TextUtils.isEmpty(path) && path.indexOf(".gif") > 0;
            if (isGifImage) {
                ShareHelper.shareGif(MediaPreviewActivity.this, path, new ShareDialog.ShareListener() {

                    @Override
                    public void onShared(String shareTo, String shareFrom, String launchFrom) {
                        // Both branches log the same way and differ only in the first argument, 3
                        // here and 2 for still images.
                        ShareAnalytics.logShareIconClick(3, shareTo, shareFrom, "image_preview");
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            } else {
                ShareHelper.shareImage(MediaPreviewActivity.this, path, new ShareDialog.ShareListener() {

                    @Override
                    public void onShared(String shareTo, String shareFrom, String launchFrom) {
                        ShareAnalytics.logShareIconClick(2, shareTo, shareFrom, "image_preview");
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops the rate prompt from being shown before the delete dialog opens.
            RateManager.setStarGuideAllowed(false);
            String path = getCurrentPath();
            boolean isGifImage = !TextUtils.isEmpty(path) && path.indexOf(".gif") > 0;

            ShareHelper.deleteImage(MediaPreviewActivity.this, getCurrentPath(), new ActionDialog.DeleteCallback() {
                @Override
                public void onDeleted() {
                    // The callback can arrive after the activity has started closing, so the list
                    // and pager are only touched while it is alive.
                    if (!MediaPreviewActivity.this.isFinishing() && !MediaPreviewActivity.this.isDestroyed()) {
                        // Deleting the last remaining image closes the preview instead of leaving
                        // an empty pager.
                        if (previewFragment.getPathList().size() <= 1) {
                            finish();
                        } else {
                            // The entry is dropped from the fragment's own list, and the adapter
                            // is then told the data set changed so the pager redraws.
                            previewFragment.getPathList().remove(previewFragment.getCurrentPosition());
                            previewFragment.getViewPager().getAdapter().notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RateManager.setStarGuideAllowed(false);
            // The preview closes right after the editor is launched; in mode 1 finish() still
            // returns the current selection.
            ShareHelper.editImage(MediaPreviewActivity.this, getCurrentPath(), 0);
            finish();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared again in onStop.
        LiveState.previewShowing = true;
        closeFloatWindows();
    }

    private void closeFloatWindows() {
        RecordStarter.closeWindow(2);
        // Window 8 stays open while RecordingState2.isLiving is set; windows 2 and 126 are closed
        // in every case.
        if (!RecordingState2.isLiving) {
            RecordStarter.closeWindow(8);
        }
        RecordStarter.closeWindow(126);
    }

    @Override
    public void onStop() {
        super.onStop();
        LiveState.previewShowing = false;
        // Window 126, which onStart closed, is reopened only when the floating toolbox is not
        // already on screen.
        if (!FloatingToolbox.isShowing()) {
            openBrushWindow();
        }
    }

    private void openBrushWindow() {
        Bundle args = new Bundle();
        // Arguments for window 126: its menu is not opened and the brush type is "drag".
        args.putBoolean("open_menu", false);
        args.putString("brush_type", "drag");
        RecordStarter.openWindow(this, 126, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is added before super.onCreate and before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        final String previewPathKey = getIntent().getStringExtra("preview_path_list_key");
        final ArrayList<String> pathList = new ArrayList<>();
        if (!TextUtils.isEmpty(previewPathKey)) {
            // The cached list is copied and its cache entry removed, so the key can be used only
            // once; a recreated activity finds nothing under it.
            ArrayList<String> tmp = PathListCache.get(previewPathKey);
            if (tmp != null) {
                pathList.addAll(tmp);
                PathListCache.remove(previewPathKey);
            }
        }
        toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.fenix_main_tool_bar_height);
        setContentView(R.layout.fenix_picture_preview);

        final int currentItem = getIntent().getIntExtra("current_item", 0);

        MainThread.runInBackground(new Runnable() {
            public void run() {
                // The URI is resolved to a file path off the main thread; the UI work then runs in
                // the posted callback.
                final List<String> list = getImagePathsFromIntent();
                MainThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed while the path was being resolved, so
                        // nothing is set up in that case.
                        if (!MediaPreviewActivity.this.isFinishing() && !MediaPreviewActivity.this.isDestroyed()) {

                            List<String> paths = list;
                            // A path resolved from the intent's own data wins over the cached
                            // list; with neither, the activity finishes.
                            if (paths == null) {
                                paths = pathList;
                            }
                            if (paths == null || paths.isEmpty()) {
                                finish();
                                return;
                            }
                            // The selection extras are read only in mode 1, and before
                            // setupPreview, so that the first page can show its badge.
                            if (mode == 1) {
                                selectedPaths = getIntent().getStringArrayListExtra("paths");
                                maxCount = getIntent().getIntExtra("maxCount", 0);
                            }
                            setupPreview(paths, currentItem);
                        }
                    }
                });

            }
        });

        // The UI-thread callback above reads mode, so these values must already be set by the time
        // it runs.
        fromSource = getIntent().getStringExtra("from");
        mode = getIntent().getIntExtra("mode", 0);
    }

    private void setupPreview(final List<String> pathList, final int currentItem) {
        // The toolbar and option bar are wired first, because the fragment's page callback updates
        // them.
        setupToolbar();
        setupOptionLayout();
        // The null check keeps the fragment from being created and added a second time.
        if (previewFragment == null) {
            previewFragment = PreviewFragment.newInstance(pathList, currentItem);
            previewFragment.setOnPhotoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHide();
                }
            });
            previewFragment.setOnPageSelectListener(new PreviewFragment.PageSelectListener() {
                @Override
                public void onPageSelected(int curPosition) {
                    // Indexes the list given to setupPreview, not the fragment's list that the
                    // delete handler shrinks.
                    currentPath = pathList.get(curPosition);
                    updateOptionsForPath(currentPath);
                    updateSelectionState(currentPath);
                }
            });
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.container, previewFragment).commit();
            // Runs the transaction at once rather than waiting for the queued commit.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void updateOptionsForPath(String path) {
        // Unlike the share and delete handlers, this check uses lastIndexOf; either way any index
        // above 0 marks a GIF.
        boolean isGifImage = !TextUtils.isEmpty(path) && path.lastIndexOf(".gif") > 0;
        if (isGifImage) {
            // GIFs keep share and delete but lose the edit button.
            setOptionVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
        } else {
            setOptionVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        }
    }

    /**
     * Gives a one-item list only for an intent whose MIME type contains "image" (e.g.
     * "image/png"), that has a data URI and that resolves to a path; any other case gives null,
     * which sends onCreate to the cached list.
     */
    private List<String> getImagePathsFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        final String type = intent.getType();
        if (TextUtils.isEmpty(type) || !type.contains("image")) {
            return null;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }
        String singlePath = MediaPathUtil.getFilePath(this, uri);
        if (singlePath == null) {
            return null;
        }
        List<String> oneList = new ArrayList<>();
        oneList.add(singlePath);
        return oneList;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Do not save fragment state so that fragments are not restored
        if (outState != null) {
            // The fragment is then only created by setupPreview, after the paths are loaded.
            outState.remove("android:support:fragments");
        }
    }

    private void setupToolbar() {
        toolbarContainer = findViewById(R.id.fenix_preview_toolbar);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.fenix_preview_toolbar_bg);
        titleView = toolbar.findViewById(R.id.__picker_title);

        toolbar.findViewById(R.id.__picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Mode 0 shows the info button, mode 1 shows the selection badge; any other mode shows
        // neither.
        if (mode == 0) {
            View info = toolbar.findViewById(R.id.__picker_info);
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageInfo(getCurrentPath());
                }
            });
        } else if (mode == 1) {
            selectCountView = toolbar.findViewById(R.id.__picker_selected);
            selectCountView.setVisibility(View.VISIBLE);
            selectCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The badge's selected state, set only by setSelectedState, decides whether
                    // this tap removes or adds the current path.
                    boolean isSelected = selectCountView.isSelected();
                    if (isSelected) {
                        setSelectedState(false, -1);
                    } else {
                        // The new pick would exceed the limit, e.g. maxCount 3 with three paths
                        // picked: 3 + 1 > 3, so a toast is shown and nothing changes.
                        if (selectedPaths.size() + 1 > maxCount) {
                            ToastUtils.showLongToast(getString(R.string.__picker_over_max_count_tips, maxCount));
                            return;
                        }
                        // The new path goes to the end of the list, so its index is the current
                        // size and the badge shows size + 1.
                        setSelectedState(true, selectedPaths.size());
                    }
                    if (isSelected) {
                        selectedPaths.remove(currentPath);
                    } else {
                        selectedPaths.add(currentPath);
                    }
                }
            });
        }

    }

    /**
     * Runs on each page change so the badge matches whether the shown path is in the list, and at
     * which position.
     */
    private void updateSelectionState(String path) {
        if (mode != 1) {
            return;
        }
        if (selectedPaths == null || selectCountView == null) {
            return;
        }
        int index = -1;
        boolean isSelected = false;
        for (String item : selectedPaths) {
            if (TextUtils.equals(item, path)) {
                // The position comes from a second lookup, e.g. for list [a, b, c] and path b the
                // index is 1 and the badge reads "2".
                index = selectedPaths.indexOf(path);
                isSelected = true;
                break;
            }
        }
        setSelectedState(isSelected, index);
    }


    /**
     * Shows the one-based position when selected and blank text otherwise; the selected flag it
     * sets is what the badge tap reads.
     */
    private void setSelectedState(boolean isSelected, int index) {
        if (selectCountView == null) {
            return;
        }
        if (isSelected) {
            selectCountView.setText(String.valueOf(index + 1));
        } else {
            selectCountView.setText("");
        }
        selectCountView.setSelected(isSelected);
    }

    private void showImageInfo(String path) {
        // A null path or a file no longer on disk gives an error toast instead of the dialog.
        if (path == null || !new File(path).exists()) {
            ToastUtils.showLongToast(this, R.string.fenix_image_info_error);
            return;
        }
        CustomDialog.CustomDialogBuilder dialogBuilder = new CustomDialog.CustomDialogBuilder(this);
        dialogBuilder.setTitle(R.string.fenix_image_info);
        TextView textView = new TextView(this);
        textView.setTextSize(13);
        textView.setText(buildImageInfo(path));
        textView.setGravity(Gravity.LEFT);
        dialogBuilder.setView(textView);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setCanceledOnTouchOutside(true);
        dialogBuilder.show();
    }

    private String buildImageInfo(String path) {
        StringBuilder stringBuilder = new StringBuilder();
        MediaInfo imageInfo = BitmapUtils.getImageInfo(path);
        // The text from formatFileSize always gets an "M" appended.
        String size = FormatUtils.formatFileSize(new File(path).length()) + "M";
        String NEW_LINE_BREAK = "\n";
        // A LinkedHashMap keeps the rows in insertion order: location, resolution, size.
        Map<String, String> detailItemList = new LinkedHashMap<>();
        detailItemList.put(getString(R.string.fenix_common_location), path);
        detailItemList.put(getString(R.string.fenix_common_resolution), imageInfo.getWidth() + "x" + imageInfo.getHeight());
        detailItemList.put(getString(R.string.fenix_common_size), size);

        for (String key : detailItemList.keySet()) {
            stringBuilder.append(key)
                    .append(":")
                    .append(" ")
                    .append(detailItemList.get(key))
                    .append(NEW_LINE_BREAK)
                    .append(NEW_LINE_BREAK);
        }
        // Each row ends in two line breaks, so the last two characters are cut to leave no blank
        // tail.
        if (stringBuilder.length() > 2) {
            stringBuilder.replace(stringBuilder.length() - 2, stringBuilder.length(), "");
        }
        return stringBuilder.toString();
    }

    private void setupOptionLayout() {
        // The option bar is only found and wired in mode 0, so optionLayout stays null in any
        // other mode.
        if (mode != 0) {
            return;
        }
        optionLayout = findViewById(R.id.fenix_option_layout);
        optionLayout.setVisibility(View.VISIBLE);
        optionLayout.findViewById(R.id.fenix_picture_share).setOnClickListener(shareClickListener);
        optionLayout.findViewById(R.id.fenix_picture_delete).setOnClickListener(deleteClickListener);
        optionLayout.findViewById(R.id.fenix_picture_edit).setOnClickListener(editClickListener);
    }

    private void setOptionVisibility(int shareVisibility, int deleteVisibility, int editVisibility) {
        // The same mode check guards the optionLayout reads below, since the field is only set in
        // mode 0.
        if (mode != 0) {
            return;
        }
        optionLayout.findViewById(R.id.fenix_picture_share).setVisibility(shareVisibility);
        optionLayout.findViewById(R.id.fenix_picture_delete).setVisibility(deleteVisibility);
        optionLayout.findViewById(R.id.fenix_picture_edit).setVisibility(editVisibility);
    }

    /**
     * Gives "" when the fragment has no paths; otherwise returns the entry at the fragment's
     * current position, in the list the delete handler edits.
     */
    private String getCurrentPath() {
        int position = previewFragment.getCurrentPosition();
        if (previewFragment.getPathList() == null || previewFragment.getPathList().size() <= 0) {
            return "";
        }
        return previewFragment.getPathList().get(position);
    }

    @Override
    public String getPageName() {
        return this.getClass().getName();
    }

    /**
     * Sets the title to the file name without folder or extension, e.g. "/sdcard/shots/cap.png"
     * gives "cap".
     */
    public void onShow() {
        String title = getCurrentPath();
        if (!TextUtils.isEmpty(title)) {
            try {
                // A path with no "." makes the end index -1, the substring call throws, and the
                // title is left as it was.
                title = title.substring(title.lastIndexOf("/") + 1, title.lastIndexOf("."));
                titleView.setText(title);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tapping the photo toggles the chrome, using the toolbar's visibility as the current state.
     */
    public void onHide() {
        if (toolbarContainer.getVisibility() == View.VISIBLE) {
            hideChrome();
        } else {
            showChrome();
        }
    }

    private void hideChrome() {
        AnimatorSet animatorSet = new AnimatorSet();
        // The toolbar slides up by toolbarHeight and is set GONE when the slide ends.
        ObjectAnimator alphaAnimator = createTranslateAnimator(toolbarContainer, 0, -toolbarHeight);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                toolbarContainer.setVisibility(View.GONE);
            }
        });
        // The option bar slides down by the same distance, but only in mode 0, where it exists.
        if (mode == 0) {
            ObjectAnimator optionAnimator = createTranslateAnimator(optionLayout, 0, toolbarHeight);
            optionAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    optionLayout.setVisibility(View.GONE);
                }
            });
            animatorSet.playTogether(alphaAnimator, optionAnimator);
        } else {
            animatorSet.playTogether(alphaAnimator);
        }
        animatorSet.start();
    }

    private void showChrome() {

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator alphaAnimator = createTranslateAnimator(toolbarContainer, -toolbarHeight, 0);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The views are made visible when the slide starts, so the movement back into
                // place can be seen.
                toolbarContainer.setVisibility(View.VISIBLE);
            }
        });
        if (mode == 0) {
            ObjectAnimator optionAnimator = createTranslateAnimator(optionLayout, toolbarHeight, 0);
            optionAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    optionLayout.setVisibility(View.VISIBLE);
                }

            });
            animatorSet.playTogether(alphaAnimator, optionAnimator);
        } else {
            animatorSet.playTogether(alphaAnimator);
        }

        animatorSet.start();
    }

    /**
     * Each slide animates translationY over 300 ms from distanceFrom to distanceTo.
     */
    private ObjectAnimator createTranslateAnimator(View view, float distanceFrom, float distanceTo) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, distanceFrom, distanceTo);
        animator.setDuration(300);
        return animator;
    }

    @Override
    public void finish() {
        // Every way out (back button, last delete, edit) passes through here, so in mode 1 the
        // picked paths are returned under "pathList" with RESULT_OK.
        if (mode == 1 && selectedPaths != null) {
            final Intent intent = new Intent();
            intent.putStringArrayListExtra("pathList", selectedPaths);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        if (previewFragment != null) {
            // The photo click listener refers back to this activity through onHide, so it is
            // cleared from the fragment.
            previewFragment.setOnPhotoClickListener(null);
        }
        // The rate dialog is only tried when the "from" extra was "pictureEdit".
        if (TextUtils.equals(fromSource, "pictureEdit")) {
            RateManager.tryShowRateDialog(this, 251);
        }
        super.onDestroy();
    }
}
