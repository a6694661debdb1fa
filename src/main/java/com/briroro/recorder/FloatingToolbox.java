/*
 * Shows one floating toolbox dialog whose rows are on/off switches for recording tools:
 * screenshot, camera, GIF, show-touches on older Android, brush and watermark. The static show and
 * hide calls work on one shared instance. Dismissing the dialog clears that instance and
 * unregisters its broadcast receiver, so the next show builds fresh rows from the current
 * settings. Each row is a map with loosely typed keys that ToolboxAdapter reads when it binds. A
 * click interceptor can send a toggle to a permission request or a premium screen, and a change
 * listener applies the setting. A local broadcast receiver keeps the switches in step with changes
 * made elsewhere by writing into the row maps at fixed positions.
 */
package com.briroro.recorder;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixSwitchButton;
import com.briroro.recorder.components.activities.PremiumDialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloatingToolbox {
    /**
     * Volatile is what makes the double-checked locking in show work: another thread sees either
     * null or a fully constructed toolbox.
     */
    private static volatile FloatingToolbox instance;
    /**
     * Static and separate from the instance. show sets it true; hide and the dismiss handler set
     * it false. ToolboxDataCallback reads it to drop responses that arrive after the toolbox has
     * closed.
     */
    static boolean showing;
    final Context context;

    private FenixDialog dialog;
    private RecyclerView recyclerView;
    /**
     * Package-private together with items, so ToolboxDataCallback can rebuild the rows and push
     * them into this adapter.
     */
    ToolboxAdapter adapter;
    List<Map<String, Object>> items;

    public static void show(Context context) {
        if (instance == null) { //如果实例为空则需要进行初始化
            synchronized (FloatingToolbox.class) {
                //二次检查，以保证实例真的是空的
                if (instance == null) {
                    //确定实例为空之后才进行初始化
                    instance = new FloatingToolbox(context);
                }
            }
        }
        // Calling show while the toolbox is already up reuses the same instance and shows its
        // dialog again.
        if (instance.dialog != null) {
            instance.dialog.show();
            showing = true;
        }
    }

    /**
     * Does not clear the instance itself. That happens in onDialogDismissed, which is registered
     * as the dialog's dismiss listener.
     */
    public static void hide() {
        if (instance != null && instance.dialog != null) {
            instance.dialog.dismiss();
            showing = false;
        }
    }

    public static boolean isShowing() {
        return showing;
    }

    //构造方法被设定为private，不对外界开放
    private FloatingToolbox(Context context) {
        this.context = context;
        dialog = new FenixDialog(context);
        dialog.setTitle(context.getResources().getString(R.string.fenix_record_toolbox));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelWhenHomeKeyDown(true);
        dialog.setCloseButtonVisible(true);
        // Ties the instance's lifetime to the dialog: once it is dismissed, the static instance is
        // dropped and the receivers are removed.
        dialog.setOnDismissListener(closedDialog -> onDialogDismissed(closedDialog));
        recyclerView = new RecyclerView(context);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        items = buildItems(context.getResources());
        adapter = new ToolboxAdapter(items);
        recyclerView.setAdapter(adapter);
        dialog.setView(recyclerView);
        // Each new instance registers its own receiver. The matching unregister happens only in
        // onDialogDismissed, so every instance that is shown must be dismissed to release its
        // receiver.
        registerReceivers();
    }

    /**
     * After this runs, a static hide does nothing until show is called again, and that show builds
     * a new toolbox with rows read fresh from the settings.
     */
    private void onDialogDismissed(FenixDialog dialog) {
        Logger.d("ToolsDialog", "toolbox dismiss");
        showing = false;
        instance = null;
        unregisterReceivers();
    }

    /**
     * Starts through the application context rather than the dialog's context, then closes the
     * toolbox.
     */
    private void launchCameraAndHide() {
        BrushController.start(FenixRecorderApplication.getAppContext());
        hide();
    }

    /**
     * Each row map uses the keys whitch (row id), icon, text, switch (initial Boolean state),
     * mark_visible, and optionally interceptor and listener. Row order is fixed: screenshot 0,
     * camera 1, GIF 2, show-touches 3 only below API 23, then brush (3 or 4) and watermark (4 or
     * 5). stateReceiver updates rows by these positions, so any reordering must be mirrored there.
     * No row sets style or red_dot_visible, so the adapter treats every row as a switch row with
     * no red dot.
     */
    List<Map<String, Object>> buildItems(Resources res) {
        List<Map<String, Object>> mapList = new ArrayList<>();
        Map<String, Object> map;
        //截图开关
        map = new HashMap<>();
        map.put("whitch", "screenshot");
        map.put("icon", res.getDrawable(R.drawable.fenix_live_tools_screenshot_selector));
        map.put("text", res.getString(R.string.fenix_common_screenshot));
        map.put("switch", ScreenshotPrefs.getInstance(context).isEnabled());
        map.put("mark_visible", false);
        // Screenshot and GIF rows carry only an interceptor. Their change handling comes from the
        // animated listeners the adapter attaches, chosen by whitch.
        map.put("interceptor", (FenixSwitchButton.ClickInterceptor) isChecked -> handleScreenshotToggle(isChecked));
        mapList.add(map);
        //相机开关
        map = new HashMap<>();
        map.put("whitch", "camera");
        map.put("icon", res.getDrawable(R.drawable.fenix_camera_selector));
        map.put("text", res.getString(R.string.fenix_guide_camera));
        // The camera row's initial state comes from BrushController's enabled flag.
        map.put("switch", BrushController.getInstance(FenixRecorderApplication.getAppContext()).isEnabled());
        map.put("mark_visible", false);
        map.put("listener", (FenixSwitchButton.OnCheckedChangeListener) (button, isChecked) -> onCameraChecked(button, isChecked));
        mapList.add(map);
        //GIF开关
        map = new HashMap<>();
        map.put("whitch", "gif");
        map.put("icon", res.getDrawable(R.drawable.fenix_rec_gifrecord_selector));
        map.put("text", res.getString(R.string.fenix_gif_recorder));
        map.put("switch", GifFloatWindowManager.isGifEnabled());
        map.put("mark_visible", false);
        map.put("interceptor", (FenixSwitchButton.ClickInterceptor) isChecked -> handleGifToggle(isChecked));
        mapList.add(map);
        // Show-touches is offered only below API 23 (Android M). On newer devices every later row
        // moves up one position.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //显示触碰开关
            map = new HashMap<>();
            map.put("whitch", "touch");
            map.put("icon", res.getDrawable(R.drawable.fenix_rec_tools_showtouch_selector));
            map.put("text", res.getString(R.string.fenix_setting_show_touches));
            map.put("switch", SettingsMenuBuilder.isShowTouchEnabled());
            map.put("mark_visible", false);
            map.put("listener", (FenixSwitchButton.OnCheckedChangeListener) (button, isChecked) -> onShowTouchChecked(button, isChecked));
            mapList.add(map);
        }
        //涂鸦开关
        map = new HashMap<>();
        map.put("whitch", "brush");
        map.put("icon", res.getDrawable(R.drawable.fenix_tools_brush_selector));
        map.put("text", res.getString(R.string.fenix_settings_brush));
        map.put("switch", BrushManager.isBrushEnabled());
        // Brush and watermark show the mark icon whenever premium gating is enabled, whether or
        // not the user is premium.
        map.put("mark_visible", PremiumGate.isPremiumFeatureEnabled());
        map.put("interceptor", (FenixSwitchButton.ClickInterceptor) isChecked -> handleBrushToggle(isChecked));
        map.put("listener", (FenixSwitchButton.OnCheckedChangeListener) (button, isChecked) -> onBrushChecked(button, isChecked));
        mapList.add(map);

        //水印开关
        map = new HashMap<>();
        map.put("whitch", "watermark");
        map.put("icon", res.getDrawable(R.drawable.fenix_tools_watermark_selector));
        map.put("text", res.getString(R.string.fenix_watermark));
        map.put("switch", AppSettings.getInstance(context).isWatermarkEnabled());
        map.put("mark_visible", PremiumGate.isPremiumFeatureEnabled());
        map.put("interceptor", (FenixSwitchButton.ClickInterceptor) isChecked -> handleWatermarkToggle(isChecked));
        map.put("listener", (FenixSwitchButton.OnCheckedChangeListener) (button, isChecked) -> onWatermarkChecked(button, isChecked));
        mapList.add(map);
        return mapList;
    }

    /**
     * Acts only when the value passed in is false and storage permission is missing. It then
     * requests the permission, routes the result to startScreenshotService, closes the toolbox and
     * returns true. In every other case it returns false.
     */
    private boolean handleScreenshotToggle(boolean isShow) {
        if (!isShow) {
            if (!PermissionEntry.checkAllGranted(context, PermissionType.PermissionGroups.storage)) {
                PermissionHelper.requestPermissions(context, granted -> startScreenshotService(granted), "record_tools_screenshot", PermissionType.PermissionGroups.storage);
                hide();
                return true;
            }
        }
        return false;
    }

    /**
     * Only a grant does anything; a denial leaves the screenshot tool off.
     */
    private void startScreenshotService(boolean isGranted) {
        if (isGranted) {
            ScreenshotFloatManager.enable(context);
        }
    }

    /**
     * On: start the camera and close the toolbox. Off: stop it. CameraSwitchListener wraps this
     * and blocks the switch for a second after each change.
     */
    private void onCameraChecked(FenixSwitchButton view, boolean isShow) {
        if (isShow) {
            launchCameraAndHide();
        } else {
            BrushController.stop();
        }
    }

    private boolean handleGifToggle(boolean isShow) {
        if (!isShow) {
            if (!PermissionEntry.checkAllGranted(context, PermissionType.PermissionGroups.storage)) {
                // Same flow as the screenshot row, but tagged record_tools_gif, and a grant
                // enables the GIF float window.
                PermissionHelper.requestPermissions(context, granted -> startGifRecording(granted), "record_tools_gif", PermissionType.PermissionGroups.storage);
                hide();
                return true;
            }
        }
        return false;
    }

    private void startGifRecording(boolean isGranted) {
        if (isGranted) {
            GifFloatWindowManager.enableGif(context);
        }
    }

    /**
     * The stored preference always follows the switch, but the show_touches value is 1 only while
     * a recording is running. For example, turning the switch on while idle stores true but writes
     * 0. A broadcast then announces the new state in every case.
     */
    private void onShowTouchChecked(FenixSwitchButton view, boolean isShow) {
        SettingsMenuBuilder.setShowTouchEnabled(isShow);
        if (isShow && RecordManager.getInstance(FenixRecorderApplication.getAppContext()).isRecording()) {
            SettingsStore.putInt(context, "show_touches", 1);
        } else {
            SettingsStore.putInt(context, "show_touches", 0);
        }

        Intent intent = new Intent("action_show_touch_enable_change");
        intent.putExtra("extra_show_touch_enable", isShow);
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Brush gates when the value passed in is false, while watermark gates when it is true. Either
     * way, gating applies only while premium gating is enabled and the user is not premium: the
     * premium screen opens, the toolbox closes, and the method returns true.
     */
    private boolean handleBrushToggle(boolean isShow) {
        if (!isShow && PremiumGate.isPremiumFeatureEnabled()) {
            if (!PremiumGate.isPremium()) {
                PremiumDialogActivity.startWithType(context, 0, "brush");
                hide();
                return true;
            }
        }
        return false;
    }

    private void onBrushChecked(FenixSwitchButton view, boolean isShow) {
        if (isShow) {
            BrushManager.enableBrush(context);
            hide();
        } else {
            BrushManager.disableBrush(context);
        }
    }

    /**
     * Example: premium gating is on, the user is not premium, and the value passed in is true. The
     * premium screen opens with type remove_watermark and the method returns true; with any other
     * combination it returns false.
     */
    private boolean handleWatermarkToggle(boolean isShow) {
        if (isShow && PremiumGate.isPremiumFeatureEnabled()) {
            if (!PremiumGate.isPremium()) {
                PremiumDialogActivity.startWithType(context, 0, "remove_watermark");
                hide();
                return true;
            }
        }
        return false;
    }

    /**
     * The setting is saved before the broadcast, so a receiver that reads AppSettings sees the
     * new value.
     */
    private void onWatermarkChecked(FenixSwitchButton view, boolean isShow) {
        Logger.d("ToolsDialog", "tool dialog set check:" + isShow);
        saveWatermarkEnabled(isShow);
        broadcastWatermarkChange(isShow);
    }

    private void broadcastWatermarkChange(boolean isAdd) {
        Intent intent = new Intent("action_watermark_enable_change");
        intent.putExtra("extra_watermark_enable", isAdd);
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    private void saveWatermarkEnabled(boolean isAdd) {
        AppSettings.getInstance(context).setWatermarkEnabled(isAdd);
    }

    /**
     * Writes the new state into the row map so a later full bind shows it. It then notifies with a
     * Boolean payload, so the adapter's payload bind only flips the switch and leaves the
     * listeners in place. It does nothing before the adapter is attached, or while there are three
     * rows or fewer.
     */
    private void updateToolSwitch(boolean isOpen, int i) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        if (items != null && items.size() > 3) {
            items.get(i).put("switch", isOpen);
            recyclerView.getAdapter().notifyItemChanged(i, isOpen);
        }
    }


    /**
     * Receivers
     */

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Camera states closed and opened re-read the controller's enabled flag, and an error
            // forces the switch off. Any other state is ignored. The boolean extras of the other
            // actions default to false when missing.
            if (TextUtils.equals(action, "com.briroro.recorder.action.CAMERA_STATE_CHANGED")) {
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed") || TextUtils.equals(state, "state_opened")) {
                    updateToolSwitch(BrushController.getInstance(context).isEnabled(), 1);
                } else if (TextUtils.equals(state, "state_error")) {
                    updateToolSwitch(false, 1);
                }
            } else if (TextUtils.equals(action, "action_brush_enable_change")) {
                boolean isOpen = intent.getBooleanExtra("extra_brush_enable", false);
                // the show-touches item sits before the brush item below API 23
                updateToolSwitch(isOpen, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 4 : 3);
            } else if (TextUtils.equals(action, "action_gif_enable_change")) {
                boolean isOpen = intent.getBooleanExtra("extra_gif_enable", false);
                updateToolSwitch(isOpen, 2);
            } else if (TextUtils.equals(action, "action_screenshot_enable_change")) {
                boolean isOpen = intent.getBooleanExtra("extra_screenshot_enable", false);
                updateToolSwitch(isOpen, 0);
            }
        }
    };

    private void registerReceivers() {
        // These actions must match the ones handled in stateReceiver; an action missing here never
        // reaches onReceive.
        IntentFilter filter = new IntentFilter("com.briroro.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        filter.addAction("action_gif_enable_change");
        filter.addAction("action_screenshot_enable_change");
        BroadcastHelper.getInstance(context).registerReceiver(stateReceiver, filter);
    }

    private void unregisterReceivers() {
        BroadcastHelper.getInstance(context).unregisterReceiver(stateReceiver);
    }


    /**
     * Binds the row maps into row views. It reads keys leniently: a missing mark_visible, style or
     * red_dot_visible falls back to hidden or 0.
     */
    class ToolboxAdapter extends RecyclerView.Adapter<ToolboxAdapter.ToolboxViewHolder> {

        private final List<Map<String, Object>> items;

        private ToolboxAdapter(List<Map<String, Object>> items) {
            this.items = items;
        }

        /**
         * Copies into the adapter's own list after clearing it, so the argument must be a
         * different list object, or it would be emptied first. The row maps themselves are shared
         * by reference with the caller's list.
         */
        public void updateItems(List<Map<String, Object>> items) {
            if (this.items != null) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public ToolboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ToolboxViewHolder(LayoutInflater.from(context).inflate(R.layout.fenix_toolbox_dialog_content_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(ToolboxViewHolder viewHolder, int position, List<Object> payloads) {
            if (!payloads.isEmpty()) {
                viewHolder.switchButton.setChecked((Boolean) payloads.get(0));
            } else {
                onBindViewHolder(viewHolder, position);
            }
        }

        @Override
        public void onBindViewHolder(ToolboxViewHolder viewHolder, int position) {
            Map<String, Object> data = items.get(position);
            viewHolder.iconView.setImageDrawable((Drawable) data.get("icon"));
            viewHolder.titleView.setText((String) data.get("text"));

            Object objIsMarkVisible = data.get("mark_visible");
            boolean isMarkVisible = objIsMarkVisible != null ? (boolean) objIsMarkVisible : false;
            viewHolder.markView.setVisibility(isMarkVisible ? View.VISIBLE : View.GONE);

            Object objStyle = data.get("style");
            int style = objStyle != null ? (int) objStyle : 0;
            Object objHasRedDot = data.get("red_dot_visible");
            boolean hasRedDot = objHasRedDot != null ? (boolean) objHasRedDot : false;
            viewHolder.redDotView.setVisibility(hasRedDot ? View.VISIBLE : View.GONE);
            // Style 0, the only style the built rows use, shows the switch. Any other style shows
            // an arrow and makes the whole row a plain click target.
            if (style == 0) {
                viewHolder.switchButton.setVisibility(View.VISIBLE);
                viewHolder.arrowView.setVisibility(View.GONE);
                // Camera rows carry no interceptor, so null is passed for them.
                viewHolder.switchButton.setClickInterceptor((FenixSwitchButton.ClickInterceptor) data.get("interceptor"));
                // Unboxes the switch key, so every switch-style row must carry a Boolean there.
                viewHolder.switchButton.setChecked((Boolean) data.get("switch"));
                FenixSwitchButton.OnCheckedChangeListener cb = (FenixSwitchButton.OnCheckedChangeListener) data.get("listener");
                // Camera wraps the row's listener with a one-second lock. GIF and screenshot swap
                // in animated listeners anchored on the row icon. Every other row uses its
                // listener directly.
                if (TextUtils.equals((CharSequence) data.get("whitch"), "camera")) {
                    viewHolder.switchButton.setOnCheckedChangeListener(new CameraSwitchListener(viewHolder.switchButton, cb));
                } else if (TextUtils.equals((CharSequence) data.get("whitch"), "gif")) {
                    viewHolder.switchButton.setOnCheckedChangeListener(new GifSwitchListener(viewHolder.iconView));
                } else if (TextUtils.equals((CharSequence) data.get("whitch"), "screenshot")) {
                    viewHolder.switchButton.setOnCheckedChangeListener(new ScreenshotSwitchListener(viewHolder.iconView));
                } else {
                    viewHolder.switchButton.setOnCheckedChangeListener(cb);
                }
                // Tapping anywhere on the row toggles the switch through its normal click path,
                // including its interceptor.
                viewHolder.rowView.setOnClickListener(v -> onSwitchRowClick(viewHolder, v));
            } else {
                viewHolder.switchButton.setVisibility(View.GONE);
                viewHolder.arrowView.setVisibility(View.VISIBLE);
                View.OnClickListener cb = v -> onArrowRowClick(data, viewHolder, v);
                viewHolder.arrowView.setOnClickListener(cb);
                viewHolder.rowView.setOnClickListener(cb);
            }

        }

        private void onSwitchRowClick(ToolboxViewHolder viewHolder, View v) {
            // A disabled switch, such as a camera switch inside its one-second lock, makes row
            // taps do nothing.
            if (viewHolder.switchButton.isEnabled()) {
                viewHolder.switchButton.performClick();
            }
        }

        private void onArrowRowClick(Map<String, Object> data, ToolboxViewHolder viewHolder, View v) {
            // Arrow rows expect their listener key to hold a View.OnClickListener. The red dot is
            // hidden after any tap, even when no listener is set.
            Object objClickListener = data.get("listener");
            if (objClickListener != null) {
                View.OnClickListener cb = (View.OnClickListener) objClickListener;
                cb.onClick(v);
            }
            viewHolder.redDotView.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ToolboxViewHolder extends RecyclerView.ViewHolder {
            private final View rowView;
            private final ImageView iconView;
            private final TextView titleView;
            private final FenixSwitchButton switchButton;
            private final ImageView markView;
            private final ImageView arrowView;
            private final View redDotView;

            private ToolboxViewHolder(View itemView) {
                super(itemView);
                rowView = itemView;
                iconView = itemView.findViewById(R.id.tools_icon);
                titleView = itemView.findViewById(R.id.tools_text);
                switchButton = itemView.findViewById(R.id.tools_switch_btn);
                markView = itemView.findViewById(R.id.tools_mark);
                arrowView = itemView.findViewById(R.id.tools_arrow);
                redDotView = itemView.findViewById(R.id.tools_small_red_dot);
            }
        }


        /**
         * A new instance, with its own full-screen floating window, is created on each full bind
         * of the screenshot row. Turning the switch on plays a short fly-out animation before the
         * floating screenshot tool is enabled.
         */
        class ScreenshotSwitchListener implements FenixSwitchButton.OnCheckedChangeListener {

            private View anchorView;
            private FloatingWindow floatWindow;

            private ImageView animImageView;

            ScreenshotSwitchListener(View anchorView) {
                // This local context serves only the constructor. Inside onChecked, context
                // resolves to the toolbox's own field.
                Context context = anchorView.getContext();
                this.anchorView = anchorView;
                floatWindow = new FloatingWindow(context) {
                    @Override
                    protected String getPageName() {
                        return null;
                    }
                };
                // The window covers the whole screen, so the icon can be placed at the row icon's
                // screen coordinates.
                floatWindow.setHeight(ScreenUtils.getScreenHeight(context));
                floatWindow.setWidth(ScreenUtils.getScreenWidth(context));
                FrameLayout child = new FrameLayout(context);
                child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                animImageView = new ImageView(context);
                animImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                animImageView.setImageResource(R.drawable.fenix_screenshot_float_anim_icon);
                child.addView(animImageView);
                floatWindow.setContent(child);
            }

            @Override
            public void onChecked(FenixSwitchButton view, boolean isChecked) {
                if (isChecked) {
                    Point pos = ScreenUtils.getViewLocation(anchorView);
                    floatWindow.show();
                    Logger.d("ToolsDialog", "x:" + pos.x + " y:" + pos.y);
                    animImageView.setX(pos.x);
                    animImageView.setY(pos.y);
                    animImageView.setVisibility(View.VISIBLE);
                    // Stores x 0 and the row's y as the screenshot tool's saved position, matching
                    // the left-edge end of the animation.
                    ScreenshotFloatManager.setSavedPosition(0, pos.y);
                    ViewPropertyAnimator animator = animImageView.animate();
                    // Translation runs from the x set above to 20, so the icon moves toward the
                    // left edge, where the position is saved.
                    animator.translationX((float) 20);
                    animator.setDuration(500);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Runs only when the animation ends: it removes the animation window,
                            // enables the floating screenshot tool, then closes the toolbox.
                            floatWindow.dismiss();
                            ScreenshotFloatManager.enable(context);
                            hide();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animator.start();
                } else {
                    // Turning off skips the animation and disables the tool at once.
                    ScreenshotFloatManager.disable(context);
                }
            }
        }

        /**
         * Forwards each change to the wrapped listener, then disables the given view, which is the
         * switch itself, for 1000 ms. This blocks both direct and row taps during that time.
         */
        class CameraSwitchListener implements FenixSwitchButton.OnCheckedChangeListener {
            private final View anchorView;
            private final FenixSwitchButton.OnCheckedChangeListener listener;

            CameraSwitchListener(View anchorView, FenixSwitchButton.OnCheckedChangeListener listener) {
                this.anchorView = anchorView;
                this.listener = listener;
            }

            @Override
            public void onChecked(FenixSwitchButton view, boolean isChecked) {
                this.listener.onChecked(view, isChecked);
                anchorView.setEnabled(false);
                // The re-enable is posted on the view's message queue.
                anchorView.postDelayed(() -> reEnableAnchor(), 1000);
            }

            private void reEnableAnchor() {
                anchorView.setEnabled(true);
            }
        }


        /**
         * Mirrors ScreenshotSwitchListener, but its animation content comes from an inflated
         * layout whose icon is looked up by id. When the animation ends it saves the position and
         * enables the GIF window instead.
         */
        class GifSwitchListener implements FenixSwitchButton.OnCheckedChangeListener {

            private View anchorView;
            private FloatingWindow floatWindow;

            private ImageView animImageView;


            GifSwitchListener(View anchorView) {
                Context context = anchorView.getContext();
                this.anchorView = anchorView;
                floatWindow = new FloatingWindow(context) {
                    @Override
                    protected String getPageName() {
                        return null;
                    }
                };
                floatWindow.setHeight(ScreenUtils.getScreenHeight(context));
                floatWindow.setWidth(ScreenUtils.getScreenWidth(context));
                View gifAnimationView = LayoutInflater.from(context).inflate(R.layout.fenix_layout_gif_float_anim, null);
                gifAnimationView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The icon view must exist in the layout, since onChecked positions and animates
                // it without a null check.
                animImageView = gifAnimationView.findViewById(R.id.fenix_gif_icon);
                floatWindow.setContent(gifAnimationView);
            }

            @Override
            public void onChecked(FenixSwitchButton view, boolean isChecked) {
                if (isChecked) {
                    Point pos = ScreenUtils.getViewLocation(anchorView);
                    floatWindow.show();
                    Logger.d("ToolsDialog", "x:" + pos.x + " y:" + pos.y);
                    animImageView.setX(pos.x);
                    animImageView.setY(pos.y);
                    animImageView.setVisibility(View.VISIBLE);
                    GifFloatWindowManager.savePosition(0, pos.y);
                    ViewPropertyAnimator animator = animImageView.animate();
                    // Same move as the screenshot icon: from the row icon's x to 20, over 500 ms.
                    animator.translationX((float) 20);
                    animator.setDuration(500);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            floatWindow.dismiss();
                            // Enables GIF only after the animation; turning off disables it
                            // immediately.
                            GifFloatWindowManager.enableGif(context);
                            hide();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animator.start();
                } else {
                    GifFloatWindowManager.disableGif(context);
                }
            }
        }

    }

}
