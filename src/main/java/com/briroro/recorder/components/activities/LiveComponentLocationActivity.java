/*
 * Lets the user drag live-stream overlay components around a full-screen preview and saves where
 * each one sits. ScreenConfigBuilder packs the launch options into intent extras, and onCreate
 * turns them into a LiveComponentLayoutPresenter. The presenter then calls back through the
 * LiveComponentView methods to place views, toggle orientation or visibility and open the switch
 * dialog. onTouch moves a component while it is dragged and reports its final position to the
 * presenter as fractions of the real display size. Leaving the activity in onStop saves the
 * locations, broadcasts completion and finishes, so the screen never stays in the back stack.
 */
package com.briroro.recorder.components.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.AuthSettingsManager;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.GuideBubbleWindow;
import com.briroro.recorder.LiveComponentLayoutPresenter;
import com.briroro.recorder.LiveComponentSwitchDialog;
import com.briroro.recorder.LiveComponentView;
import com.briroro.recorder.LiveComponentViewAdapter;
import com.briroro.recorder.Logger;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.LiveComponentSettings;
import com.briroro.recorder.YoutubeLiveSettings;
import com.briroro.recorder.base.ui.FontTextView;

import java.util.ArrayList;

public class LiveComponentLocationActivity extends QuitBroadcastActivity implements View.OnTouchListener, LiveComponentView {

    private static final String TAG = "LiveComponentPreviewActivity";

    private int touchDownX;
    private int touchDownY;
    private FontTextView saveButton;
    private ImageView toolsButton;
    private ImageView screenRotateButton;
    private LiveComponentSettings locationProvider;
    private LiveComponentLayoutPresenter toolsPanel;
    private int screenWidth;
    private int screenHeight;
    private int displayWidth;
    private int displayHeight;
    private boolean broadcasterState = false;

    private FrameLayout previewContainer;
    private boolean liveState;

    /**
     * Always reports the fixed affinity "youtube", whichever settings provider the activity later
     * picks.
     */
    @Override
    public String getAffinity() {
        return "youtube";
    }

    /**
     * Fluent launcher whose extra keys match the ones onCreate reads; it writes every key, so the
     * defaults in onCreate only apply if the activity is started some other way.
     */
    public static class ScreenConfigBuilder {

        private ArrayList<Integer> viewIds;
        private boolean isLand;
        private boolean showToUser;
        private boolean screenRotate;
        private boolean transparentBg;
        private boolean autoShowTools;
        private boolean broadcasterStateFlag;
        private boolean liveStateFlag;

        public ScreenConfigBuilder withViewIds(ArrayList<Integer> viewIds) {
            this.viewIds = viewIds;
            return this;
        }

        public ScreenConfigBuilder withScreenRotate(boolean screenRotate) {
            this.screenRotate = screenRotate;
            return this;
        }

        public ScreenConfigBuilder withLand(boolean land) {
            isLand = land;
            return this;
        }

        public ScreenConfigBuilder withTransparentBg(boolean transparentBg) {
            this.transparentBg = transparentBg;
            return this;
        }

        public ScreenConfigBuilder withShowToUser(boolean showToUser) {
            this.showToUser = showToUser;
            return this;
        }

        public ScreenConfigBuilder withAutoShowTools(boolean showTools) {
            this.autoShowTools = showTools;
            return this;
        }

        public ScreenConfigBuilder withBroadcasterState(boolean broadcasterState) {
            this.broadcasterStateFlag = broadcasterState;
            return this;
        }

        public ScreenConfigBuilder withLiveState(boolean liveState) {
            this.liveStateFlag = liveState;
            return this;
        }

