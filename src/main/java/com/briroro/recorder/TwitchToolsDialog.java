/*
 * Singleton popup listing live tool toggles (camera, live info panel, audio, brush) plus a share
 * action. show builds the dialog on first use and only re-shows it afterwards. The dismiss
 * listener clears the instance and unregisters the local broadcast receiver, so the next show
 * builds a new dialog with fresh switch states. Tapping a row forwards to its switch's
 * performClick, so row and switch share one handler; the handlers apply the change and persist it
 * through TwitchPrefs. The receiver keeps the camera and brush switches in step with changes made
 * elsewhere, and several actions dismiss the dialog.
 */
package com.briroro.recorder;

import android.support.v4.content.LocalBroadcastManager;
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

public class TwitchToolsDialog {
    /**
     * Set by show and cleared by the dismiss listener, so a non-null value means a built dialog
     * that has not been dismissed.
     */
    static volatile TwitchToolsDialog instance;

    private Context context;
    FenixDialog dialog;

    private LinearLayout toolsLayout;
    private View cameraItem;
    private View liveInfoItem;
    private View audioItem;
    private View brushItem;
    private View shareItem;

    private FenixSwitchButton cameraSwitch;
    private FenixSwitchButton liveInfoSwitch;
    private FenixSwitchButton audioSwitch;
    private FenixSwitchButton brushSwitch;

    /**
     * The context passed on the first call is kept by the instance until dismissal; later contexts
     * are ignored while an instance exists.
     */
    public static void show(Context context) {
        if (instance == null) {
            synchronized (TwitchToolsDialog.class) {
                if (instance == null) {
                    instance = new TwitchToolsDialog(context);
                }
            }
        }

        if (instance.dialog != null) {
            instance.dialog.show();
        }
    }

