package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The preview's mosaic layer: it keeps the clip's mosaics by segment id, shows the one whose
 * segment the position is in, and in edit mode lets the finger paint the selected mosaic's mask.
 */
public class MosaicWall extends OverlayRenderer {
    private final Map<Long, MosaicItem> mosaics = new LinkedHashMap<>();
    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long selectedId = -1;
    private long shownId = -1;
    private boolean editMode;
    private int layerWidth, layerHeight;

    public MosaicWall() {
        brush.setColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        layerWidth = width;
        layerHeight = height;
    }

    public void add(long id) {
        mosaics.put(id, new MosaicItem());
        select(id);
    }

    public void addMosaic(long id, MosaicItem item) {
        if (item != null) {
            mosaics.put(id, item);
        }
    }

    public MosaicItem getMosaic(long id) {
        return mosaics.get(id);
    }

    public int getMosaicCount() {
        return mosaics.size();
    }

    public void remove(long id) {
        mosaics.remove(id);
        if (selectedId == id) {
            selectedId = -1;
        }
        if (shownId == id) {
            hideAllMosaics();
        }
    }

    public void setShape(long id, FocusShape shape) {
        MosaicItem item = mosaics.get(id);
        if (item != null && shape != null) {
            item.shape = shape;
            if (shownId == id) {
                show(item);
            }
        }
    }

    public FocusShape getShape(long id) {
        MosaicItem item = mosaics.get(id);
        return item != null ? item.shape : null;
    }

    public void select(long id) {
        selectedId = id;
        showMosaic(id);
    }

    public void clearSelection() {
        selectedId = -1;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void reset() {
        mosaics.clear();
        selectedId = -1;
        hideAllMosaics();
    }

    public void refresh() {
        if (shownId >= 0 && mosaics.containsKey(shownId)) {
            show(mosaics.get(shownId));
        }
    }

    public void showMosaic(long id) {
        MosaicItem item = mosaics.get(id);
        if (item == null) {
            hideAllMosaics();
            return;
        }
        shownId = id;
        show(item);
    }

    public void hideAllMosaics() {
        shownId = -1;
        show(null);
    }

    private void show(MosaicItem item) {
        final Bitmap mask = item != null && item.bitmap != null ? item.bitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
        final FocusShape shape = item != null ? item.shape : null;
        post(new QueuedTask() {
            @Override
            public void execute() {
                setBitmap(mask, shape);
            }
        });
        requestRender();
    }

    /** In edit mode a drag paints the selected mosaic's mask with a round brush. */
    @Override
    public boolean onTouchEvent(FilterMotionEvent e) {
        MosaicItem item = mosaics.get(selectedId);
        if (!editMode || item == null || item.bitmap == null || layerWidth <= 0 || layerHeight <= 0) {
            return false;
        }
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
            float x = e.getX() * item.bitmap.getWidth() / layerWidth;
            float y = e.getY() * item.bitmap.getHeight() / layerHeight;
            new Canvas(item.bitmap).drawCircle(x, y, item.bitmap.getWidth() / 16f, brush);
            item.drawn = true;
            shownId = selectedId;
            show(item);
        }
        return true;
    }

    @Override
    protected String getLogTag() {
        return "MosaicWall";
    }
}
