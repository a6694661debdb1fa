/*
 * Lets the user style one text watermark: change its wording through a separate text-edit screen,
 * pick its color and set its size with a seek bar. Launch extras carry either the id of an
 * existing item or fresh text. When the inherited loading calls onItemsLoaded, currentItem is
 * found or created and the pickers are synced to it. Until then the edit, size, save and back
 * handlers skip their work because currentItem is null. User changes go straight to the inherited
 * itemManager by item id, and OK saves through the premium gate before returning RESULT_OK.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics;
import com.briroro.recorder.BaseActivity;
import com.briroro.recorder.BaseItemInfo;
import com.briroro.recorder.Logger;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.ScreenUtils;
import com.briroro.recorder.TextItemInfo;
import com.briroro.recorder.main.videos.merge.functions.caption.renderview.ColorPreviewView;
import com.briroro.recorder.main.videos.merge.functions.caption.renderview.ColorView;

import java.util.List;

public class WatermarkStyleEditTextActivity extends BaseActivity {
    /**
     * Request code for the text-edit screen; onActivityResult checks it to pick out that screen's
     * result.
     */
    private static final int REQUEST_EDIT_TEXT = 35224;

    /**
     * Item being edited; it stays null until onItemsLoaded runs, and the handlers use that null as
     * a not-ready guard.
     */
    private TextItemInfo currentItem = null;

    private ColorView colorView;
    private TextView textView;
    /**
     * Text shown and passed to the edit screen. It starts as the launch extra, which may be null,
     * and is then replaced by the loaded item's text or the edit screen's result.
     */
    private String currentText = "";
    /**
     * Id of an existing item to edit, or -1 when the screen was opened with text only and a new
     * item must be created.
     */
    private int textId;
    /**
     * Progress at the previous change, used to tell whether the current drag is moving toward
     * larger or smaller sizes.
     */
    private int lastProgress;

    private SeekBar sizeSeekBar;
    private TextView minSizeLabel;
    private TextView maxSizeLabel;

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentItem == null) {
                return;
            }
            // Opens the text editor with the current wording; the answer comes back in
            // onActivityResult under REQUEST_EDIT_TEXT.
            WatermarkTextEditActivity.startWithText(WatermarkStyleEditTextActivity.this, currentText, REQUEST_EDIT_TEXT);
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (currentItem == null) {
                return;
            }
            // Only user drags are written back. The setProgress calls in onItemsLoaded arrive with
            // fromUser false, so syncing the bar from the item does not save the size again.
            if (fromUser) {
                // Highlights the label in the drag direction: a move from 200 to 240 colors the
                // max label, and a drop to 180 colors the min label; equal progress counts as the
                // min side.
                if (progress > lastProgress) {
                    maxSizeLabel.setTextColor(getResources().getColor(R.color.fenix_colorPrimary));
                    minSizeLabel.setTextColor(getResources().getColor(R.color.fenix_head_item_text_color));
                } else {
                    minSizeLabel.setTextColor(getResources().getColor(R.color.fenix_colorPrimary));
                    maxSizeLabel.setTextColor(getResources().getColor(R.color.fenix_head_item_text_color));
                }
                lastProgress = progress;
                // Converts progress to a size, for example 250 to 46, and applies it to the item
                // at once, before any save.
                itemManager.setItemSize(currentItem.id, progressToSize(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Starts the direction check from the position where the drag began.
            lastProgress = seekBar.getProgress();

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Ending the drag sets both labels back to the normal color.
            maxSizeLabel.setTextColor(getResources().getColor(R.color.fenix_head_item_text_color));
            minSizeLabel.setTextColor(getResources().getColor(R.color.fenix_head_item_text_color));
        }
    };
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentItem == null) {
                return;
            }
            // Source label for the gate: the launch 'from' extra, or a default taken from the
            // analytics source when that extra is null or empty.
            String from = fromSource == null || fromSource.equals("") ? getDefaultText(Analytics.getSource()) : fromSource;
            // Saving is not done here directly; saveAndFinish is handed to
            // PremiumGate.runIfPremium together with the source.
            PremiumGate.runIfPremium(WatermarkStyleEditTextActivity.this, () -> saveAndFinish(), from);
        }

        private void saveAndFinish() {
            // Items are saved first, so the caller gets RESULT_OK only after the save call has
            // run.
            saveItems();
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the extras written by startWithText or startWithId; fromSource is an inherited
        // field.
        fromSource = getIntent().getStringExtra("from");
        textId = getIntent().getIntExtra("extra_id", -1);
        currentText = getIntent().getStringExtra("extra_text");
        // Having neither an id nor text is only logged. The screen still opens, and onItemsLoaded
        // creates an item from whatever currentText holds.
        if (textId == -1 && TextUtils.isEmpty(currentText)) {
            Logger.log("no text or id");
        }
        initToolbar();
        View space = new View(this);
        space.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(this, 24)));
        attachView(space);
        setSaveEnabled(true);
        setBodyView(createContentView());
        setHomeAsUpEnabled(true);

    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.fenix_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextView title = findViewById(R.id.fenix_title);
        title.setText(R.string.fenix_text_watermark);

        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back asks before leaving only when an item exists and the inherited
                // isTextChanged reports an edit; otherwise the screen just closes.
                if (currentItem != null && isTextChanged(currentItem.id)) {
                    showDiscardDialog(fromSource);
                } else {
                    finish();
                }
            }
        });
        TextView save = findViewById(R.id.fenix_save);
        save.setVisibility(View.VISIBLE);
        save.setText(R.string.fenix_common_ok);
        save.setOnClickListener(saveClickListener);
    }

    private View createContentView() {

        // Inflated with no parent; setBodyView places the returned view.
        View content = LayoutInflater.from(this).inflate(R.layout.fenix_layout_text_watermark_edit, null);
        textView = content.findViewById(R.id.text_content);
        textView.setText(currentText);
        content.findViewById(R.id.edit_btn).setOnClickListener(editClickListener);

        initColorPicker(content);

        sizeSeekBar = content.findViewById(R.id.text_size_seekbar);
        sizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Progress runs from 0 to 500, the range that sizeToProgress and progressToSize use.
        sizeSeekBar.setMax(500);

        minSizeLabel = content.findViewById(R.id.text_size_min);
        maxSizeLabel = content.findViewById(R.id.text_size_max);
        return content;
    }

    private void initColorPicker(View view) {
        // One gray color is used for the 1 dp outline of both color swatches.
        final int disabledColor = getResources().getColor(R.color.fenix_cloud_video_item_disabled_color);

        final FrameLayout pickerLayout = view.findViewById(R.id.color_picker_container);
        ColorPreviewView pickedColorView = view.findViewById(R.id.picked_color);
        pickedColorView.setEdgeLineColor(disabledColor);
        pickedColorView.setEdgeLineWidth(ScreenUtils.dpToPx(this, 1));

        final ColorPreviewView cursorPreview = view.findViewById(R.id.color_picker_cursor);
        cursorPreview.setEdgeLineColor(disabledColor);
        cursorPreview.setEdgeLineWidth(ScreenUtils.dpToPx(this, 1));
        cursorPreview.enableTail();

        colorView = view.findViewById(R.id.color_picker);
        colorView.setShowCursor(true);
        colorView.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onColorChanging(int color, boolean fromUser) {
                // Both swatches follow the color under the finger, but the item is recolored only
                // for user changes and only once an item exists.
                cursorPreview.setPreviewColor(color);
                pickedColorView.setPreviewColor(color);
                if (currentItem != null && fromUser) {
                    itemManager.setItemColor(currentItem.id, color);
                }
            }

            @Override
            public void onColorChosen(int color, boolean fromUser) {

            }
        });

        colorView.setOnPressDownListener(new ColorView.ColorTouchListener() {
            @Override
            public void onPressDown(int x, int y) {
                // On touch down the cursor preview is placed over the finger and slides up into
                // position from one picker height below.
                moveCursor(x);
                cursorPreview.setVisibility(View.VISIBLE);
                cursorPreview.setTranslationY(colorView.getHeight());
                cursorPreview.animate().translationY(0).start();
            }

            @Override
            public void onPressMove(int x, int y) {
                moveCursor(x);
            }

            @Override
            public void onPressUp(int x, int y) {
                moveCursor(x);
                cursorPreview.setVisibility(View.GONE);
            }

            // Positions the cursor preview horizontally over touch point x, where x is measured in
            // colorView coordinates.
            void moveCursor(int x) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cursorPreview.getLayoutParams();
                // A zero bottom margin means it has not been computed yet. It is then set once, so
                // the preview's bottom sits 2 dp above the y of colorView's point relative to the
                // container.
                if (params.bottomMargin == 0) {
                    // init marginBottom using colorView
                    Point point = ScreenUtils.getRelativePoint(colorView, pickerLayout);
                    params.bottomMargin = pickerLayout.getHeight() - point.y + ScreenUtils.dpToPx(getBaseContext(), 2);
                }
                // Centers the preview on the finger: x 100, colorView left 20 and preview width 40
                // give a margin of 100.
                int leftMargin = x + colorView.getLeft() - cursorPreview.getWidth() / 2;
                // The margin changes only while the preview's right edge stays inside the
                // container; near the right end the last accepted position is kept.
                if (leftMargin + cursorPreview.getWidth() < pickerLayout.getWidth()) {
                    params.leftMargin = leftMargin;
                }
                cursorPreview.setLayoutParams(params);
            }
        });

    }

    @Override
    public void onItemsLoaded(List<BaseItemInfo> list) {
        super.onItemsLoaded(list);
        // A non-negative id means editing an existing item found in the loaded list; otherwise a
        // new item is created from currentText.
        if (textId >= 0) {
            currentItem = (TextItemInfo) findItemById(list, textId);
            textView.setText(currentItem.text);
            currentText = currentItem.text;
            colorView.setColor(currentItem.textColor);
            // The stored size goes through ScreenUtils.getSizeInPx before it is mapped to
            // progress, and the seek bar clamps any result outside 0..500.
            sizeSeekBar.setProgress(sizeToProgress(ScreenUtils.getSizeInPx(this, currentItem.textSize)));
        } else {
            currentItem = itemManager.createItem(currentText);
            colorView.setColor(currentItem.textColor);
            sizeSeekBar.setProgress(sizeToProgress(ScreenUtils.getSizeInPx(this, currentItem.textSize)));
        }
        // The resolved item is marked as the selected watermark through itemManager.
        if (currentItem != null) {
            itemManager.selectWatermark(currentItem.id);
        }
    }

    // Maps a text size in the range 13..80 to seek bar progress 0..500
    private int sizeToProgress(float size) {
        // Example: size 46.5 gives (33.5 / 67) * 500 = 250, 13 gives 0 and 80 gives 500; the cast
        // truncates toward zero.
        return (int) ((size - 13) * 1.0f / 67 * 500);
    }

    // Maps seek bar progress 0..500 back to a text size in the range 13..80
    private int progressToSize(int progress) {
        // Example: progress 250 gives 250 / 500 * 67 + 13 = 46.5, truncated to 46, so a round trip
        // can lose up to one unit of size.
        return (int) (progress * 1.0f / 500 * 67 + 13);
    }

    @Override
    public void onBackPressed() {
        // Reports through the inherited handleBackResult whether the text changed, before the
        // default back handling closes the screen.
        if (currentItem != null) {
            handleBackResult(isTextChanged(currentItem.id));
        }
        super.onBackPressed();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    public static void startWithText(Activity context, String text, String from, int requestCode) {
        Intent intent = new Intent(context, WatermarkStyleEditTextActivity.class);
        intent.putExtra("from", from);
        // The text extra is left out for null, so onCreate then reads currentText as null.
        if (text != null) {
            intent.putExtra("extra_text", text);
        }
        context.startActivityForResult(intent, requestCode);
    }

    public static void startWithId(Activity context, int textId, String from, int requestCode) {
        Intent intent = new Intent(context, WatermarkStyleEditTextActivity.class);
        // No text extra is sent; the text comes from the item found in onItemsLoaded.
        intent.putExtra("extra_id", textId);
        intent.putExtra("from", from);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from the text editor is applied; a cancel leaves the text as it
        // was.
        if (requestCode == REQUEST_EDIT_TEXT && resultCode == RESULT_OK) {
            if (currentItem == null) {
                return;
            }
            currentText = data.getStringExtra(WatermarkTextEditActivity.EXTRA_TEXT);
            // Empty text is logged but is still shown and written to the item.
            if (TextUtils.isEmpty(currentText)) {
                Logger.log("no text");
            }
            textView.setText(currentText);
            itemManager.setItemText(currentItem.id, currentText);
        }
    }

}
