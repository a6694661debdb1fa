/*
 * Inflates a playback control bar with back, save and play buttons, a seek bar and two time
 * labels, and drives a MergeRender through it. Once setMediaItem hands over the render, the
 * render's progress callback moves the seek bar and the current-time label. Its status callback
 * records the state and swaps the play icon. A tap on play then pauses or starts the render based
 * on that recorded state. User drags on the seek bar go the other way, seeking the render and
 * updating the label. All times are milliseconds, formatted through one Formatter that writes into
 * a reused StringBuilder.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.Formatter;
import java.util.Locale;

public class EditPreviewController extends ControllerFrameLayout implements SeekBar.OnSeekBarChangeListener, VideoControlListener {

    private ImageView backButton;
    private TextView saveButton;
    private ImageView playButton;
    private SeekBar seekBar;
    private TextView curTimeView;
    private TextView totalTimeView;

    public Context context;

    /**
     * Destination buffer of the Formatter below; formatTime empties it before each use.
     */
    private StringBuilder builder;
    private Formatter formatter;

    private MergeRender render;

    /**
     * Last status reported by the render's status listener; it stays at its default 0 until the
     * first status callback arrives.
     */
    private int playState;

    public EditPreviewController(Context context) {
        this(context, null);
    }

    public EditPreviewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditPreviewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        builder = new StringBuilder();
        formatter = new Formatter(builder, Locale.getDefault());
        // Makes the view apply padding for system bars such as the status bar, so the controls are
        // not drawn beneath them.
        setFitsSystemWindows(true);
        initViews();
    }

    protected void initViews() {
        inflate(context, R.layout.fenix_video_edit_preview_controller_layout, this);
        backButton = findViewById(R.id.media_controller_back);
        saveButton = findViewById(R.id.media_controller_save);
        playButton = findViewById(R.id.media_controller_pause);
        playButton.setOnClickListener(v -> onPlayClick(v));
        seekBar = findViewById(R.id.media_controller_progress);
        seekBar.setOnSeekBarChangeListener(this);
        curTimeView = findViewById(R.id.media_controller_cur_time);
        totalTimeView = findViewById(R.id.media_controller_total_time);
    }

    /**
     * Decides from the cached playState rather than asking the render, so it acts on the last
     * status the render reported; nothing happens before setMediaItem.
     */
    private void onPlayClick(View v) {
        if (render == null) {
            return;
        }
        int status = playState;
        if (status == MergeRender.STATUS_PLAYING) {
            render.pause();
            render.updatePosition();
        } else if (status == MergeRender.STATUS_PAUSED) {
            render.start();
        } else if (status == MergeRender.STATUS_NORMAL) {
            render.start();
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // onRenderProgress moves the bar with setProgress, which also lands here with fromUser
        // false; returning stops those updates from being sent back to the render as seeks.
        if(!fromUser) {
            return;
        }
        // Values outside 0..max are ignored, and so are drags made before a render is attached.
        if (progress < 0 || progress > seekBar.getMax() || render == null) {
            return;
        }
        render.seekToProgress(progress);
        curTimeView.setText(formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The render must not be null. The seek bar's max becomes the total duration in milliseconds,
     * so a progress value is a playback position in milliseconds.
     */
    @Override
    public void setMediaItem(MergeRender render) {
        this.render = render;
        this.render.setProgressListener((progress, fromUser) -> onRenderProgress(progress, fromUser));
        seekBar.setMax((int)this.render.getTotalDuration());
        totalTimeView.setText(formatTime((int) this.render.getTotalDuration()));
       // The status listener is added, not set, so each further call to setMediaItem registers
       // another one on the render.
       this.render.addStatusListener(status -> updatePlayButton(status));

    }

    /**
     * Left empty here; the displayed position follows only the render's progress callback and user
     * drags.
     */
    @Override
    public void setPosition(int position) {

    }

    /**
     * A null listener is ignored and the previous one stays attached.
     */
    public void setOnBackClickListener(View.OnClickListener listener) {
        if (listener != null) {
            backButton.setOnClickListener(listener);
        }
    }

    public void setOnSaveClickListener(View.OnClickListener listener) {
        if (listener != null) {
            saveButton.setOnClickListener(listener);
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the other controls do not shift.
     */
    public void hideSaveButton() {
        saveButton.setVisibility(View.INVISIBLE);

    }

    /**
     * Runs on each render progress report; the setProgress call re-enters onProgressChanged with
     * fromUser false, which returns early.
     */
    private void onRenderProgress(int progress, boolean fromUser) {
        curTimeView.setText(formatTime(progress));
        seekBar.setProgress(progress);
    }

    private void updatePlayButton(int status) {
        // Stored before the icon changes so that the next play tap sees this status.
        playState = status;
        if (status == MergeRender.STATUS_PLAYING) {
            playButton.setImageResource(R.drawable.fenix_media_controller_pause_selector);
        } else if (status == MergeRender.STATUS_PAUSED) {
            playButton.setImageResource(R.drawable.fenix_media_controller_play_selector);
        } else if (status == MergeRender.STATUS_NORMAL) {
            playButton.setImageResource(R.drawable.fenix_media_controller_play_selector);
        }
    }


    /**
     * Produces "m:ss.t" or "h:mm:ss.t" where t is tenths of a second. Example: 3723456 ms gives
     * 3723 s, so seconds 3, minutes 62 % 60 = 2, hours 1, tenths 37234 % 10 = 4, giving
     * "1:02:03.4"; 65432 ms gives "01:05.4".
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        int mils  = (timeMs / 100) % 10;
        // The Formatter appends to builder, so without this reset each result would still contain
        // every earlier string.
        builder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d.%1d", hours, minutes, seconds, mils).toString();
        } else {
            return formatter.format("%02d:%02d.%1d", minutes, seconds, mils).toString();
        }
    }

    public void setSaveButtonText(String text) {
        if(saveButton != null) {
            saveButton.setText(text);
        }

    }

    /**
     * Shows or hides the save, seek bar, back and play controls together; the time labels stay as
     * they are. Hidden controls use INVISIBLE, so they keep their space.
     */
    public void setButtonsEnable(boolean visible) {
        if (visible) {
            saveButton.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);

            backButton.setVisibility(View.VISIBLE);

            playButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.INVISIBLE);

            playButton.setVisibility(View.INVISIBLE);
        }
    }
}
