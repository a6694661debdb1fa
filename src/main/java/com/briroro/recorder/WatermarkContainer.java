/*
 * A FrameLayout that holds the watermark views plus a list of their item infos, appended, inserted
 * and removed together with the children. It ignores its parent's size requests. Each measure
 * recomputes a fixed frame from the screen size and the full-screen, landscape and unified-layout
 * flags, refreshes the background and makes every child measure again. New text and image items
 * get a starting position chosen from the current child count. Edits find views by item id and set
 * a dirty flag that isItemDragging reports.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatermarkContainer extends FrameLayout {

    @SuppressWarnings("unused")
    public WatermarkContainer(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    public WatermarkContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        itemInfos = new ArrayList<>();
        updateScreenSizes();
        // updateScreenSizes must run first because getBgDrawable, reached through
        // setBGByOrientation, reads screenWidth, screenHeight and landscapeHeight.
        setBGByOrientation(Analytics.getOrientation());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateScreenSizes();
        setBGByOrientation(Analytics.getOrientation());
        setMeasuredDimension(layoutWidth, layoutHeight);
        // forceLayout clears each child's cached measurement, so its onMeasure runs again and
        // picks up the new frame and scale even when the spec below has not changed.
        forceChildrenLayout();
        // Children get exact specs of the whole frame; TextWatermarkView ignores them and sizes
        // itself.
        measureChildren(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY));
    }

    private void forceChildrenLayout() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            childAt.forceLayout();
        }
    }

    private int layoutWidth, layoutHeight;
    private int screenWidth, screenHeight;
    private int portraitWidth, portraitHeight;
    private int landscapeWidth, landscapeHeight;
    private Context context;

    /**
     * Outside full screen every frame size comes from r = width / height. For 1080x2160 (r = 0.5):
     * landscapeWidth 540, landscapeHeight 270, portraitWidth 1080, portraitHeight 540. So
     * landscape non-unified layout is 270 wide by 540 tall, and any other layout 1080 by 540. In
     * full screen the layout is the whole screen and these four keep their previous values.
     */
    private void updateScreenSizes() {
        screenWidth = DeviceInfo.getScreenWidth(getContext());
        screenHeight = DeviceInfo.getScreenHeight(getContext());
        boolean fullScreen = Analytics.isFullScreen();
        if (fullScreen) {
            layoutHeight = screenHeight;
            layoutWidth = screenWidth;
        } else {
            //init sizes
            landscapeWidth = (int) (screenWidth * (screenWidth * 1.0f / screenHeight));
            landscapeHeight = (int) (landscapeWidth * (screenWidth * 1.0f / screenHeight));
            portraitWidth = screenWidth;
            portraitHeight = (int) (portraitWidth * (screenWidth * 1.0f / screenHeight));
            if (Analytics.isLandscape() && !Analytics.isUnifiedLayout()) {
                layoutHeight = landscapeWidth;
                layoutWidth = landscapeHeight;
            } else {
                layoutHeight = portraitHeight;
                layoutWidth = portraitWidth;
            }
        }
    }

    private List<BaseItemInfo> itemInfos;


    public List<BaseItemInfo> getItemInfos() {
        return itemInfos;
    }

    public void clearItems() {
        itemInfos.clear();
        removeAllViews();
    }

    /**
     * Only TextItemInfo and DeleteConfirmEvent entries are rebuilt; other types and empty-text
     * items are dropped. Null leaves the current items in place. The argument must not be the list
     * from getItemInfos, since clearItems empties it before the loop reads it.
     */
    public void setItems(List<BaseItemInfo> itemInfos) {
        if (itemInfos == null) {
            return;
        }
        clearItems();
        for (BaseItemInfo itemInfo : itemInfos) {
            if (itemInfo instanceof TextItemInfo) {
                addTextInfo((TextItemInfo) itemInfo);
            } else if (itemInfo instanceof DeleteConfirmEvent) {
                addImageInfo((DeleteConfirmEvent) itemInfo);
            }
        }
    }

    /**
     * Null or empty text returns null and changes nothing. The position is set before addView
     * because updatePercentages picks the corner from the current child count.
     */
    public TextItemInfo addTextItem(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        dirty = true;
        TextItemInfo textItemInfo = new TextItemInfo();
        textItemInfo.text = text;
        textItemInfo.textSize = ScreenUtils.spToPx(getContext(), 20.0f);
        textItemInfo.textColor = Color.WHITE;
        textItemInfo.id = Analytics.nextItemId();
        TextWatermarkView itemView = new TextWatermarkView(context, textItemInfo, this);
        Dimension vSize = new Dimension(0, 0);
        Dimension hSize = new Dimension(0, 0);
        measureTextItem(textItemInfo, vSize, hSize);
        updatePercentages(vSize.getWidth(), vSize.getHeight(), hSize.getWidth(), hSize.getHeight(), textItemInfo);
        itemView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(itemView);
        itemInfos.add(textItemInfo);
        return textItemInfo;
    }

    /**
     * @param vSize 均为输出参数
     * @param hSize
     */
    private void measureTextItem(TextItemInfo textItemInfo, Dimension vSize, Dimension hSize) {
        // Measures the text once per frame, scaling the size by frame height over screen width. In
        // the 1080x2160 example the scales are 0.25 (landscapeHeight 270) and 0.5 (portraitHeight
        // 540), so 40 px text is measured at 10 px and 20 px. Width is the widest line and height
        // the total of the newline-split lines. Null text is replaced with "" in the item itself.
        if (vSize == null || hSize == null) {
            throw new IllegalArgumentException("vSize or hSize must NOT null...");
        }
        if (textItemInfo.text == null) {
            textItemInfo.text = "";
        }
        float textSize = textItemInfo.textSize;
        TextPaint textPaint = new TextPaint();
        String[] textSplits = textItemInfo.text.split("\n");
        float scale;
        int s_h;
        int h = landscapeHeight;
        s_h = DeviceInfo.getScreenWidth(getContext());
        scale = h * 1.0f / s_h;
        textPaint.setTextSize(textSize * scale);
        vSize.setWidth((int) TextMeasureUtil.measureMaxWidth(textSplits, textPaint, 0.0f));
        vSize.setHeight((int) TextMeasureUtil.measureTotalHeight(textSplits, textPaint, 0.0f));
        h = portraitHeight;
        scale = h * 1.0f / s_h;
        textPaint.setTextSize(textSize * scale);
        hSize.setWidth((int) TextMeasureUtil.measureMaxWidth(textSplits, textPaint, 0.0f));
        hSize.setHeight((int) TextMeasureUtil.measureTotalHeight(textSplits, textPaint, 0.0f));
    }

    /**
     * use to restore
     */
    public TextItemInfo addTextInfo(TextItemInfo textItemInfo) {
        // Unlike addTextItem, keeps the positions already stored in the info and does not mark the
        // container dirty.
        if (textItemInfo == null || TextUtils.isEmpty(textItemInfo.text)) {
            return null;
        }
        TextWatermarkView itemView = new TextWatermarkView(context, textItemInfo, this);
        itemView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(itemView);
        itemInfos.add(textItemInfo);
        return textItemInfo;
    }

    /**
     * Only the first child with the id changes; an unknown id does nothing and leaves dirty as it
     * was.
     */
    public void setItemTextSize(int id, float textSize) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof TextWatermarkView) {
                TextWatermarkView textView = (TextWatermarkView) view;
                TextItemInfo textItemInfo = textView.getInfo();
                if (textItemInfo != null && textItemInfo.id == id) {
                    dirty = true;
                    textView.setTextSize(textSize);
                    break;
                }
            }
        }
    }

    public void setItemTextColor(int id, int textColor) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof TextWatermarkView) {
                TextWatermarkView textView = (TextWatermarkView) view;
                TextItemInfo textItemInfo = textView.getInfo();
                if (textItemInfo != null && textItemInfo.id == id) {
                    dirty = true;
                    textView.setTextColor(textColor);
                    break;
                }
            }
        }
    }

    /**
     * Null text throws from TextWatermarkView.setText after dirty is already set.
     */
    public void setItemText(int id, String text) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof TextWatermarkView) {
                TextWatermarkView textView = (TextWatermarkView) view;
                TextItemInfo textItemInfo = textView.getInfo();
                if (textItemInfo != null && textItemInfo.id == id) {
                    dirty = true;
                    textView.setText(text);
                    break;
                }
            }
        }
    }

    /**
     * Turns the image's size ratios into pixel sizes in each frame, then places it by the same
     * rule as text.
     */
    private void computeItemPosition(float scaleX, float scaleY, BaseItemInfo itemInfo) {
        //影响布局因素：中心点scale、布局尺寸大小、layoutDirection。
        //锁定像素点坐标，通过更改视图布局参数（中心百分点位置scale），确保以布局中心点通过scale完成初始布局
        //centerScaleX * 布局宽度 - 0.5 * view.width() = view的起始位置x
        int vItemWidth = (int) (landscapeHeight * scaleX);
        int vItemHeight = (int) (landscapeWidth * scaleY);
        int hItemWidth = (int) (portraitHeight * scaleX);
        int hItemHeight = (int) (portraitWidth * scaleY);
        updatePercentages(vItemWidth, vItemHeight, hItemWidth, hItemHeight, itemInfo);
    }

    /**
     * Picks the start position from the child count before the new view is added. The first goes
     * top-left, the second bottom-left and the third top-right; every later one is centered. Half
     * the item size is the offset, so its edge meets the frame edge. Example: portrait frame
     * 1080x540 and a 200x40 first item give centers 100 / 1080 ≈ 0.093 and 20 / 540 ≈ 0.037.
     * Removing items changes which corner the next one gets.
     */
    private void updatePercentages(int vItemWidth, int vItemHeight, int hItemWidth, int hItemHeight, BaseItemInfo itemInfo) {
        int addCount = getChildCount() + 1;
        float offsetX = vItemWidth * 1.0f / 2;
        float offsetY = vItemHeight * 1.0f / 2;
        float offsetXH = hItemWidth * 1.0f / 2;
        float offsetYH = hItemHeight * 1.0f / 2;
        boolean unifiedLayout = Analytics.isUnifiedLayout();
        if (addCount == 1) {
            //左上
            itemInfo.portraitCenterX = offsetXH / portraitWidth;
            itemInfo.portraitCenterY = offsetYH / portraitHeight;
            if (unifiedLayout) {
                itemInfo.landscapeCenterX = itemInfo.portraitCenterX;
                itemInfo.landscapeCenterY = itemInfo.portraitCenterY;
            } else {
                // The landscape frame is landscapeHeight wide and landscapeWidth tall, matching
                // the layout set in updateScreenSizes.
                itemInfo.landscapeCenterX = offsetX / landscapeHeight;
                itemInfo.landscapeCenterY = offsetY / landscapeWidth;
            }
        } else if (addCount == 2) {
            //左下
            itemInfo.portraitCenterX = offsetXH / portraitWidth;
            itemInfo.portraitCenterY = (portraitHeight - offsetYH) / portraitHeight;
            if (unifiedLayout) {
                itemInfo.landscapeCenterX = itemInfo.portraitCenterX;
                itemInfo.landscapeCenterY = itemInfo.portraitCenterY;
            } else {
                itemInfo.landscapeCenterX = offsetX / landscapeHeight;
                itemInfo.landscapeCenterY = (landscapeWidth - offsetY) / landscapeWidth;
            }
        } else if (addCount == 3) {
            //右上
            itemInfo.portraitCenterX = (portraitWidth - offsetXH) / portraitWidth;
            itemInfo.portraitCenterY = offsetYH / portraitHeight;
            if (unifiedLayout) {
                itemInfo.landscapeCenterX = itemInfo.portraitCenterX;
                itemInfo.landscapeCenterY = itemInfo.portraitCenterY;
            } else {
                itemInfo.landscapeCenterX = (landscapeHeight - offsetX) / landscapeHeight;
                itemInfo.landscapeCenterY = offsetY / landscapeWidth;
            }
        } else {
            itemInfo.landscapeCenterX = 0.5f;
            itemInfo.landscapeCenterY = 0.5f;
            itemInfo.portraitCenterX = 0.5f;
            itemInfo.portraitCenterY = 0.5f;
        }
    }

    /**
     * @param scaleX percentage of total width
     * @param scaleY percentage of total height
     */
    public DeleteConfirmEvent addImageItem(String imgFile, float scaleX, float scaleY, int position, int id) {
        // An empty path or a file that does not exist returns null with nothing added.
        if (TextUtils.isEmpty(imgFile) || !new File(imgFile).exists()) {
            return null;
        }
        dirty = true;
        DeleteConfirmEvent deleteConfirmEvent = new DeleteConfirmEvent();
        deleteConfirmEvent.path = imgFile;
        deleteConfirmEvent.widthRatio = scaleX;
        deleteConfirmEvent.heightRatio = scaleY;
        deleteConfirmEvent.id = id;
        computeItemPosition(scaleX, scaleY, deleteConfirmEvent);
        return insertImageInfo(deleteConfirmEvent, position);
    }

    /**
     * @param scaleX percentage of total width
     * @param scaleY percentage of total height
     */
    @SuppressWarnings("unused")
    public DeleteConfirmEvent addImageItem(String imgFile, float scaleX, float scaleY, int position) {
        return addImageItem(imgFile, scaleX, scaleY, position, Analytics.nextItemId());
    }

    /**
     * @param scaleX percentage of total width
     * @param scaleY percentage of total height
     */
    @SuppressWarnings("unused")
    public DeleteConfirmEvent addImageItem(String imgFile, float scaleX, float scaleY) {
        dirty = true;
        // -1 appends after all existing items.
        return addImageItem(imgFile, scaleX, scaleY, -1);
    }

    /**
     * use to restore
     */
    public DeleteConfirmEvent addImageInfo(DeleteConfirmEvent deleteConfirmEvent) {
        return insertImageInfo(deleteConfirmEvent, -1);
    }

    /**
     * use to restore
     */
    public DeleteConfirmEvent insertImageInfo(DeleteConfirmEvent deleteConfirmEvent, int position) {
        // Null info or an empty path adds nothing. A non-negative position is used as both the
        // child index and the list index, so it must not exceed the current item count.
        if (deleteConfirmEvent == null || TextUtils.isEmpty(deleteConfirmEvent.path)) {
            return null;
        }
        ImageWatermarkView imageItem = new ImageWatermarkView(context, deleteConfirmEvent, this);
        if (position < 0) {
            addView(imageItem);
            itemInfos.add(deleteConfirmEvent);
        } else {
            addView(imageItem, position);
            itemInfos.add(position, deleteConfirmEvent);
        }
        return deleteConfirmEvent;
    }

    /**
     * Stores scaleX and scaleY as the image's widthRatio and heightRatio and has the view refresh
     * its size; the stored center is not changed.
     */
    public void setImageCenter(float scaleX, float scaleY, int id) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof ImageWatermarkView) {
                ImageWatermarkView imageView = (ImageWatermarkView) view;
                DeleteConfirmEvent deleteConfirmEvent = imageView.getInfo();
                if (deleteConfirmEvent != null && deleteConfirmEvent.id == id) {
                    dirty = true;
                    imageView.getInfo().widthRatio = scaleX;
                    imageView.getInfo().heightRatio = scaleY;
                    imageView.refreshSize();
                    break;
                }
            }
        }
    }

    /**
     * Returns the child index the item had, or -1 if no text or image view has the id. remove
     * takes the object, dropping the first entry equal to it.
     */
    public int removeItem(int id) {
        int removePos = -1;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            BaseItemInfo info = null;
            if (view instanceof TextWatermarkView) {
                info = ((TextWatermarkView) view).getInfo();
            } else if (view instanceof ImageWatermarkView) {
                info = ((ImageWatermarkView) view).getInfo();
            }
            if (info != null && info.id == id) {
                removePos = i;
                itemInfos.remove(info);
                removeView(view);
                break;
            }
        }
        return removePos;
    }

    /**
     * Set by addTextItem, addImageItem and the item edits, and cleared nowhere in this class; once
     * set, isItemDragging returns true for every id.
     */
    private boolean dirty;

    /**
     * @return whether the item has been dragged or the container was modified
     */
    public boolean isItemDragging(int id) {
        // Returns the matching view's dragging flag or dirty; an unknown id returns dirty alone.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            boolean isDragging = false;
            if (view instanceof TextWatermarkView) {
                TextWatermarkView textView = (TextWatermarkView) view;
                BaseItemInfo info = textView.getInfo();
                if (info != null && info.id == id) {
                    isDragging = textView.isDragging();
                    return isDragging || dirty;
                }
            } else if (view instanceof ImageWatermarkView) {
                ImageWatermarkView imageView = (ImageWatermarkView) view;
                BaseItemInfo info = imageView.getInfo();
                if (info != null && info.id == id) {
                    isDragging = imageView.isDragging();
                    return isDragging || dirty;
                }
            }
        }
        return dirty;
    }

    @SuppressWarnings("unused")
    public BaseItemInfo getItemInfo(int id) {
        for (BaseItemInfo itemInfo : itemInfos) {
            if (itemInfo.id == id) {
                return itemInfo;
            }
        }
        return null;
    }

    /**
     * Every item with a matching id is selected and all others deselected, so an unknown id
     * deselects everything. DraggableWatermarkView ignores touches on unselected items.
     */
    public void selectItem(int id) {
        for (BaseItemInfo itemInfo : itemInfos) {
            if (itemInfo.id == id) {
                itemInfo.selected = true;
            } else {
                itemInfo.selected = false;
            }
        }
    }

    /**
     * The orientation is stored globally, then requestLayout makes onMeasure recompute frame sizes
     * and background for it.
     */
    public void setOrientation(Analytics.Orientation orientation) {
        Analytics.setOrientation(orientation);
        requestLayout();
    }

    private LayerDrawable bgDrawable;

    /**
     * Builds the black-backed layered drawable once, but recomputes the bitmap layer's side insets
     * on every call since screen sizes may change. Outside full screen the bitmap is centered in a
     * strip landscapeHeight wide: (1080 - 270) / 2 = 405 per side in the example.
     */
    private LayerDrawable getBgDrawable() {
        if (bgDrawable == null) {
            ShapeDrawable background = new ShapeDrawable();
            background.getPaint().setColor(Color.BLACK);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fenix_live_reward_info_game_bg_portrait);
            BitmapDrawable mask = new BitmapDrawable(getResources(), bitmap);
            mask.setAntiAlias(true);
            Drawable[] layers = {background, mask};
            bgDrawable = new LayerDrawable(layers);
        }
        final int spacing;
        if (Analytics.isFullScreen()) {
            spacing = (screenWidth - Math.round(screenHeight * 1.0f / screenWidth * screenHeight)) / 2;
            Logger.debug("prsnlzddcrtnvw", "full screen, spacing = " + spacing);
        } else {
            spacing = (screenWidth - landscapeHeight) / 2;
            Logger.debug("prsnlzddcrtnvw", "normal, spacing = " + spacing);
        }
        // Index 1 is the bitmap layer; the black layer stays full size behind it.
        bgDrawable.setLayerInset(1, spacing, 0, spacing, 0);
        return bgDrawable;
    }

    public void refreshOrientation() {
        setOrientation(Analytics.getCurrentOrientation());
    }

    /**
     * Called from the constructor and every measure. HORIZONTAL uses the landscape resource; other
     * orientations use the layered drawable only with a unified layout.
     */
    private void setBGByOrientation(Analytics.Orientation orientation) {
        if (orientation == Analytics.Orientation.HORIZONTAL) {
            setBackgroundResource(R.drawable.fenix_live_reward_info_game_bg_land);
        } else {
            if (Analytics.isUnifiedLayout()) {
                setBackground(getBgDrawable());
            } else {
                setBackgroundResource(R.drawable.fenix_live_reward_info_game_bg_portrait);
            }
        }
    }
}
