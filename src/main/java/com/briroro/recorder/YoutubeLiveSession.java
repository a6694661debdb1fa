/*
 * Runs a YouTube live session on top of BaseEntity's publishing lifecycle. startFetching asks a
 * LiveStartController to prepare the broadcast. Each failure callback is fanned out to all
 * registered YoutubeLiveListeners and then ends the session with finishLive. On success, the
 * server URL and stream key are joined into a publish URL that starts publishing. While
 * publishing, the session starts subscription, donation, viewer-count and overlay helpers, and it
 * listens for local broadcasts about repositioning the chat component. Release undoes these
 * helpers, reads the final counts and opens YoutubeLiveResultActivity. Stopping the publisher also
 * ends the YouTube broadcast in the background when the login has not expired.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.YoutubeLiveResultActivity;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class YoutubeLiveSession extends BaseEntity {
    private LiveBroadcastSettings config;
    /**
     * A set backed by ConcurrentHashMap, so listeners can be added or removed while a callback
     * loop is iterating, without a ConcurrentModificationException.
     */
    private Set<YoutubeLiveListener> listeners;
    private LiveStartController streamPreparer;
    private BroadcastReceiver locationReceiver;
    /**
     * Guards registerReceiver and unregisterReceiver so the receiver is registered at most once
     * and only unregistered when registered.
     */
    private boolean receiverRegistered;

    public interface YoutubeLiveListener {
        void onInvalidTitle(String message);

        void onInvalidDescription(String message);

        void onInvalidEndTime(String message);

        void onQuotaExceeded();

        void onUserEnableLive();

        void onServerError();

        void onNeedVerify();

        void onStartException();

        void onTimeout();

        void onRecoverIntent(Intent intent);

        void onInvalidCategory(String reason);
    }

    public YoutubeLiveSession(LiveBroadcastSettings videoItem) {
        // Handles two local actions that bracket moving the live chat component. The start action
        // hides the overlays during the move. The complete action saves the position and restores
        // them. Both actions dispatch event 126 to FloatWindowController.
        this.locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Context applicationContext = context.getApplicationContext();
                String action = intent.getAction();
                if ("action_start_adjust_live_component_location".equals(action)) {
                    BaseSettingFragment chatComponent = PlatformManager.getChatComponent();
                    // The chat component is hidden only if it is currently showing. Entering
                    // adjust mode then depends on a separate flag.
                    if (chatComponent.isShowing()) {
                        chatComponent.hide(FenixRecorderApplication.getAppContext());
                    }
                    if (LiveSettings.getInstance(applicationContext).isLiveNotifyLinkShown()) {
                        chatComponent.startAdjust(FenixRecorderApplication.getAppContext());
                    }
                    FloatWindowController.dispatch(126);
                    // Hides the donation rank window, disables the goal window and unregisters
                    // donation messages while adjusting.
                    YoutubeLiveSession.this.reportDuration();
                } else if ("action_complete_adjust_live_component_location".equals(action)) {
                    BaseSettingFragment chatComponent = PlatformManager.getChatComponent();
                    // The new position is saved only when the schedule-notify flag is set. Adjust
                    // mode is finished only under the same flag that started it.
                    if (LiveSettings.getInstance(applicationContext).isLiveScheduleNotify()) {
                        chatComponent.saveLocation(FenixRecorderApplication.getAppContext());
                    }
                    if (LiveSettings.getInstance(applicationContext).isLiveNotifyLinkShown()) {
                        chatComponent.finishAdjust(FenixRecorderApplication.getAppContext());
                        // On the YouTube platform the chat component stays hidden after adjusting.
                        // Other platforms show it again.
                        if (PlatformManager.isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
                            chatComponent.setVisibility(View.GONE);
                        } else {
                            chatComponent.setVisibility(View.VISIBLE);
                        }
                    }
                    FloatWindowController.dispatch(applicationContext, 126, null);
                    // The donation setting decides whether the subscription list source restarts
                    // or is released after the move.
                    if (YoutubeLiveSettings.getInstance(applicationContext).isDonationInfoEnabled()) {
                        SubscriptionListSource.getInstance().start();
                    } else {
                        SubscriptionListSource.getInstance().release();
                    }
                    // Undoes reportDuration: the rank window becomes visible, the goal window is
                    // re-enabled and donation messages are registered again when overlay
                    // permission is held.
                    YoutubeLiveSession.this.finishStop();
                }
            }
        };
        this.receiverRegistered = false;
        this.config = videoItem;
        this.streamPreparer = new LiveStartController(this.config);
        this.listeners = Collections.newSetFromMap(new ConcurrentHashMap());
    }

    @Override
    public void startFetching() {
        // Every callback except onSuccess notifies all listeners and then calls finishLive. A
        // listener added after a callback has fired does not see that event.
        this.streamPreparer.start(new LiveStartController.Callback() {
            @Override
            public void onTimeout() {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onTimeout();
                }
                YoutubeLiveSession.this.finishLive();
            }

            @Override
            public void onInvalidTitle(String message) {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onInvalidTitle(message);
                }
                YoutubeLiveSession.this.finishLive();
            }

            @Override
            public void onInvalidDescription(String message) {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onInvalidDescription(message);
                }
                YoutubeLiveSession.this.finishLive();
            }

            @Override
            public void onInvalidEndTime(String message) {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onInvalidEndTime(message);
                }
                YoutubeLiveSession.this.finishLive();
            }

            @Override
            public void onNeedVerify() {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onNeedVerify();
                }
                YoutubeLiveSession.this.finishLive();
            }

            @Override
            public void onStartException() {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onStartException();
                }
                YoutubeLiveSession.this.finishLive();
            }

            @Override
            public void onServerError() {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onServerError();
                }
                YoutubeLiveSession.this.finishLive();
            }

            @Override
            public void onSuccess() {
                String serverUrl = YoutubeLiveSession.this.config.getServerUrl();
                String rtmpUrl = PublishTarget.build(serverUrl, YoutubeLiveSession.this.config.getStreamKey());
                Logger.log("tybsm", "prepareToStreaming rtmpUrl:" + rtmpUrl);
                // An empty publish URL ends the session with an analytics report but notifies no
                // listener. A usable URL goes to startPublishFromUrl.
                if (TextUtils.isEmpty(rtmpUrl)) {
                    LiveAnalytics.reportYoutubeCreateApiFail(YoutubeLiveSession.this.getLiveTag());
                    YoutubeLiveSession.this.finishLive();
                    return;
                }
                YoutubeLiveSession.this.startPublishFromUrl(rtmpUrl);
            }

            @Override
            public void onUserEnableLive() {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onUserEnableLive();
                }
                YoutubeLiveSession.this.finishLive();
            }

            @Override
            public void onQuotaExceeded() {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onQuotaExceeded();
                }
                YoutubeLiveSession.this.finishLive();
            }

            @Override
            public void onInvalidCategory(String reason) {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onInvalidCategory(reason);
                }
                YoutubeLiveSession.this.finishLive();
            }

            @Override
            public void onRecoverIntent(Intent intent) {
                for (YoutubeLiveListener listener : YoutubeLiveSession.this.listeners) {
                    listener.onRecoverIntent(intent);
                }
                YoutubeLiveSession.this.finishLive();
            }
        });
    }

    @Override
    protected void onPaused() {
        super.onPaused();
    }

    @Override
    protected void releaseLiveComponents() {
        super.releaseLiveComponents();
        // The order matters. The duration is reported and the sources are stopped first. The
        // receiver is unregistered so no adjust broadcast arrives mid-release, and the overlays
        // are torn down. fetchLiveInfo then reads the final counts and launches the result screen.
        LiveAnalytics.reportLiveDuration("youtube", this.liveDuration);
        SubscriptionListSource.getInstance().release();
        DonationRankRepository.getInstance().stop();
        unregisterReceiver(FenixRecorderApplication.getAppContext());
        reportReconnect();
        fetchLiveInfo(FenixRecorderApplication.getAppContext());
    }

    /**
     * Counts are read before close(). Each one falls back to "0" when its component is
     * null.
     */
    protected void fetchLiveInfo(Context context) {
        LiveBroadcastSettings settings = this.config;
        String broadcastId = settings.getBroadcastId();
        String channelId = settings.getChannelId();
        ViewerPollTask statsComponent = PlatformManager.getStatsComponent();
        String eventValue = "0";
        // eventValue starts as "0" and doubles as the fallback for the viewer count. Each count is
        // read before the components are closed below.
        String viewerCount = statsComponent != null ? statsComponent.getFormattedCount() : eventValue;
        ChatPollTask eventComponent = PlatformManager.getEventComponent();
        if (eventComponent != null) {
            eventValue = eventComponent.getFormattedCount();
        }
        // The components are closed only after both counts are read, so the result screen gets the
        // last values.
        if (statsComponent != null) {
            statsComponent.close();
        }
        if (eventComponent != null) {
            eventComponent.close();
        }
        String donationTotal = null;
        // The donation total is passed only for embeddable broadcasts. The guard is enabled
        // exactly when formatTotal returns non-null. Otherwise donationTotal stays null.
        if (settings.isEmbeddable()) {
            String formatTotal = DonationMessageManager.formatTotal();
            boolean hasTotal = false;
            if (formatTotal != null) {
                hasTotal = true;
            }
            RecordGuardHelper.setGuardEnabled(hasTotal);

            donationTotal = formatTotal;
        }
        // The platform is released before the result activity starts. The activity receives only
        // the values copied here.
        PlatformManager.releasePlatform(context);
        YoutubeLiveResultActivity.start(context, broadcastId, channelId, viewerCount, eventValue, donationTotal);
    }

    @Override
    protected boolean isRecordingAudio() {

        return LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isLiveNotifyAllowed();
    }

    @Override
    protected void startPublishing(PublishTarget rtmpUrl) {
        // After the base class starts publishing, the data sources and the viewer poller start.
        // The poller is tied to the chat component.
        super.startPublishing(rtmpUrl);
        SubscriptionListSource.getInstance().start();
        DonationRankRepository.getInstance().start();
        ViewerPollTask statsComponent = PlatformManager.getStatsComponent();
        if (statsComponent != null) {
            statsComponent.start(PlatformManager.getChatComponent());
        }
        // Skipped without overlay permission. The receiver is registered either way, so adjust
        // broadcasts are still handled.
        resetBeforeStart();

        registerReceiver(FenixRecorderApplication.getAppContext());
        LiveAnalytics.reportPublishingSuccess("youtube", LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveRegion(), LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveStreamUrl());
        LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveEmbed(this.config.isEmbeddable());
        // When the Rcyff flag is set, it is cleared and Analytics2 reports once, so later starts
        // do not report again.
        if (LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).isRcyffEnabled()) {
            LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setRcyffEnabled(false);
            Analytics2.report();
        }
        LiveAnalytics.reportStartSuccess(LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).isVipGranted(), false);
        onStreamStarted();
    }

    @Override
    public void onEncodeError(LivePublisher publisher, boolean success, String mode, Exception e) {
        super.onEncodeError(publisher, success, mode, e);
        // The extra report is sent only when the base class reported the encode as unsuccessful.
        if (!success) {
            LiveAnalytics.reportYoutubeLoginSuccess("media");
        }
    }

    @Override
    protected void onStopCleanup() {
        ToastUtils.showLongToast(R.string.fenix_failed_to_connect_youtube);
    }

    private void resetBeforeStart() {
        Context context = FenixRecorderApplication.getAppContext();
        // Without overlay permission, neither the goal window, the donation messages nor the rank
        // window are started.
        if (!FloatPermissionManager.getInstance().hasPermission(context)) {
            return;
        }
        updateDuration();
        hideOverlay();
        DonationRankWindowController.show();
    }

    private void hideOverlay() {
        Context context = FenixRecorderApplication.getAppContext();
        // Registers donation messages only while overlay permission is held. The name does not
        // describe what it does.
        if (!FloatPermissionManager.getInstance().hasPermission(context)) {
            return;
        }
        DonationMessageManager.register();
    }

    private void showOverlay() {
        DonationMessageManager.unregister();
    }

    private void updateDuration() {
        LiveGoalWindowController.getInstance().start();
    }

    private void reportPublishCancel() {
        LiveGoalWindowController.getInstance().stop();
    }

    /**
     * Teardown used on release. It hides the rank window, stops the goal window and unregisters
     * donation messages.
     */
    private void reportReconnect() {
        DonationRankWindowController.hide();
        reportPublishCancel();
        showOverlay();
    }

    /**
     * Used when an adjust starts. Unlike reportReconnect, it only hides and disables the windows
     * instead of stopping them.
     */
    private void reportDuration() {
        DonationRankWindowController.setVisible(false);
        LiveGoalWindowController.getInstance().setEnabled(false);
        showOverlay();
    }

    private void finishStop() {
        DonationRankWindowController.setVisible(true);
        LiveGoalWindowController.getInstance().setEnabled(true);
        hideOverlay();
    }

    private void registerReceiver(Context context) {
        if (!this.receiverRegistered) {
            this.receiverRegistered = true;
            // One filter carries both adjust actions, so a single receiver handles the start and
            // the end of a move.
            IntentFilter intentFilter = new IntentFilter("action_start_adjust_live_component_location");
            intentFilter.addAction("action_complete_adjust_live_component_location");

            LocalBroadcaster.getInstance(context).registerReceiver(this.locationReceiver, intentFilter);
        }
    }

    private void unregisterReceiver(Context context) {
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            LocalBroadcaster.getInstance(context).unregisterReceiver(this.locationReceiver);
        }
    }

    @Override
    protected ResolutionPresets createConfig() {
        String liveRegion = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveRegion();
        Logger.log("tybsm", "Get config :" + liveRegion);
        // A null region falls back to the default presets. Otherwise the presets are looked up by
        // the region string.
        if (liveRegion == null) {
            return ResolutionPresets.getDefault();
        }
        return ResolutionPresets.PRESETS.get(liveRegion);
    }

    @Override
    protected void cancelFetch() {
        this.streamPreparer.stop();
    }

    @Override
    protected void stopPublisher() {
        super.stopPublisher();
        // The controller is stopped too, so a start still in progress cannot resume after the
        // publisher is down.
        this.streamPreparer.stop();
        handleConnectError(config.getLiveBroadcastId());
    }

    private void handleConnectError(final String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Only with a non-empty broadcast id and an unexpired login, two report events are sent. A
        // DeleteVideoTask is then submitted on a separate thread, so stopping never blocks on the
        // network.
        if (!LoginSessionManager.getInstance().isExpired()) {
            YoutubeReporter.reportListWithSource("liveBroadcasts", "stopLive1", "youtube");
            YoutubeReporter.reportTransition("liveBroadcasts", "stopLive2", "youtube");
            new Thread() {
                @Override
                public void run() {
                    Future<?> submit = BackgroundExecutor.submit(new DeleteVideoTask(id));
                    try {
                        // The thread waits at most 20 seconds. A failure or timeout is ignored,
                        // and nothing is retried.
                        submit.get(20, TimeUnit.SECONDS);
                    } catch (Exception ignored) {
                    }
                }
            }.start();
        }
    }

    public void addListener(YoutubeLiveListener youtubeLiveListener) {
        this.listeners.add(youtubeLiveListener);
    }

    public void removeListener(YoutubeLiveListener youtubeLiveListener) {
        this.listeners.remove(youtubeLiveListener);
    }

    @Override
    protected String getLiveTag() {
        return "youtube";
    }
}
