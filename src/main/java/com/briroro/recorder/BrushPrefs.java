/*
 * Stores the brush enabled flag, pen size and color, and the drag button position in the
 * "sp_brush" preferences as a lazily created singleton. Size and color are cached in static
 * fields, where -1 means not loaded yet, and their setters update the cache and storage together.
 * The enabled flag and position are read from storage on every call.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.floatwindow.brush.ColorfulSeekBar;

public class BrushPrefs extends PreferenceStore {
    private static int cachedSize = -1;
    /**
     * -1 is also opaque white (0xFFFFFFFF), so a stored white color is simply reread from storage
     * on each getColor.
     */
    private static int cachedColor = -1;
    private static volatile BrushPrefs instance;

    private Context context;

    /**
     * Double-checked locking on a volatile field; only the first caller's context is used.
     */
    public static BrushPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (BrushPrefs.class) {
                if (instance == null) {
                    instance = new BrushPrefs(context);
                }
            }
        }
        return instance;
    }

    private BrushPrefs(Context context) {
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }
    }


    @Override
    protected SharedPreferences getSharedPreferences() {
        return openPreferences(context, "sp_brush", true);
    }

    public int getSize() {
        if (cachedSize == -1) {
            // Default pen width is 12 dp converted to pixels.
            cachedSize = getInt("size", ColorfulSeekBar.dpToPx(12.0F));
        }
        return cachedSize;
    }

    public void setSize(int size) {
        cachedSize = size;
        putInt("size", size);
    }

    public int getColor() {
        if (cachedColor == -1) {
            cachedColor = getInt("color", context.getResources().getColor(R.color.fenix_colorPrimary));
        }
        return cachedColor;
    }

    public void setColor(int color) {
        cachedColor = color;
        putInt("color", color);
    }

    public boolean isEnabled() {
        return getBoolean("enable", false);
    }

    public void setEnabled(boolean enabled) {
        putBoolean("enable", enabled);
    }

    public int getPositionX(int defaultX) {
        return getInt("positionX", defaultX);
    }

    public void setPositionX(int x) {
        putInt("positionX", x);
    }

    public int getPositionY(int defaultY) {
        return getInt("positionY", defaultY);
    }

    public void setPositionY(int y) {
        putInt("positionY", y);
    }

}
