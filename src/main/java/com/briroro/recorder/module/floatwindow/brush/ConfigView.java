/*
 * Inflates a brush settings panel holding a color picker, a size seek bar and a close control, and
 * keeps the saved brush preferences in step with what the user picks. While a color is being
 * dragged, it only tints the seek bar. A final color pick or any seek change is first written to
 * BrushPrefs and then passed on to the optional ConfigChangeListener. The stored size and color
 * are pushed back into the seek bar 100 ms after inflation.
 */
package com.briroro.recorder.module.floatwindow.brush;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BrushPrefs;

public class ConfigView extends FrameLayout {

    private ConfigChangeListener configListener;
    private ColorView colorView;
    private View closeView;
    private ColorfulSeekBar seekBar;

    public ConfigView(Context context) {
        super(context);

        initView(context);
    }

    public ConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public ConfigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(final Context context) {
        // Because this view is passed as the root, the layout is attached to it and the returned
        // group is this FrameLayout, so the lookups search the whole panel.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fenix_brush_config_view, this);
        colorView = layout.findViewById(R.id.fenix_brush_config_colorview);
        seekBar = layout.findViewById(R.id.fenix_brush_config_seekbar);
        closeView = layout.findViewById(R.id.fenix_brush_config_close);

        colorView.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onColorChanging(int color) {
                // Only a preview: nothing is saved or reported until onColorPicked fires.
                seekBar.setColor(color);
            }

            @Override
            public void onColorPicked(int color) {
                // The preference is written whether or not a listener is set, so the choice
                // persists even with no one listening.
                BrushPrefs.getInstance(context).setColor(color);
                if (configListener != null) {
                    configListener.onColorChanged(color);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new ColorfulSeekBar.SeekListener() {
            @Override
            public void onSeekChanged(ColorfulSeekBar seekBar, int value) {
                BrushPrefs.getInstance(context).setSize(value);
                if (configListener != null) {
                    configListener.onSizeChanged(value);
                }
            }
        });

        // Runs 100 ms later on the seek bar's queue, after both listeners above are attached; it
        // reads BrushPrefs again at that moment.
        seekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                seekBar.setSize(BrushPrefs.getInstance(context).getSize());
                seekBar.setColor(BrushPrefs.getInstance(context).getColor());
            }
        }, 100);
    }

    public void setOnCloseClickListener(OnClickListener onClickListener) {
        if (closeView != null) {
            closeView.setOnClickListener(onClickListener);
        }
    }

    public void setConfigChangeListener(ConfigChangeListener configChangeListener) {
        // Replaces any earlier listener; passing null stops forwarding but preferences are still
        // saved.
        this.configListener = configChangeListener;
    }


    public interface ConfigChangeListener {
        void onSizeChanged(int size);
        void onColorChanged(int color);
    }
}