    /**
     * Views must exist before setView, and the receiver registered here is balanced only by the
     * unregister in the dismiss listener.
     */
    TwitchToolsDialog(Context context) {
        this.context = context;
        dialog = new FenixDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseButtonVisible(true);
        dialog.setTitle(context.getString(R.string.fenix_live_tools));
        dialog.setOnDismissListener(new FenixDialog.OnDismissListener() {
            @Override
            public void onDismiss(FenixDialog dialog) {
                // Clearing the singleton is what lets the next show rebuild the dialog with
                // current state.
                instance = null;
                unregisterReceiver();
                Logger.log("fltd", "dialog dismiss");
            }
        });
        initViews(context);
        dialog.setView(toolsLayout);
        registerReceiver();
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        toolsLayout = (LinearLayout) inflater.inflate(R.layout.fenix_live_twitch_live_tool_box_dialog, null);

        cameraItem = toolsLayout.findViewById(R.id.live_tools_item_camera);
        cameraItem.setOnClickListener(itemClickListener);
        liveInfoItem = toolsLayout.findViewById(R.id.live_tools_item_live_info);
        liveInfoItem.setOnClickListener(itemClickListener);
        audioItem = toolsLayout.findViewById(R.id.live_tools_item_audio);
        audioItem.setOnClickListener(itemClickListener);
        brushItem = toolsLayout.findViewById(R.id.live_tools_item_brush);
        brushItem.setOnClickListener(itemClickListener);
        shareItem = toolsLayout.findViewById(R.id.live_tools_item_share);
        shareItem.setOnClickListener(itemClickListener);

        // Initial switch states are read once at build time; later outside changes reach only
        // camera and brush, through stateReceiver.
        cameraSwitch = toolsLayout.findViewById(R.id.live_tools_item_camera_switchbtn);
        cameraSwitch.setChecked(CameraManager.getInstance(context).isOpened());
        liveInfoSwitch = toolsLayout.findViewById(R.id.live_tools_item_live_info_switchbtn);
        liveInfoSwitch.setChecked(isLiveInfoShown(this.context));
        audioSwitch = toolsLayout.findViewById(R.id.live_tools_item_audio_switchbtn);
        audioSwitch.setChecked(isAudioOn(this.context));
        brushSwitch = toolsLayout.findViewById(R.id.live_tools_item_brush_switchbtn);
        brushSwitch.setChecked(BrushManager.isBrushEnabled());

        View mark = toolsLayout.findViewById(R.id.live_tools_item_brush_mark);
        // The brush mark is visible only while the premium gate is on.
        boolean visible = PremiumGate.isPremiumFeatureEnabled();
        mark.setVisibility(visible ? View.VISIBLE : View.GONE);

        cameraSwitch.setOnCheckedChangeListener(this::onCameraSwitchChanged);
        liveInfoSwitch.setOnCheckedChangeListener(new FenixSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(FenixSwitchButton buttonView, boolean isChecked) {
                BaseSettingFragment component = PlatformManager.getChatComponent();

                // Checking shows the info panel (and resumes its viewer count) only while
                // RecordingState2.isLiving; unchecking always hides and stops it. The preference is
                // saved either way.
                if (isChecked) {
                    if (RecordingState2.isLiving) {
                        showInfo(component);
                    }
                } else {
                    component.hideInfo(FenixRecorderApplication.getAppContext());
                    component.onStop(FenixRecorderApplication.getAppContext());
                }

                setLiveInfoShown(TwitchToolsDialog.this.context, isChecked);
            }
        });
        audioSwitch.setOnCheckedChangeListener(new FenixSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(FenixSwitchButton buttonView, boolean isChecked) {
                // Checked means audio on, so the stream is muted with the inverse value.
                PlatformManager.getStreamController().setMute(!isChecked);
                setAudioOn(TwitchToolsDialog.this.context, isChecked);
            }
        });
        // interceptBrushToggle receives the target state before the listener below; see its rules.
        brushSwitch.setClickInterceptor(this::interceptBrushToggle);
        brushSwitch.setOnCheckedChangeListener(new FenixSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(FenixSwitchButton buttonView, boolean isChecked) {
                if (isChecked) {
                    BrushManager.enableBrush(TwitchToolsDialog.this.context);
                    // Turning the brush on also closes this dialog.
                    dismiss();
                } else {
                    BrushManager.disableBrush(TwitchToolsDialog.this.context);
                }
            }
        });
    }

    // Twitch's settings; YoutubeToolsDialog reads and keeps YouTube's.
    boolean isLiveInfoShown(Context context) {
        return TwitchPrefs.getInstance(context).isLiveInfoNotifyEnabled();
    }

    void setLiveInfoShown(Context context, boolean shown) {
        TwitchPrefs.getInstance(context).setLiveInfoNotifyEnabled(shown);
    }

    boolean isAudioOn(Context context) {
        return TwitchPrefs.getInstance(context).isLatencyNotifyEnabled();
    }

    void setAudioOn(Context context, boolean on) {
        TwitchPrefs.getInstance(context).setLatencyNotifyEnabled(on);
    }

    /**
     * Shows the info panel using the application context rather than the dialog's context.
     */
    void showInfo(BaseSettingFragment component) {
        component.showInfo(FenixRecorderApplication.getAppContext());
    }

    String getShareLink(Context context) {
        return TwitchPrefs.getInstance(context).getShareLink();
    }

    /**
     * Source tag passed to share analytics when a share target is chosen.
     */
    String shareSource() {
        return "twitch_tools_dialog";
    }

    private void onCameraSwitchChanged(FenixSwitchButton buttonView, boolean isChecked) {
        // The camera switch drives setBrushOverlayEnabled, then is disabled for 1000 ms;
        // clickCameraSwitch checks isEnabled, so row taps are ignored during that second too.
        setBrushOverlayEnabled(isChecked);
        cameraSwitch.setEnabled(false);
        cameraSwitch.postDelayed(this::enableCameraSwitch, 1000);
    }

    private void enableCameraSwitch() {
        if (dialog != null && cameraSwitch != null) {
            cameraSwitch.setEnabled(true);
        }
    }

    private boolean interceptBrushToggle(boolean toChecked) {
        // Returns true only when the target state is unchecked, the premium gate is on and the
        // user is not premium; it then opens the premium screen with type 0 and source "brush" and
        // dismisses.
        if (!toChecked && PremiumGate.isPremiumFeatureEnabled() && !PremiumGate.isPremium()) {
            PremiumDialogActivity.startWithType(context, 0, "brush");
            dismiss();
            return true;
        }
        return false;
    }

    private void setBrushOverlayEnabled(boolean checked) {
        // Opening also dismisses the dialog; closing leaves it shown.
        if (checked) {
            BrushController.open(FenixRecorderApplication.getAppContext());
            dismiss();
        } else {
            BrushController.close();
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches by view identity against the five row views saved in initViews.
            if (view == liveInfoItem) {
                clickLiveInfoSwitch();
            } else if (view == audioItem) {
                clickAudioSwitch();
            } else if (view == brushItem) {
                clickBrushSwitch();
            } else if (view == shareItem) {
                shareLive();
            } else if (view == cameraItem) {
                clickCameraSwitch();
            }
        }
    };

    private void clickLiveInfoSwitch() {
        if (liveInfoSwitch.isEnabled()) {
            liveInfoSwitch.performClick();
        }
    }

    private void clickCameraSwitch() {
        if (cameraSwitch.isEnabled()) {
            cameraSwitch.performClick();
        }
    }

    private void clickAudioSwitch() {
        if (audioSwitch.isEnabled()) {
            audioSwitch.performClick();
        }
    }

    private void clickBrushSwitch() {
        if (brushItem.isEnabled()) {
            brushSwitch.performClick();
        }
    }

    private void shareLive() {
        String text = buildShareText();
        // Empty text means no share link is saved, so the event is only logged.
        if (TextUtils.isEmpty(text)) {
            Logger.log("Share Live", "Share Live Link is null.");
        } else {
            ShareHelper.shareText(context, text, new ShareDialog.ShareListener() {
                @Override
                public void onShared(String displayName, String packageName, String shareType) {
                    ShareAnalytics.logShareIconClick(5, displayName, packageName, shareSource());
                }

                @Override
                public String resolvePath(String pathToShare, String packageName) {
                    // For this one package the saved share link is passed on instead of the
                    // composed text.
                    if ("com.facebook.orca".equals(packageName)) {
                        return getShareLink(FenixRecorderApplication.getAppContext());
                    }
                    return pathToShare;
                }

                @Override
                public void onCancelled() {
                }
            });
        }
        // Runs whether or not a share sheet was opened.
        dismiss();
    }

    private String buildShareText() {
        String appName = context.getString(com.tencent.bugly.crashreport.R.string.app_name);
        String liveLink = getShareLink(context);

        // Returns null when no link is saved; otherwise it formats the app name and link into the
        // share string.
        if (!TextUtils.isEmpty(liveLink)) {
            return context.getString(R.string.fenix_share_live_stream_detail, appName, liveLink);
        }
        return null;
    }

    private void registerReceiver() {
        // Both actions arrive through LocalBroadcastManager, so only broadcasts sent within this
        // process reach the receiver.
        IntentFilter filter = new IntentFilter("com.briroro.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.equals(action, "com.briroro.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");

                // For open or closed states the switch follows CameraManager's actual state rather
                // than the extra; an error state forces it off.
                if (TextUtils.equals(state, "state_closed") || TextUtils.equals(state, "state_opened")) {
                    boolean cameraOpen = CameraManager.getInstance(context).isOpened();

                    cameraSwitch.setChecked(cameraOpen);
                } else if (TextUtils.equals(state, "state_error")) {
                    cameraSwitch.setChecked(false);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                // A missing extra reads as disabled.
                boolean enabled = intent.getBooleanExtra("extra_brush_enable", false);
                if (brushSwitch != null) {
                    brushSwitch.setChecked(enabled);
                }
            }
        }
    };

    /**
     * Does nothing when no instance exists; a real dismissal fires the listener that clears
     * instance.
     */
    public static void dismiss() {
        if (instance != null) {
            synchronized (TwitchToolsDialog.class) {
                if (instance != null && instance.dialog != null) {
                    instance.dialog.dismiss();
                }
            }
        }
    }
}
