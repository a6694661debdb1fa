/*
 * Shows the shake-to-stop settings dialog: a switch that turns the feature on or off and a seek
 * bar that sets its sensitivity, both stored through AppSettings. The seek bar maps between a
 * stored sensitivity fraction and a bar size within a radius range read from two dimensions. While
 * the dialog is open and the switch is on, a shake listener tagged sensor_key_setting is
 * registered and stops recording on a shake. Turning the switch off or dismissing the dialog
 * removes it by the same tag.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixSwitchButton;
import com.briroro.recorder.module.floatwindow.brush.ColorfulSeekBar;

public class ShakeSensitivityDialogHelper {
    public void showShakeSensitivityDialog(final Activity activity) {
        // A null activity shows nothing.
        if (activity == null) {
            return;
        }

        View contentView = LayoutInflater.from(activity).inflate(
                R.layout.fenix_settings_shake_sensitivity_dialog, null);

        TextView shakeSensitivityReduce = contentView.findViewById(R.id.shake_sensitivity_reduce);
        shakeSensitivityReduce.setText("- " + activity.getString(R.string.fenix_common_sensitivity));
        TextView shakeSensitivityIncrease = contentView.findViewById(R.id.shake_sensitivity_increase);
        shakeSensitivityIncrease.setText("+ " + activity.getString(R.string.fenix_common_sensitivity));
        final ImageView shakeSensitivityIcon = contentView.findViewById(R.id.shake_sensitivity_icon);
        final TextView shakePrompt = contentView.findViewById(R.id.shake_prompt);
        final ColorfulSeekBar seekBar = contentView.findViewById(R.id.shake_seekbar);
        seekBar.setColor(0xFFFF7E14);
        final Resources resources = activity.getResources();
        final int minSize = resources.getDimensionPixelSize(R.dimen.fenix_shake_sensitivity_seekbar_min_size);
        final int maxSize = resources.getDimensionPixelSize(R.dimen.fenix_shake_sensitivity_seekbar_max_size);
        final Context appContext = activity;
        // The range and initial size are applied 100 ms later on the seek bar's message queue, not
        // during inflation.
        seekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                seekBar.setRadiusRange(minSize, maxSize);
                float sensitivity = AppSettings.getInstance(appContext).getShakeSensitivity();
                // Size is twice the radius: with minSize 10, maxSize 30 and a stored sensitivity
                // of 0.5, the radius is 0.5 * 20 + 10 = 20, so the size is 40.
                seekBar.setSize((sensitivity * (maxSize - minSize) + minSize) * 2);
            }
        }, 100);
        seekBar.setOnSeekBarChangeListener(new ColorfulSeekBar.SeekListener() {
            @Override
            public void onSeekChanged(ColorfulSeekBar seekBar, int radius) {
                // This reverses the mapping above: a reported 40 gives radius 20 and sensitivity
                // (20 - 10) / 20 = 0.5. Integer halving drops the remainder of an odd value, and
                // the float cast makes the division fractional.
                radius /= 2;
                float sensitivity = (float) (radius - minSize) / (maxSize - minSize);
                // The new value goes both to ShakeDetector and to storage, so it applies at once
                // and also persists.
                ShakeDetector.setSensitivity(sensitivity);
                AppSettings.getInstance(appContext).setShakeSensitivity(sensitivity);
            }
        });

        final FenixSwitchButton switchButton = contentView.findViewById(R.id.shake_switch);
        // A tap anywhere in the switch row acts as a tap on the switch.
        contentView.findViewById(R.id.shake_switch_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchButton.performClick();
            }
        });

        // The initial enabled states follow the stored flag, and the listener is registered at
        // once when the flag is on.
        boolean isShakeEnabled = AppSettings.getInstance(activity).isShakeEnabled();
        switchButton.setChecked(isShakeEnabled);
        seekBar.setEnabled(isShakeEnabled);
        shakeSensitivityIcon.setEnabled(isShakeEnabled);
        shakePrompt.setEnabled(isShakeEnabled);
        if (isShakeEnabled) {
            registerShakeSensor();
        }

        switchButton.setOnCheckedChangeListener(new FenixSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(FenixSwitchButton view, boolean isChecked) {
                // Storage and the broadcast change only when the new state differs from the stored
                // one. The enabled states and the listener registration follow isChecked either
                // way.
                if ((AppSettings.getInstance(appContext).isShakeEnabled()) != (isChecked)) {
                    AppSettings.getInstance(appContext).setShakeEnabled(isChecked);
                    Intent intent = new Intent("com.briroro.recorder.action.SHAKE_STOP_REC");
                    LocalBroadcaster.getInstance(FenixRecorderApplication.getAppContext()).sendBroadcast(intent);
                }
                seekBar.setEnabled(isChecked);
                shakeSensitivityIcon.setEnabled(isChecked);
                shakePrompt.setEnabled(isChecked);
                if (isChecked) {
                    registerShakeSensor();
                } else {
                    unregisterShakeSensor();
                }
            }
        });

        int dialogWidth = resources.getDimensionPixelSize(R.dimen.fenix_shake_sensitivity_dialog_width);
        final CustomDialog dialog = new CustomDialog.CustomDialogBuilder(activity).
                setWidth(dialogWidth).
                setTitle(R.string.fenix_setting_shake_to_stop).
                setContentView(contentView).
                setCanceledOnTouchOutside(true).
                setCancelable(true).
                build();
        dialog.setCanceledOnTouchOutside(false);
        // Dismissal always unregisters, so the listener does not outlive the dialog when the
        // switch was left on.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterShakeSensor();
            }
        });
        dialog.show();
    }

    private void registerShakeSensor() {
        // Every registration uses the same tag, which unregisterShakeSensor passes to
        // stopListening.
        ShakeDetector.startListening(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                ScreenUtils.stopRecording(FenixRecorderApplication.getAppContext());
            }

            @Override
            public boolean isActive() {
                // Always reports itself as active.
                return true;
            }

            @Override
            public String getTag() {
                return "sensor_key_setting";
            }
        });
    }

    private void unregisterShakeSensor() {
        ShakeDetector.stopListening("sensor_key_setting");
    }
}
