/*
 * Shows a single shared tool panel dialog with camera, audio and brush rows, each paired with a
 * switch. show builds the instance on first use and otherwise shows the existing one again. The
 * constructor inflates the rows, wires their switches to camera, stream mute and brush controls,
 * then registers a receiver that keeps the camera and brush switches in step with state
 * broadcasts. Tapping a row clicks its switch, so the row and the switch share one path. The
 * dismiss listener clears the instance, drops the context and unregisters the receiver, so the
 * next show builds a fresh dialog.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixSwitchButton;
import com.briroro.recorder.components.activities.PremiumDialogActivity;

public class LiveToolsDialog {
	/**
	 * Volatile, so the double-checked null tests in show and dismissInstance see a fully built
	 * instance.
	 */
	private static volatile LiveToolsDialog instance;
	private Context context;
	private FenixDialog dialog;
	private LinearLayout contentLayout;
	private View cameraItem;
	private View audioItem;
	private View brushItem;
	private FenixSwitchButton cameraSwitch;
	private FenixSwitchButton audioSwitch;
	private FenixSwitchButton brushSwitch;
	/**
	 * One listener serves all three rows and picks the action by comparing the clicked view with
	 * the stored row references.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == audioItem) {
				toggleAudio();
			} else if (v == brushItem) {
				toggleBrush();
			} else if (v == cameraItem) {
				toggleCamera();
			}
		}
	};
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Opened and closed states re-read the real camera state from CameraManager instead of
			// trusting the extra; an error forces the switch off, and any other state value leaves
			// it as it is.
			if (TextUtils.equals(action, "com.briroro.recorder.action.CAMERA_STATE_CHANGED")) {
				String state = intent.getStringExtra("state");
				if (TextUtils.equals(state, "state_closed") ||
						TextUtils.equals(state, "state_opened")) {
					cameraSwitch.setChecked(CameraManager.getInstance(context).isCameraOpened());
				} else if (TextUtils.equals(state, "state_error")) {
					cameraSwitch.setChecked(false);
				}
			} else if (TextUtils.equals(action, "action_brush_enable_change")) {
				// A broadcast without the extra reads as false and turns the switch off.
				boolean enable = intent.getBooleanExtra("extra_brush_enable", false);
				if(brushSwitch != null){
					brushSwitch.setChecked(enable);
				}
			}
		}
	};

	/**
	 * Only the first call's context is used; while an instance exists, later contexts are ignored
	 * and the same dialog is shown again.
	 */
	public static void show(Context context) {
		if (instance == null) {
			synchronized (LiveToolsDialog.class) {
				if (instance == null) {
					instance = new LiveToolsDialog(context);
				}
			}
		}
		if (instance.dialog != null) {
			instance.dialog.show();
		}
	}

	private LiveToolsDialog(Context context) {
		this.context = context;
		dialog = new FenixDialog(context);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelWhenHomeKeyDown(true);
		dialog.setCloseButtonVisible(true);
		dialog.setTitle(this.context.getString(R.string.fenix_live_tools));
		dialog.setOnDismissListener(new FenixDialog.OnDismissListener() {
			@Override
			public void onDismiss(FenixDialog dialog) {
				// Clearing the static instance here lets the next show construct a new dialog with
				// fresh views and a new receiver registration.
				instance = null;
				LiveToolsDialog.this.context = null;
				unregisterReceiver();
				Logger.log("RTMPLiveToolsDialog", "dialog dismiss");
			}
		});
		// Views must exist before setView, and the receiver is registered last because onReceive
		// writes to cameraSwitch and brushSwitch, which are assigned in initViews.
		initViews(context);
		dialog.setView(contentLayout);
		registerReceiver();
	}

	private void initViews(Context context) {
		contentLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.fenix_live_rtmp_live_tool_box_dialog, null);
		cameraItem = contentLayout.findViewById(R.id.live_tools_item_camera);
		cameraItem.setOnClickListener(clickListener);
		audioItem = contentLayout.findViewById(R.id.live_tools_item_audio);
		audioItem.setOnClickListener(clickListener);
		brushItem = contentLayout.findViewById(R.id.live_tools_item_brush);
		brushItem.setOnClickListener(clickListener);
		cameraSwitch = contentLayout.findViewById(R.id.live_tools_item_camera_switchbtn);
		// Each switch starts from current state: camera from CameraManager, audio from
		// RtmpPreferences (true when unset), brush from BrushManager.
		cameraSwitch.setChecked(CameraManager.getInstance(context).isCameraOpened());
		audioSwitch = contentLayout.findViewById(R.id.live_tools_item_audio_switchbtn);
		audioSwitch.setChecked(RtmpPreferences.getInstance(this.context).isLiveAudioEnabled());
		brushSwitch = contentLayout.findViewById(R.id.live_tools_item_brush_switchbtn);
		brushSwitch.setChecked(BrushManager.isBrushEnabled());
		View mark = contentLayout.findViewById(R.id.live_tools_item_brush_mark);
		// The premium mark is shown only while premium gating is on.
		mark.setVisibility(PremiumGate.isPremiumFeatureEnabled() ? View.VISIBLE : View.GONE);
		cameraSwitch.setOnCheckedChangeListener(this::onCameraSwitchChanged);
		audioSwitch.setOnCheckedChangeListener(new FenixSwitchButton.OnCheckedChangeListener() {
			@Override
			public void onChecked(FenixSwitchButton button, boolean checked) {
				// Unchecked mutes the stream, and the choice is saved so the next dialog starts
				// from it.
				PlatformManager.getStreamController().setMute(!checked);
				RtmpPreferences.getInstance(LiveToolsDialog.this.context).setLiveAudioEnabled(checked);
			}
		});
		brushSwitch.setClickInterceptor(this::checkBrushPremium);
		brushSwitch.setOnCheckedChangeListener(new FenixSwitchButton.OnCheckedChangeListener() {
			@Override
			public void onChecked(FenixSwitchButton button, boolean checked) {
				if(checked){
					// Turning the brush on also dismisses the whole panel.
					BrushManager.enableBrush(LiveToolsDialog.this.context);
					LiveToolsDialog.dismissInstance();
				}else{
					BrushManager.disableBrush(LiveToolsDialog.this.context);
				}
			}
		});
	}

	/**
	 * Passes the new state to applyAudioEnabled, then disables the switch for 1000 ms; because
	 * toggleCamera only clicks an enabled switch, row taps within that second are dropped as well.
	 */
	private void onCameraSwitchChanged(FenixSwitchButton button, boolean checked) {
		applyAudioEnabled(checked);
		cameraSwitch.setEnabled(false);
		cameraSwitch.postDelayed(this::enableCameraSwitch, 1000L);
	}

	private void enableCameraSwitch() {
		if (dialog != null && cameraSwitch != null) {
			cameraSwitch.setEnabled(true);
		}
	}

	// Returns true to block turning the brush on when premium is required.
	private boolean checkBrushPremium(boolean checked) {
		// With false passed, premium gating on and no premium, opens the premium screen with type
		// 0 and source "brush", dismisses this panel and returns true; every other case returns
		// false.
		if (!checked && PremiumGate.isPremiumFeatureEnabled() && !PremiumGate.isPremium()) {
			PremiumDialogActivity.startWithType(context, 0, "brush");
			dismissInstance();
			return true;
		}
		return false;
	}

	private void applyAudioEnabled(boolean enabled) {
		// True shows BrushController with the application context rather than this dialog's
		// context and dismisses the panel; false hides it.
		if (enabled) {
			BrushController.show(FenixRecorderApplication.getAppContext());
			dismissInstance();
		} else {
			BrushController.hide();
		}
	}

	private void toggleCamera() {
		if (cameraSwitch.isEnabled()) {
			cameraSwitch.performClick();
		}
	}

	private void toggleAudio() {
		if (audioSwitch.isEnabled()) {
			audioSwitch.performClick();
		}
	}

	private void toggleBrush() {
		if (brushItem.isEnabled()) {
			brushSwitch.performClick();
		}
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter("com.briroro.recorder.action.CAMERA_STATE_CHANGED");
		intentFilter.addAction("action_brush_enable_change");
		BroadcastHelper.getInstance(context).registerReceiver(stateReceiver, intentFilter);
	}

	private void unregisterReceiver() {
		BroadcastHelper.getInstance(context).unregisterReceiver(stateReceiver);
	}

	/**
	 * Does not clear instance itself; only the dismiss listener set in the constructor does that.
	 * With no instance it does nothing.
	 */
	public static void dismissInstance() {
		if(instance != null){
			synchronized (LiveToolsDialog.class) {
				if(instance != null && instance.dialog != null){
					instance.dialog.dismiss();
				}
			}
		}
	}
}
