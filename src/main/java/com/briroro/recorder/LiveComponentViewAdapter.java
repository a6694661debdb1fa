/*
 * Builds a preview view for each live overlay component from a map of view id to location rect.
 * Each view is positioned inside a FrameLayout using the screen sizes, and its starting visibility
 * comes from LiveComponentSettings. inflateLocations clears locationViews, creates one
 * LocationItem per id and hands each view to a listener that adds it. setItemVisible later shows
 * or hides items by id through that map. Most rects hold fractions of the real screen size, which
 * are multiplied out and then clamped against the display size, while the chat icon uses its rect
 * as raw pixel margins. The donation rank view invalidates itself every 50 ms while attached to a
 * window.
 */
package com.briroro.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.DonationRankView;
import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.LiveGoalViewGroup;
import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.MessageRemindView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LiveComponentViewAdapter {

    public interface OnInflatedListener {
        void onInflated(View view);
    }

    private LiveComponentSettings settings;
    private Context context;
    private Resources resources;
    /**
     * Keyed by view id: 1 message remind, 2 donation rank, 4 goal, 8 viewer count, 16 chat icon.
     * The message remind rect may hold -1 markers that choose a default position.
     */
    private SparseArray<RectF> locations;
    private boolean landscape;

    /**
     * Real screen size, used to turn a location fraction into pixels.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Display size, used only as the upper bound when clamping a position so the view stays within
     * it.
     */
    private int displayWidth;
    private int displayHeight;

    /**
     * Holds the timer from the latest attach of the rank view. Each attach creates a new timer and
     * overwrites this reference.
     */
    private Timer refreshTimer;

    /**
     * Rebuilt by inflateLocations. setItemVisible looks items up here, so an id that was never
     * inflated is ignored.
     */
    final SparseArray<LocationItem> locationViews = new SparseArray<>();

    /**
     * Pairs a component view with its own rule for showing and hiding it.
     */
    abstract class LocationItem {

        private View view;

        public LocationItem(View view) {
            this.view = view;
        }

        public View getView() {
            return view;
        }

        public abstract void setVisible(boolean visible);
    }

    class ViewItem extends LocationItem {

        public ViewItem(View view) {
            super(view);
        }

        @Override
        public void setVisible(boolean visible) {
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public LiveComponentViewAdapter(Context context, boolean landscape,
                                    SparseArray<RectF> locations, LiveComponentSettings settings) {
        this.context = context;
        this.landscape = landscape;
        this.locations = locations;
        this.settings = settings;

        resources = this.context.getResources();

        // Sizes are read once here and again in updateLocations. Views built later use these
        // values, so they must be current before inflateLocations runs.
        readScreenSize();
    }

    /**
     * Only stores the new state and does not move existing views. Call inflateLocations afterwards
     * to rebuild the views from these rects.
     */
    public void updateLocations(boolean landscape, SparseArray<RectF> locations) {
        this.landscape = landscape;
        this.locations = locations;

        readScreenSize();
    }

    public void setItemVisible(int viewId, boolean visible) {
        LocationItem locationItem = locationViews.get(viewId);
        if (locationItem != null) {
            locationItem.setVisible(visible);
        }
    }

    private void readScreenSize() {
        displayHeight = DeviceInfo.getScreenHeight(context);
        displayWidth = DeviceInfo.getScreenWidth(context);
        screenWidth = DeviceInfo.getRealScreenWidth(context);
        screenHeight = DeviceInfo.getRealScreenHeight(context);

        Logger.d("LiveComponentViewAdapter", "sw=" + screenWidth + ",sh=" + screenHeight);
    }

    /**
     * Existing items are dropped before rebuilding. The listener runs once per id, in the
     * SparseArray's ascending key order.
     */
    public void inflateLocations(OnInflatedListener onInflatedListener) {
        locationViews.clear();
        for (int i = 0; i < locations.size(); i++) {
            int viewId = locations.keyAt(i);
            LocationItem locationItem = createLocationItem(viewId, locations.get(viewId));

            locationViews.put(viewId, locationItem);

            onInflatedListener.onInflated(locationItem.getView());
        }
    }

    private LocationItem createLocationItem(int viewId, RectF location) {

        Logger.d("LiveComponentViewAdapter", "view : " + viewId + " , location : " + location);

        // view ids: 1 message remind, 2 donation rank, 4 goal info, 8 viewer count, 16 chat icon
        switch (viewId) {
            case 1:
                return new ViewItem(createMessageRemindView(landscape, location));

            case 2:
                // Showing also starts the rank view's loop, and hiding stops it.
                return new LocationItem(createDonationRankView(location)) {
                    @Override
                    public void setVisible(boolean visible) {
                        DonationRankView donationRankView = (DonationRankView) getView();
                        donationRankView.setLoopRunning(visible);
                        donationRankView.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                };

            case 8:
                return new ViewItem(createViewerCountView(location));

            case 16:
                return new ViewItem(createChatIcon(landscape, location));

            case 4:
                // Visibility comes from the two goal settings rather than the argument, which
                // matches the switch dialog's broadcast of true whenever either goal is on.
                return new LocationItem(createGoalView(location)) {
                    @Override
                    public void setVisible(boolean visible) {
                        LiveGoalViewGroup viewGroup = (LiveGoalViewGroup) getView();
                        bindGoalView(viewGroup);
                    }
                };
        }

        // Unknown ids get an empty placeholder View, so the listener still receives a view for
        // every id.
        return new ViewItem(new View(context));
    }

    /**
     * Landscape anchors the icon to the top-right and uses top and right as pixel margins.
     * Portrait anchors it to the bottom-left using left and bottom.
     */
    public View createChatIcon(boolean landscape, RectF location) {
        ImageView imageView = new ImageView(context);
        imageView.setFocusable(false);
        if (landscape) {
            imageView.setImageResource(R.drawable.fenix_live_tools_chat_landscape);
        } else {
            imageView.setImageResource(R.drawable.fenix_live_tools_chat_portrait);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (landscape) {
            layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            layoutParams.topMargin = (int) location.top;
            layoutParams.rightMargin = (int) location.right;
        } else {
            layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            layoutParams.leftMargin = (int) location.left;
            layoutParams.bottomMargin = (int) location.bottom;
        }

        imageView.setLayoutParams(layoutParams);

        return imageView;
    }

    /**
     * Slot 0 is the donation goal and slot 1 the subscription goal, each filled with fixed preview
     * values. A disabled slot gets null texts and 0, and the whole group is hidden when both goals
     * are off.
     */
    private void bindGoalView(LiveGoalViewGroup viewGroup) {
        boolean donationGoal = settings.isDonationGoalEnabled();
        boolean subGoal = settings.isSubscriptionGoalEnabled();

        viewGroup.setVisibility(donationGoal || subGoal ? View.VISIBLE : View.GONE);

        if (donationGoal) {
            viewGroup.updateItem(0, "$100", "$30", 30);
        } else {
            viewGroup.updateItem(0, null, null, 0);
        }

        if (subGoal) {
            viewGroup.updateItem(1, "100", "70", 70);
        } else {
            viewGroup.updateItem(1, null, null, 0);
        }
    }

    public View createGoalView(RectF location) {
        LiveGoalViewGroup viewGroup = new LiveGoalViewGroup(context);
        viewGroup.setStyle(LiveSettings.getInstance(context).getLiveSourceSelected());
        viewGroup.setBackgroundResource(R.drawable.fenix_live_tool_reward_info_drag_bg);

        // Measured with no size limit to get the group's natural size, which the clamp below
        // needs.
        viewGroup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int vWidth = viewGroup.getMeasuredWidth();
        int vHeight = viewGroup.getMeasuredHeight();
        int padding = DeviceInfo.dpToPx(context, 4.0f);

        // The tag matches view id 4.
        viewGroup.setTag(4);

        bindGoalView(viewGroup);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A fraction becomes pixels and is clamped so the view plus a 4 dp gap fits the display.
        // For example, with screenWidth 1080 and left 0.9, the position is 972. With displayWidth
        // 1080, vWidth 200 and padding 12 px at density 3, the bound is 868, so x = 868.
        int x = Math.min((int) (screenWidth * location.left), (this.displayWidth - (vWidth + padding)));
        int y = Math.min((int) (screenHeight * location.top), (this.displayHeight - (vHeight + padding)));

        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;

        viewGroup.setLayoutParams(layoutParams);
        viewGroup.setFocusable(true);

        return viewGroup;
    }

    @SuppressLint("WrongConstant")
    private View createMessageRemindView(boolean landscape, RectF location) {
        MessageRemindView messageRemindView = new MessageRemindView(context);
        messageRemindView.setTag(1);

        messageRemindView.showMessage(createRemindEntry("streamfan42"));
        messageRemindView.setBackgroundResource(R.drawable.fenix_live_tool_reward_info_drag_bg);
        if (landscape) {
            messageRemindView.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            messageRemindView.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        // Measured with the screen as the upper bound. The measured height is kept per orientation
        // in LiveToolsSettings.
        messageRemindView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));

        int vWidth = messageRemindView.getMeasuredWidth();
        int vHeight = messageRemindView.getMeasuredHeight();

        LiveToolsSettings.getInstance(context).setOrientationHeight(landscape, vHeight);

        int x, y;
        // A -1 in left or top selects a default. If all four are -1, the view is centred. If right
        // and top are set (so left is -1), x is measured from the right edge. For example,
        // screenWidth 1080, vWidth 300 and right 0.05 give x = 1080 - 300 - 54 = 726. Any other
        // mix falls back to 0,0.
        if (location.left == -1.0f || location.top == -1.0f) {
            if (location.left == -1.0f &&
                    location.top == -1.0f &&
                    location.right == -1.0f &&
                    location.bottom == -1.0f) {

                x = (screenWidth - vWidth) / 2;
                y = (screenHeight - vHeight) / 2;
            } else if (location.right != -1.0f && location.top != -1.0f) {

                x = (int) (screenWidth - vWidth - location.right * this.screenWidth);
                y = (int) (location.top * this.screenHeight);
            } else {
                x = 0;
                y = 0;

                Logger.d("LiveComponentViewAdapter", "no default donation info location:" + location);
            }
        } else {
            // Saved positions are used as plain fractions, with no clamp against the display size.
            x = (int) (screenWidth * location.left);
            y = (int) (screenHeight * location.top);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        messageRemindView.setLayoutParams(layoutParams);

        boolean infoEnabled = settings.isDonationInfoEnabled();
        Logger.d("LiveComponentViewAdapter", "donation info visible:" + infoEnabled);
        messageRemindView.setVisibility(infoEnabled ? View.VISIBLE : View.GONE);
        messageRemindView.setFocusable(true);

        return messageRemindView;
    }

    /**
     * Size comes from LiveToolsSettings rather than measurement. The clamp leaves no padding gap,
     * unlike the goal view.
     */
    private View createDonationRankView(final RectF startLocation) {
        DonationRankView view = new DonationRankView(context);
        view.setTopDonationAreaVisible(LiveToolsSettings.getInstance(context).isTopMaxDonation());
        view.setBackgroundResource(R.drawable.fenix_live_tool_reward_info_drag_bg);
        view.setTag(2);
        view.setVisibility(View.VISIBLE);

        List<LiveGoalInfo> list = new ArrayList<>();
        list.add(createRankEntry("Jordan Vale", 3925f));
        list.add(createRankEntry("Nina", 977.8f));
        list.add(createRankEntry("Sophia", 46.3f));

        view.setDonations(list);

        int vWidth = LiveToolsSettings.getInstance(context).computeDonationWidth(context);
        int vHeight = LiveToolsSettings.getInstance(context).getDonationComponentHeight(context);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(vWidth, vHeight);

        int x = Math.min((int) (this.screenWidth * startLocation.left), this.displayWidth - vWidth);
        int y = Math.min((int) (this.screenHeight * startLocation.top), this.displayHeight - vHeight);

        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;

        view.setLayoutParams(layoutParams);

        // The refresh timer lives only while the view is attached. Detaching cancels it so no
        // ticks continue after the view leaves the window.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Logger.d("LiveComponentViewAdapter", "attached:" + v);

                startRefreshTimer(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Logger.d("LiveComponentViewAdapter", "detached:" + v);

                stopRefreshTimer();
            }
        });

        // Overrides the VISIBLE set above. The loop runs only when rank is enabled, matching the
        // rank LocationItem's setVisible.
        boolean rankEnabled = settings.isDonationRankEnabled();
        view.setLoopRunning(rankEnabled);
        view.setVisibility(rankEnabled ? View.VISIBLE : View.GONE);
        view.setFocusable(true);

        return view;
    }

    /**
     * Starts immediately and repeats every 50 ms. postInvalidate is used because TimerTask runs on
     * the timer's own thread, not the UI thread.
     */
    private void startRefreshTimer(View targetView) {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (targetView != null) {
                    targetView.postInvalidate();
                }
            }
        }, 0, 50);
    }

    /**
     * Cancels the timer but keeps the reference. The next attach replaces it with a new one.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Inflated with no parent, so the layout params set below replace any from the XML root.
     */
    private View createViewerCountView(RectF startLocation) {
        View view = LayoutInflater.from(context).inflate(R.layout.fenix_live_info_location_layout, null);

        view.setTag(8);
        TextView audienceView = view.findViewById(R.id.live_audience_text);
        audienceView.setText("189");
        view.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // These dimensions are used only to clamp the position. The view itself stays
        // WRAP_CONTENT.
        int vWidth = resources.getDimensionPixelOffset(R.dimen.fenix_live_info_location_layout_width);
        int vHeight = resources.getDimensionPixelOffset(R.dimen.fenix_live_info_location_layout_height);

        int x = Math.min((int) (this.screenWidth * startLocation.left), displayWidth - vWidth);
        int y = Math.min((int) (this.screenHeight * startLocation.top), this.displayHeight - vHeight);

        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        view.setLayoutParams(layoutParams);
        view.setFocusable(true);

        // The multicast flag is passed to the settings, although both settings classes here ignore
        // it.
        boolean platformMc = PlatformManager.isPlatform(PlatformManager.PlatformType.MULTICAST);
        boolean isVisible = settings.isViewerCountVisible(platformMc);
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Preview rank row, marked with type 0.
     */
    private LiveGoalInfo createRankEntry(String name, Float donation) {
        LiveGoalInfo goalInfo = new LiveGoalInfo();
        goalInfo.setName(name);
        goalInfo.setAmount(donation);
        goalInfo.setType(0);

        return goalInfo;
    }

    /**
     * Preview remind entry, marked with type 1, with a name and no amount.
     */
    private LiveGoalInfo createRemindEntry(String name) {
        LiveGoalInfo entry = new LiveGoalInfo();
        entry.setName(name);
        entry.setType(1);
        return entry;
    }
}