        public void start(Context context) {
            Intent intent = new Intent(context, LiveComponentLocationActivity.class);
            // NEW_TASK allows a non-activity Context to launch the screen, and CLEAR_TOP reuses an
            // instance already on the task instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putIntegerArrayListExtra("key_view_id_list", viewIds);
            intent.putExtra("key_is_land", isLand);
            intent.putExtra("show_to_user", showToUser);
            intent.putExtra("key_screen_rotate", screenRotate);
            intent.putExtra("transparent_bg", transparentBg);
            intent.putExtra("autoShowLiveToolsDialog", autoShowTools);
            intent.putExtra("broadcasterState", broadcasterStateFlag);
            intent.putExtra("liveState", liveStateFlag);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the completion broadcast sent in onStop, so listeners see the adjustment
        // session begin and end.
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("action_start_adjust_live_component_location"));
        Intent intent = getIntent();

        // Sizes are read before anything else because the drag bounds in onTouch and the portrait
        // background width in onOrientationChanged depend on them.
        readScreenSize();

        // requestWindowFeature must run before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        broadcasterState = intent.getBooleanExtra("broadcasterState", false);

        // Chooses the provider before the presenter and views exist, because onResume, onHide and
        // updateLocations all read locationProvider.
        initLocationProvider(broadcasterState);

        // Maps key_screen_rotate to setPreviewing (true when absent), key_is_land to setLandscape,
        // transparent_bg to setLocked and show_to_user to setPortrait; a missing key_view_id_list
        // gives null component ids.
        toolsPanel = new LiveComponentLayoutPresenter.LayoutBuilder()
                .setPreviewing(intent.getBooleanExtra("key_screen_rotate", true))
                .setLandscape(intent.getBooleanExtra("key_is_land", false))
                .setLocked(intent.getBooleanExtra("transparent_bg", false))
                .setPortrait(intent.getBooleanExtra("show_to_user", false))
                .setComponentIds(intent.getIntegerArrayListExtra("key_view_id_list"))
                .setBroadcaster(broadcasterState).build(this);

        setContentView(R.layout.fenix_reward_info_display_activity_layout);

        previewContainer = findViewById(R.id.component_container);
        initButtons();
        // Runs after initButtons, so the container and buttons that the presenter's callbacks
        // touch are already looked up.
        toolsPanel.refreshView();
        liveState = intent.getBooleanExtra("liveState", false);
        if (!liveState) {
            // Posting delays the bubbles until the tools button is attached, because the bubbles
            // anchor to it and to the rotate button.
            toolsButton.post(() -> showGuideBubbles());
        }
    }

    private void initLocationProvider(boolean broadcasterState) {
        LiveComponentSettings ytProvider = YoutubeLiveSettings.getInstance
                (this);
        LiveComponentSettings twitchProvider = AuthSettingsManager.getInstance
                (this);
        // A true broadcasterState selects the YouTube settings and false selects the
        // AuthSettingsManager settings; both singletons are fetched either way.
        locationProvider = broadcasterState ? ytProvider : twitchProvider;
    }

    private void readScreenSize() {
        // screenWidth and screenHeight bound dragging in onTouch, while the real (display) sizes
        // are used for saved ratios and the portrait background.
        screenHeight = DeviceInfo.getScreenHeight(this);
        screenWidth = DeviceInfo.getScreenWidth(this);
        displayWidth = DeviceInfo.getRealScreenWidth(this);
        displayHeight = DeviceInfo.getRealScreenHeight(this);
        Logger.log(TAG, "sw=" + displayWidth + ",sh=" + displayHeight);
    }

    private void initButtons() {
        saveButton = findViewById(R.id.btn_save);
        toolsButton = findViewById(R.id.btn_tools);
        screenRotateButton = findViewById(R.id.btn_screen_rotate);
        saveButton.setOnClickListener(this::onSaveClick);
        toolsButton.setOnClickListener(this::onToolsClick);
        screenRotateButton.setOnClickListener(this::onRotateClick);

        // When the launcher asked for it, the tools panel is refreshed as soon as the buttons are
        // wired, without waiting for a click.
        boolean autoShowTools = getIntent().getBooleanExtra("autoShowLiveToolsDialog", false);
        if (autoShowTools) {
            toolsPanel.refreshPanel();
        }
    }

