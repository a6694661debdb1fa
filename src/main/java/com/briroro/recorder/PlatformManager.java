/*
 * Keeps one process-wide set of live-streaming components for the selected platform: an
 * authorizer, a stream controller, a settings fragment and three pollers or sources.
 * selectPlatform builds the set for YouTube, Twitch or RTMP and caches it until another type is
 * chosen or releasePlatform clears it. The getters return whatever is cached, which is null before
 * any selection. All state lives in static fields with no locking.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;

public class PlatformManager {
    private static BaseAuthorizer currentPlatform;
    private static PlatformType selectedPlatform = PlatformType.UNSELECTED;
    private static LiveStreamManager streamController;
    private static BaseSettingFragment chatComponent;
    private static ViewerPollTask statsComponent;
    private static ChatPollTask eventComponent;
    private static TextSource serviceComponent;
    /**
     * Forwards report events from the YouTube viewer and chat pollers to YoutubeReporter, tagged
     * "youtube"; no other platform's components are given this callback.
     */
    private static YoutubeReporter.OnReportListener loggerCallback = (action, type, origin) -> logEvent(action, type, origin);

    /**
     * The caller's target type decides T, so the unchecked cast fails at the call site if it names
     * the wrong class. For example, expecting TwitchAccount after selecting YOUTUBE fails, because
     * that selection yields LiveBroadcastSettings.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseAuthorizer> T selectPlatform(PlatformType type) {
        // UNSELECTED returns null and leaves the current selection untouched; only releasePlatform
        // clears it.
        if (type == PlatformType.UNSELECTED) {
            return null;
        }
        // Reselecting the same type returns the cached authorizer without rebuilding any
        // component.
        if (selectedPlatform == type) {
            return (T) currentPlatform;
        }
        selectedPlatform = type;
        return createPlatform(type);
    }

    /**
     * Overwrites all six component fields together, so the getters never mix components of two
     * platforms.
     */
    @SuppressWarnings("unchecked")
    private static <T extends BaseAuthorizer> T createPlatform(PlatformType type) {
        if (type == PlatformType.YOUTUBE) {
            LiveBroadcastSettings settings = new LiveBroadcastSettings();
            currentPlatform = settings;
            streamController = new YoutubeLiveSession(settings);
            chatComponent = new YoutubeSettingsFragment();
            statsComponent = new YoutubeViewerPoller(settings);
            ((YoutubeViewerPoller) statsComponent).setViewerListener(loggerCallback);
            eventComponent = new YouTubeChatPoller(settings);
            ((YouTubeChatPoller) eventComponent).setReporter(loggerCallback);
            serviceComponent = EmptyProfileFetcher.getInstance();
        } else if (type == PlatformType.TWITCH) {
            TwitchAccount account = new TwitchAccount();
            currentPlatform = account;
            streamController = new TwitchLiveStreamer(account);
            chatComponent = new LiveRecordingSession();
            statsComponent = new TwitchViewerCounter(account);
            eventComponent = new TwitchChatManager(account);
            serviceComponent = UserAvatarManager.getInstance();
        } else if (type == PlatformType.RTMP) {
            RtmpServerSettings settings = new RtmpServerSettings();
            currentPlatform = settings;
            streamController = new RtmpStreamManager(settings);
            chatComponent = new RtmpSettingsFragment();
            statsComponent = new RtmpRemoteStreamSource(settings);
            eventComponent = new RtmpLocalStreamSource(settings);
            serviceComponent = EmptyProfileFetcher.getInstance();
        } else {
            // FACEBOOK, MULTICAST, TAMAGO and TWITTER land here: the type is recorded as selected,
            // every component is null and null is returned.
            currentPlatform = null;
            streamController = null;
            chatComponent = null;
            statsComponent = null;
            eventComponent = null;
            serviceComponent = null;
        }
        return (T) currentPlatform;
    }

    public static boolean isPlatform(PlatformType type) {
        return selectedPlatform == type;
    }

    public static void releasePlatform(Context context) {
        // While live, only stopLive runs and the method returns early, leaving the selection and
        // the components in place.
        if (streamController != null && streamController.isLiving()) {
            streamController.stopLive();
            return;
        }
        if (chatComponent != null) {
            chatComponent.release();
        }
        // The quit broadcast names the selected platform, and "facebook" is broadcast as well
        // every time, even when no platform is selected.
        if (selectedPlatform == PlatformType.YOUTUBE) {
            QuitBroadcastActivity.broadcastQuitInclude(context, "youtube");
        } else if (selectedPlatform == PlatformType.TWITCH) {
            QuitBroadcastActivity.broadcastQuitInclude(context, "twitch");
        } else if (selectedPlatform == PlatformType.RTMP) {
            QuitBroadcastActivity.broadcastQuitInclude(context, "rtmp");
        }
        QuitBroadcastActivity.broadcastQuitInclude(context, "facebook");

        // After this reset, isPlatform(UNSELECTED) is true, and a later selectPlatform of any type
        // builds fresh components.
        currentPlatform = null;
        streamController = null;
        chatComponent = null;
        statsComponent = null;
        eventComponent = null;
        serviceComponent = null;
        selectedPlatform = PlatformType.UNSELECTED;
    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseAuthorizer> T getCurrentPlatform() {
        return (T) currentPlatform;
    }

    public static BaseSettingFragment getChatComponent() {
        return chatComponent;
    }

    public static boolean isStreamActive() {
        return streamController != null && streamController.isLiving();
    }

    @SuppressWarnings("unchecked")
    public static <T extends LiveStreamManager> T getStreamController() {
        return (T) streamController;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewerPollTask> T getStatsComponent() {
        return (T) statsComponent;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ChatPollTask> T getEventComponent() {
        return (T) eventComponent;
    }

    @SuppressWarnings("unchecked")
    public static <T extends TextSource> T getServiceComponent() {
        return (T) serviceComponent;
    }

    public static void onOrientationChanged(Configuration newConfig) {
        if (chatComponent != null) {
            // Any orientation other than portrait, including landscape and undefined, is passed as
            // false.
            chatComponent.setPortrait(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    private static void logEvent(String action, String type, String origin) {
        YoutubeReporter.reportYoutubeApiCall(action, type, origin, "youtube");
    }

    /**
     * Only YOUTUBE, TWITCH and RTMP build components in createPlatform; the other values select an
     * empty set.
     */
    public enum PlatformType {
        UNSELECTED,
        FACEBOOK,
        YOUTUBE,
        TWITCH,
        MULTICAST,
        TAMAGO,
        RTMP,
        TWITTER
    }
}
