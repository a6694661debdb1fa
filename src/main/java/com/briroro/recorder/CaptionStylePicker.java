/*
 * Builds a colour and font picker panel once, and lets callers place it in a container, show it in
 * colour-only or colour-and-font mode, and receive picks through one StylePickListener. The panel
 * is inflated with no parent and starts hidden, so attachTo must add it to a container and a show
 * method must make it visible before the user sees it. Colour changes update the two preview
 * swatches and then reach the listener; font picks are forwarded as they arrive.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.caption.renderview.ColorPreviewView;
import com.briroro.recorder.main.videos.merge.functions.caption.renderview.ColorView;
import com.briroro.recorder.main.videos.merge.functions.caption.renderview.font.FontView;

public class CaptionStylePicker {
    private final Context context;
    /**
     * Inflated root of the panel; it is the only view moved between containers.
     */
    private final ViewGroup pickerRoot;
    private final ColorView colorView;
    private FontView fontView;
    /**
     * Container currently holding pickerRoot, or null when detached; attachTo uses it to remove
     * the panel from its old parent.
     */
    private ViewGroup container;
    private StylePickListener listener;
    private int cursorMarginBottom;

    public CaptionStylePicker(Context context) {
        this.context = context;
        this.cursorMarginBottom = context.getResources()
                .getDimensionPixelSize(R.dimen.color_picker_cursor_margin_bottom);
        // With a null parent no layout params come from a parent here; they are set explicitly at
        // the end of the constructor.
        ViewGroup root = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.fenix_video_edit_caption_text_color_picker_layout, null);
        root.setVisibility(View.GONE);

        // cursor and pickedColor are effectively final locals, captured by the anonymous listeners
        // below.
        ColorPreviewView cursor = root.findViewById(R.id.color_picker_cursor);
        // Both previews get the same 1.5 dp edge line and colour; only the cursor gets a tail.
        cursor.setEdgeLineWidth(ScreenUtils.dpToPx(this.context, 1.5F));
        cursor.setEdgeLineColor(this.context.getResources()
                .getColor(R.color.fenix_cloud_video_item_disabled_color));
        cursor.enableTail();

        ColorPreviewView pickedColor = root.findViewById(R.id.picked_color);
        pickedColor.setEdgeLineWidth(ScreenUtils.dpToPx(this.context, 1.5F));
        pickedColor.setEdgeLineColor(this.context.getResources()
                .getColor(R.color.fenix_cloud_video_item_disabled_color));

        this.colorView = root.findViewById(R.id.color_picker);
        this.colorView.setShowCursor(true);
        this.colorView.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onColorChanging(int newColor, boolean fromUser) {
                // Each colour step updates both previews before the listener hears of it; with no
                // listener set, only the previews change.
                cursor.setPreviewColor(newColor);
                pickedColor.setPreviewColor(newColor);
                if (CaptionStylePicker.this.listener != null) {
                    CaptionStylePicker.this.listener.onColorChanged(newColor);
                }

            }

            @Override
            public void onColorChosen(int color, boolean fromUser) {
            }
        });
        this.colorView.setOnPressDownListener(new ColorView.ColorTouchListener() {
            @Override
            public void onPressDown(int inX, int inY) {
                // On press the cursor is placed, made visible, shifted down by its own height,
                // then animated back to zero so it slides up into view.
                this.moveCursorTo(inX);
                cursor.setVisibility(View.VISIBLE);
                cursor.setTranslationY((float) cursor.getHeight());
                cursor.animate().translationY(0.0F).start();
            }

            @Override
            public void onPressMove(int inX, int inY) {
                this.moveCursorTo(inX);
            }

            @Override
            public void onPressUp(int inX, int inY) {
                this.moveCursorTo(inX);
                // INVISIBLE hides the cursor but, unlike GONE, keeps its layout space.
                cursor.setVisibility(View.INVISIBLE);
            }

            // Keeps the preview cursor horizontally centred on the touch point.
            void moveCursorTo(int offsetX) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cursor.getLayoutParams();
                // For example, a touch at x 300 with a cursor 40 px wide gives a left margin of
                // 280.
                lp.leftMargin = offsetX - cursor.getWidth() / 2;
                cursor.setLayoutParams(lp);
            }
        });
        this.fontView = root.findViewById(R.id.fontPicker);
        this.fontView.setOnFontPickerClickListener(new FontView.FontPickListener() {
            @Override
            public void onFontPicked(FontItem info) {
                if (CaptionStylePicker.this.listener != null) {
                    CaptionStylePicker.this.listener.onFontChanged(info);
                }

            }
        });
        // Both sizes are MATCH_PARENT, so the picker fills whatever container it
        // joins.
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.pickerRoot = root;
    }

    public void setTypefaceName(String typefaceName) {
        this.fontView.setSelectedTypeface(typefaceName);
    }

    public void attachTo(ViewGroup container) {
        // A null container is ignored. The panel is removed from any previous container first, as
        // Android refuses to add a view that already has a parent.
        if (container == null) {
            return;
        }

        if (this.container != null) {
            this.container.removeView(this.pickerRoot);
        }

        container.addView(this.pickerRoot);
        this.container = container;
    }

    public void detachFrom(ViewGroup container) {
        // Removes the panel from the given container and forgets the stored one, even if the two
        // differ; a null container does nothing.
        if (container == null) {
            return;
        }

        container.removeView(this.pickerRoot);
        this.container = null;
    }

    public void showWithStyle(int color, String typefaceName) {
        // Full mode: the panel and font list become visible, then the colour picker and font
        // selection move to the given style.
        this.pickerRoot.setVisibility(View.VISIBLE);
        this.fontView.setVisibility(View.VISIBLE);
        this.colorView.setColor(color);
        this.fontView.setSelectedTypeface(typefaceName);
    }

    public void showWithColor(int color) {
        this.pickerRoot.setVisibility(View.VISIBLE);
        // showWithStyle sets the font list back to visible.
        this.fontView.setVisibility(View.GONE);
        this.colorView.setColor(color);
    }

    public void setStyleListener(StylePickListener listener) {
        this.listener = listener;
    }

    public FontItem getDefaultFont() {
        // CaptionWallController uses this as the font for captions created while no item is
        // focused.
        return this.fontView.getDefaultTypefaceWrapper();
    }

    public interface StylePickListener {
        void onColorChanged(int color);

        void onFontChanged(FontItem font);
    }
}
