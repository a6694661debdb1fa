/*
 * A dialog that shows the four live platforms in a grid and starts the chosen platform's setup
 * flow. The constructor builds the item list, then sizes the grid from GridSpanTable, using the
 * least common multiple of the row counts as the span count. Each cell carries its platform as a
 * view tag, and a click goes through onPlatformSelected, which reports analytics, starts the flow
 * and dismisses the dialog. YouTube and Twitch fall back to the RTMP flow when their availability
 * flags, read once at construction, are false.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.PlatformManager.PlatformType;
import com.briroro.recorder.components.activities.EditServerActivity;
import com.briroro.recorder.components.activities.FacebookLiveGuideActivity;
import com.briroro.recorder.components.activities.RTMPLiveCreateActivity;
import com.briroro.recorder.components.activities.TwitchCreateLiveActivity;
import com.briroro.recorder.components.activities.YoutubeCreateLiveActivity;

import java.util.ArrayList;
import java.util.List;

public class LivePlatformDialog extends FenixDialog
        implements View.OnClickListener {

    private Context context;

    /**
     * Filled once, in the fixed order YouTube, Facebook, Twitch, RTMP; this order sets both
     * adapter positions and grid rows.
     */
    private List<LivePlatformItem> platforms = new ArrayList<>();
    private RecyclerView platformList;

    private LayoutInflater inflater;

    /**
     * A snapshot taken at construction; later settings changes are not seen by this dialog.
     */
    private boolean youtubeAvailable;
    private boolean twitchAvailable;

    public LivePlatformDialog(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(this.context);

        // Must run before initViews, which sizes the grid from platforms.size().
        initLayoutParams();
        initViews();
    }

    private void initLayoutParams() {
        youtubeAvailable = AppSettings.getInstance(context).isYoutubeLiveAvailable();
        twitchAvailable = AppSettings.getInstance(context).isTwitchLiveAvailable();

        LivePlatformItem youtubePlatform = new LivePlatformItem();
        youtubePlatform.platform = PlatformType.YOUTUBE;
        youtubePlatform.platformName = context.getString(R.string.fenix_common_youtube);
        youtubePlatform.iconRes = R.drawable.fenix_icon_youtube_selector;
        platforms.add(youtubePlatform);

        LivePlatformItem facebookPlatform = new LivePlatformItem();
        facebookPlatform.platform = PlatformType.FACEBOOK;
        facebookPlatform.platformName = context.getString(R.string.fenix_common_facebook);
        facebookPlatform.iconRes = R.drawable.fenix_icon_facebook_selector;
        platforms.add(facebookPlatform);

        LivePlatformItem twitchPlatform = new LivePlatformItem();
        twitchPlatform.platform = PlatformType.TWITCH;
        twitchPlatform.platformName = context.getString(R.string.fenix_common_twitch);
        twitchPlatform.iconRes = R.drawable.fenix_icon_twitch_selector;
        platforms.add(twitchPlatform);

        LivePlatformItem rtmpPlatform = new LivePlatformItem();
        rtmpPlatform.platform = PlatformType.RTMP;
        rtmpPlatform.platformName = context.getString(R.string.fenix_common_rtmp);
        rtmpPlatform.iconRes = R.drawable.fenix_icon_rtmp;
        // The corner mark appears on the RTMP cell only while the premium gate is enabled.
        rtmpPlatform.showMark = isPremiumFeatureEnabled();
        platforms.add(rtmpPlatform);
    }

    private boolean isPremiumFeatureEnabled() {
        return PremiumGate.isPremiumFeatureEnabled();
    }

    protected void initViews() {
        int size = platforms.size();
        // If the count has no table entry, the method returns before setView and setTitle, so the
        // dialog gets no content.
        if (!GridSpanTable.getSpanLayouts().containsKey(size)) {
            return;
        }
        final Integer[] spans = GridSpanTable.getSpanLayouts().get(size);
        // For 4 items the rows are {2, 2}, so spanCount is 2; for 7 items the rows are {3, 2, 2},
        // so spanCount is 6.
        final int spanCount = ByteMathUtils.lcmOf(spans);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(
                context, spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Row counts are added up until the position falls inside a row, and that row's
                // items each take spanCount / count spans, so every row fills the width. For 7
                // items, positions 0–2 get 2 and positions 3–6 get 3. A position past the total
                // gets 1.
                int pos = 0;
                for (int i = 0; i < spans.length; i++) {
                    pos += spans[i];
                    if (position < pos) {
                        return spanCount / spans[i];
                    }
                }
                return 1;
            }

        });
        View containerView = LayoutInflater.from(context)
                .inflate(R.layout.fenix_select_dialog_layout, null);
        platformList = containerView.findViewById(R.id.recycler_view);
        platformList.setLayoutManager(gridLayoutManager);
        PlatformAdapter adapter = new PlatformAdapter();

        platformList.setAdapter(adapter);
        setTitle(context.getString(R.string.fenix_choose_platform));
        setCloseButtonVisible(true);
        setCanceledOnTouchOutside(true);
        setView(containerView);
    }

    @Override
    public synchronized void show() {
        super.show();
    }

    @Override
    protected int getWindowType() {
        // An Activity context gets an ordinary application window; any other context uses the
        // superclass type, since LiveLauncher passes whatever Context it was given.
        if (context instanceof Activity) {
            return WindowManager.LayoutParams.TYPE_APPLICATION;
        }
        return super.getWindowType();
    }


    class PlatformAdapter extends RecyclerView.Adapter<PlatformViewHolder> {

        @Override
        public PlatformViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return createHolder(parent, position);
        }

        @Override
        public void onBindViewHolder(PlatformViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return platforms != null ? platforms.size() : 0;
        }

        public PlatformViewHolder createHolder(ViewGroup parent, int viewType) {
            return new PlatformViewHolder(inflater.inflate(R.layout.fenix_select_dialog_item,
                    parent, false));
        }

        public void bindHolder(PlatformViewHolder holder, int position) {
            LivePlatformItem item = platforms.get(position);
            holder.platformNameText.setText(item.platformName);
            holder.platformIcon.setImageResource(item.iconRes);
            holder.platformMark.setVisibility(item.showMark ? View.VISIBLE : View.GONE);
            // The platform is stored on the view so that onClick can recover it without a position
            // lookup.
            holder.itemView.setTag(item.platform);
            // The dialog itself is every cell's click listener.
            holder.itemView.setOnClickListener(LivePlatformDialog.this);
        }

    }

    class PlatformViewHolder extends RecyclerView.ViewHolder {
        ImageView platformIcon;
        TextView platformNameText;
        ImageView platformMark;

        public PlatformViewHolder(View itemView) {
            super(itemView);
            platformIcon = itemView.findViewById(R.id.fenix_live_platform_icon);
            platformNameText = (TextView) itemView
                    .findViewById(R.id.fenix_live_platform_name);
            platformMark = (ImageView) itemView
                    .findViewById(R.id.fenix_live_platform_icon_mark);
        }
    }

    @Override
    public void onClick(View v) {
        onPlatformSelected((PlatformType) v.getTag());
    }

    /**
     * Public so LiveLauncher can preselect a platform. Analytics are reported before each flow
     * starts. Any other value only dismisses the dialog, and dismiss runs in every case.
     */
    public void onPlatformSelected(PlatformType platformType) {
        if (platformType == PlatformType.YOUTUBE) {
            LiveAnalytics.reportButtonClick("youtube_icon");
            startYoutube();
        } else if (platformType == PlatformType.FACEBOOK) {
            LiveAnalytics.reportButtonClick("facebook_icon");
            startFacebook();
        } else if (platformType == PlatformType.TWITCH) {
            LiveAnalytics.reportButtonClick("twitch_icon");
            startTwitch();
        } else if (platformType == PlatformType.RTMP) {
            LiveAnalytics.reportButtonClick("rtmp_icon");
            startRtmp();
        }
        dismiss();
    }

    private void startYoutube() {
        // Moving to a different platform releases whatever platform PlatformManager currently
        // holds.
        if (!PlatformManager.isPlatform(PlatformType.YOUTUBE)) {
            resetPlatform();
        }

        // The toast names YouTube, and then the user goes through the RTMP flow instead.
        if (!youtubeAvailable) {
            ToastUtils.showToast(context.getString(R.string.fenix_live_disable_use_rtmp_prompt,
                    context.getString(R.string.fenix_common_youtube),
                    context.getString(R.string.fenix_common_youtube)));
            startRtmp();
            return;
        }

        // The release above has already happened when this no-network exit returns.
        if (!isNetworkAvailable()) {
            ToastUtils.showLongToast(R.string.fenix_failed_to_stream_live_with_no_network);
            return;
        }

        if (YouTubeLoginManager.getInstance(context).isReadyToUse()) {
            YoutubeCreateLiveActivity.start(context.getApplicationContext(), false);
        } else {
            // Any pending login is cancelled before a new one starts.
            YouTubeLoginManager.getInstance(context).cancelLogin();
            YouTubeLoginManager.getInstance(context).loginYouTube(new ResultCallback() {
                @Override
                public void onSuccess() {
                    // Starts only if the selection is still unselected when login completes.
                    if (PlatformManager.isPlatform(PlatformType.UNSELECTED)) {
                        YoutubeCreateLiveActivity.start(context.getApplicationContext(),
                                false);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // A failed login resets the selection to unselected.
                    PlatformManager.selectPlatform(PlatformType.UNSELECTED);
                }
            });
        }
    }

    private void startFacebook() {
        // Unlike YouTube and Twitch, Facebook neither releases the current platform nor checks the
        // network here.
        boolean isSettingsShown = RtmpPreferences.getInstance(context).isFacebookSettingShown();
        boolean useCamera = RtmpPreferences.getInstance(context).isCameraOff();
        // The first time, the guide is shown. After that, a false isCameraOff value opens server
        // editing and a true value opens RTMP creation, both with the "facebook" source.
        if (isSettingsShown) {
            if (!useCamera) {
                EditServerActivity.launchFromSource(context, "facebook");
            } else {
                RTMPLiveCreateActivity.launchWithSource(context, "facebook");
            }
        } else {
            FacebookLiveGuideActivity.start(context, true);
        }
    }

    private void startTwitch() {
        if (!PlatformManager.isPlatform(PlatformType.TWITCH)) {
            resetPlatform();
        }

        if (!twitchAvailable) {
            ToastUtils.showToast(context.getString(R.string.fenix_live_disable_use_rtmp_prompt,
                    context.getString(R.string.fenix_common_twitch),
                    context.getString(R.string.fenix_common_twitch)));
            startRtmp();
            return;
        }

        if (!isNetworkAvailable()) {
            ToastUtils.showLongToast(R.string.fenix_failed_to_stream_live_with_no_network);
            return;
        }

        TwitchLoginManager twitchLoginManager = TwitchLoginManager.getInstance();
        // Logging out first means every Twitch start goes through a fresh login.
        twitchLoginManager.logout();
        twitchLoginManager.login(new ResultCallback() {
            @Override
            public void onSuccess() {
                // Unlike YouTube, this also proceeds when Twitch is already the selected platform.
                if (PlatformManager.isPlatform(PlatformType.UNSELECTED) || PlatformManager
                        .isPlatform(PlatformType.TWITCH)) {
                    TwitchCreateLiveActivity
                            .start(context.getApplicationContext());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                PlatformManager.selectPlatform(PlatformType.UNSELECTED);
            }
        });
    }

    private void startRtmp() {
        if (!PlatformManager.isPlatform(PlatformType.RTMP)) {
            resetPlatform();
        }

        // Same branching as Facebook, but server editing uses the "entrance" source and RTMP
        // creation is launched without one.
        if (RtmpPreferences.getInstance(context).isCameraOff()) {
            RTMPLiveCreateActivity.launch(context);
        } else {
            EditServerActivity.launchFromSource(context, "entrance");
        }
    }

    private void resetPlatform() {
        PlatformManager.releasePlatform(context);
    }

    private boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(FenixRecorderApplication.getAppContext(), false);
    }
}