    private void onSaveClick(View v) {
        finish();
    }

    private void onToolsClick(View v) {
        toolsPanel.refreshPanel();
        Analytics2.reportToolsClick(broadcasterState, liveState);
    }

    private void onRotateClick(View v) {
        toolsPanel.onStart();
        Analytics2.reportRotateClick(broadcasterState, liveState);
    }

    private void showGuideBubbles() {
        // Returns early unless the app settings allow the guide; after the bubbles are shown,
        // setBubbleShown(false) is written to the same settings.
        if (!AppSettings.getInstance(getApplicationContext()).shouldShowGuide()) {
            return;
        }
        GuideBubbleWindow guideBubbleWindow = new GuideBubbleWindow(this);
        GuideBubbleWindow.GuideItem toolGuide = new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(getString(R.string.fenix_live_tools_display_location_tool_guide_text))
                .gravity(Gravity.LEFT).view(toolsButton).build();
        guideBubbleWindow.addItem(toolGuide);
        GuideBubbleWindow.GuideItem orientationGuide = new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(getString(R.string.fenix_live_tools_display_location_orientation_guide_text))
                .gravity(Gravity.TOP).view(screenRotateButton).build();
        guideBubbleWindow.addItem(orientationGuide);
        guideBubbleWindow.setTouchable(true);
        guideBubbleWindow.show();
        AppSettings.getInstance(this).setBubbleShown(false);
    }

    @Override
    public void removeView(int currentOrientation) {
        setRequestedOrientation(currentOrientation);
    }

    @Override
    public void onOrientationChanged(boolean transparentBg, boolean isLand) {
        LinearLayout componentPreview = findViewById(R.id.component_preview);
        ImageView img = findViewById(R.id.iv_bg);
        if (!transparentBg) {
            img.setVisibility(View.VISIBLE);
            componentPreview.setBackgroundResource(R.color.fenix_black);
            if (!isLand) {
                // Gives the portrait background a 1080:1920 aspect from the real display height,
                // e.g. 2400 * 1080 / 1920 = 1350 px wide, centred.
                int width = displayHeight * 1080 / 1920;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                img.setLayoutParams(params);
                img.setImageResource(R.drawable.fenix_live_reward_info_game_bg_portrait);
            } else {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                img.setLayoutParams(params);
                img.setImageResource(R.drawable.fenix_live_reward_info_game_bg_land);
            }
        } else {
            img.setVisibility(View.GONE);
            componentPreview.setBackgroundResource(R.color.fenix_transparent);
        }
    }

