/*
 * A home-screen record button that inflates its layout, turns taps into calls on a
 * RecordStatusPresenter, and redraws itself from that presenter's status callbacks. Taps are
 * ignored when ClickGuard reports a repeat or while RecordingState2.isLiving is set. Status
 * callbacks are moved to the UI thread and cached in recordState. The click handler reads
 * recordState: in state 0 it calls resumeRecording and reports a start, in state 2 it calls
 * pauseRecording and reports a stop. showGuide anchors a guide bubble on this view, and
 * releaseRecorder hands cleanup to the presenter.
 */
package com.briroro.recorder.module.floatwindow.recorder.homepage;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ClickGuard;
import com.briroro.recorder.GuideBubbleWindow;
import com.briroro.recorder.EventTracker;
import com.briroro.recorder.RecordStatusPresenter;
import com.briroro.recorder.RecordingState2;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.TimeFormatUtil;
import com.briroro.recorder.ToastUtils;

public class HomePageRecView extends FrameLayout {
    private TextView timeText;
    private CardView recordCard;
    private View normalButton;
    private View recordingButton;
    private GuideBubbleWindow guideView;
    private RecordStatusPresenter recordController;
    /**
     * Holds the last status received from the presenter and is written only on the UI thread. It
     * starts at 0, so a tap before any callback goes to resumeRecording.
     */
    private int recordState;

    public HomePageRecView(Context context) {
        super(context);
        initViews(context);
    }

    public HomePageRecView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public HomePageRecView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    /**
     * All three constructors end here. The click listener reads recordController only when a tap
     * happens, after the presenter below has been assigned.
     */
    private void initViews(final Context context) {
        inflate(context, R.layout.fenix_homepage_recbtn, this);
        recordCard = findViewById(R.id.fenix_home_recorder_cardview);
        normalButton = findViewById(R.id.fenix_home_recorder_button_normal);
        recordingButton = findViewById(R.id.fenix_home_recorder_button_recording);
        timeText = findViewById(R.id.fenix_home_recorder_time);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The repeat check comes first, so a fast double tap cannot start and then
                // immediately pause.
                if (ClickGuard.isRepeated()) {
                    return;
                } else if (RecordingState2.isLiving) {
                    ToastUtils.showLongToast(R.string.fenix_can_not_record_while_live);
                    return;
                }
                // Statuses 1 and 3 match neither branch, and the status handler also makes the
                // view unclickable for them.
                if (recordState == 0) {
                    recordController.resumeRecording();
                    EventTracker.reportStartRecord("home_record_btn");
                } else if (recordState == 2) {
                    recordController.pauseRecording();
                    EventTracker.reportStopRecord("home_record_btn");
                }
            }
        });
        recordController = new RecordStatusPresenter();
        recordController.setListener(new RecordStatusPresenter.RecordStatusListener() {
            @Override
            public void onStatusChanged(final int status) {
                // The status may arrive off the UI thread, so both the view changes and the
                // recordState write are posted to it.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordState = status;
                        int state = status;
                        // Status 0 resets the timer text to a zero duration, shows the primary
                        // color and switches to the normal button.
                        if (state == 0) {
                            setClickable(true);
                            timeText.setText(TimeFormatUtil.formatDuration(0L));
                            recordCard.setCardBackgroundColor(context.getResources().getColor(R.color.fenix_colorPrimary));
                            normalButton.setVisibility(VISIBLE);
                            recordingButton.setVisibility(GONE);
                        } else if (1 != state && 3 != state) {
                            if (2 == state) {
                                setClickable(true);
                                recordCard.setCardBackgroundColor(context.getResources().getColor(R.color.fenix_home_rec_btn_recording_bg_color));
                                normalButton.setVisibility(GONE);
                                recordingButton.setVisibility(VISIBLE);
                            }
                        } else {
                            setClickable(false);
                        }
                    }
                });
            }

            @Override
            public void onDurationChanged(String durationText) {
                // Sets the text directly, without the UI-thread hop used for status changes.
                timeText.setText(durationText);
            }
        });
    }

    /**
     * The bubble is created once and reused, and each call adds one more item before showing it.
     */
    public void showGuide() {
        Context context = getContext();
        if (guideView == null) {
            guideView = new GuideBubbleWindow(context);
        }
        GuideBubbleWindow.GuideItem item = new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(getResources().getString(R.string.fenix_guide_record_floating_window))
                .gravity(48)
                .maxWidth(getResources().getDimensionPixelOffset(R.dimen.fenix_guide_view_max_width))
                .view(this).build();
        guideView.addItem(item);
        guideView.show();
    }

    /**
     * Release is delegated to the presenter created in initViews.
     */
    public void releaseRecorder() {
        if (recordController != null) {
            recordController.release();
        }
    }

    /**
     * Takes effect only if showGuide has already created the bubble. Before that, the listener is
     * dropped.
     */
    public void setOnDismissListener(GuideBubbleWindow.OnDismissListener onDismissListener) {
        if (guideView != null) {
            guideView.setOnDismissListener(onDismissListener);
        }
    }
}