    @Override
    public void onShow() {
        int requestedOrientation = getRequestedOrientation();
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onHide() {
        // Opens the switch dialog on the provider chosen in onCreate.
        LiveComponentSwitchDialog live = new LiveComponentSwitchDialog(locationProvider);
        live.show(this);
    }

    @Override
    public void updateLocations(SparseArray<RectF> locations) {
        boolean isLand = toolsPanel.isLandscape();
        // The first call creates the adapter. Later calls clear the container first so that
        // re-inflating does not add duplicates, then pass the new rectangles to the existing
        // adapter.
        if (componentOverlay == null) {
            componentOverlay = new LiveComponentViewAdapter(this, isLand, locations, locationProvider);
        } else {
            previewContainer.removeAllViews();
            this.componentOverlay.updateLocations(isLand, locations);
        }
        componentOverlay.inflateLocations(view -> addComponentView(view));
    }

    private void addComponentView(View view) {
        // Only focusable component views get the drag listener; the others are added but cannot be
        // moved.
        if (view.isFocusable()) {
            view.setOnTouchListener(this);
        }
        previewContainer.addView(view);
    }

    @Override
    public void setViewVisible(int viewId, boolean visible) {
        // Relies on updateLocations having already run, since that is where componentOverlay is
        // created.
        this.componentOverlay.setItemVisible(viewId, visible);
    }


    /**
     * Created lazily by the first updateLocations call and reused afterwards.
     */
    LiveComponentViewAdapter componentOverlay;

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so visibility broadcasts
        // sent while stopped are not seen.
        registerUpdateReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Component 2 follows the donation-rank setting, and component 4 is shown when either the
        // donation goal or the subscription goal is enabled; it is re-checked on each resume so
        // changes made elsewhere apply.
        toolsPanel.setComponentVisible(2, locationProvider.isDonationRankEnabled());
        toolsPanel.setComponentVisible(4, locationProvider.isDonationGoalEnabled()
                || locationProvider.isSubscriptionGoalEnabled());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterUpdateReceiver();
        // Locations are saved before the completion broadcast so receivers read the final
        // positions; finishing here ends the session whenever the screen leaves the foreground.
        toolsPanel.saveLocations();
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("action_complete_adjust_live_component_location"));
        finish();
    }


    @Override
    public String getPageName() {
        return this.getClass().getName();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Logger.log(TAG, "configuration changed:" + config.orientation);
        // Re-reads sizes so drag bounds and ratios follow the new orientation.
        readScreenSize();
        toolsPanel.setLandscape(config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Logger.log(TAG, "action down");
                // Raw screen coordinates serve as the reference point; each move measures the
                // offset from the previous event, not from the first touch.
                touchDownX = (int) event.getRawX();
                touchDownY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) event.getRawX() - touchDownX;
                int dy = (int) event.getRawY() - touchDownY;
                Logger.log(TAG, "action move dx:" + dx + ",dy:" + dy);
                int left = v.getLeft() + dx;
                int top = v.getTop() + dy;
                int right = v.getWidth() + left;
                // The clamp runs right edge first, then left, so a view wider than the screen ends
                // at left 0. Example: width 1080, view 200 wide, left 950 gives right 1150, so
                // left becomes 880.
                if (right >= screenWidth) {
                    left = screenWidth - v.getWidth();
                }
                if (left <= 0) {
                    left = 0;
                }
                int bottom = v.getHeight() + top;
                if (bottom >= screenHeight) {
                    top = screenHeight - v.getHeight();
                }

                if (top <= 0) {
                    top = 0;
                }

                Logger.log(TAG, "l:" + left + ",r:" + (v.getWidth() + left) + ",t:" + top + ",b:" + (v.getHeight() + top));

                // layout() moves the view at once but does not survive a later layout pass;
                // ACTION_UP pins the position with margins.
                v.layout(left, top, left + v.getWidth(), top + v.getHeight());
                // Resetting the reference keeps each move delta incremental.
                touchDownX = (int) event.getRawX();
                touchDownY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // The position is saved as a fraction of the real display size, e.g. x 540 on a
                // 1080 px display gives 0.5. The view tag must hold the component's Integer id for
                // the cast below.
                float xRatio = v.getX() / displayWidth;
                float yRatio = v.getY() / displayHeight;
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(v.getWidth(),
                                v.getHeight());
                params.leftMargin = (int) v.getX();
                params.topMargin = (int) v.getY();
                v.setLayoutParams(params);
                toolsPanel.updateLocation((int) v.getTag(), xRatio, yRatio);
                break;
        }
        // Consuming every event keeps the gesture routed to this view until it ends.
        return true;
    }

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter("action_update_live_component_location");
        LocalBroadcaster.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    private void unregisterUpdateReceiver() {
        LocalBroadcaster.getInstance(this).unregisterReceiver(updateReceiver);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if ("action_update_live_component_location".equals(intent.getAction())) {
                // A missing view_id falls back to component 1 and a missing view_visible hides it.
                int viewId = intent.getIntExtra("view_id", 1);
                boolean viewVisible = intent.getBooleanExtra("view_visible", false);
                toolsPanel.setComponentVisible(viewId, viewVisible);
            }
        }
    };
}
