/*
 * Runs a live stream on top of BaseEntity. startFetching asks LiveStarter to prepare the account,
 * then builds an RTMP URL from the account's server and stream key and starts publishing to it.
 * Each failure outcome of that preparation is passed to every registered StreamingListener before
 * the live is stopped. On release the class reports the live duration, clears the account, closes
 * the viewer-count and chat components and dismisses the tools dialog.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TwitchLiveStreamer extends BaseEntity {
	private LiveStarter liveRequest;
	private TwitchAccount liveInfo;
	/**
	 * Backed by a ConcurrentHashMap, so listeners can be added or removed while callbacks are
	 * iterating over the set.
	 */
	private Set<StreamingListener> listeners;
	
	public TwitchLiveStreamer(TwitchAccount liveInfo) {
		liveRequest = new LiveStarter(liveInfo);
		listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
		this.liveInfo = liveInfo;
	}

	@Override
	public void startFetching() {
		liveRequest.startLive(new LiveStarter.LiveStartCallback() {
			@Override
			public void onSuccess() {
				// Reads the server and stream key from the same account object that LiveStarter
				// was built with.
				BaseAuthorizer authorizer = liveInfo;
				String rtmpUrl = PublishTarget.build(authorizer.getRtmpServer(), authorizer.getStreamKey());

				Logger.log("twistm","prepareToStreaming rtmpUrl:" + rtmpUrl);

				// An empty URL is reported as a create failure and ends the live instead of
				// publishing.
				if (TextUtils.isEmpty(rtmpUrl)) {
					LiveAnalytics.reportYoutubeCreateApiFail(getLiveTag());
					stopLive();
				} else {
					startPublishFromUrl(rtmpUrl);
				}
			}

			@Override
			public void onNeedLogin() {
				// Each preparation outcome first notifies every listener and then stops the live;
				// for this outcome the listeners receive onReady.
				for (StreamingListener listener : listeners) {
					listener.onReady();
				}
				stopLive();
			}

			@Override
			public void onTimeout() {
				for (StreamingListener listener : listeners) {
					listener.onTimeout();
				}
				stopLive();
			}

			@Override
			public void onFailed(Exception e) {
				for (StreamingListener listener : listeners) {
					listener.onError(e);
				}
				stopLive();
			}

			@Override
			public void onNeedDoubleCheck() {
				for (StreamingListener listener : listeners) {
					listener.onCancel();
				}
				stopLive();
			}
		});
	}

	@Override
	public void onEncodeError(LivePublisher publisher, boolean recoverable, String messageId, Exception e) {
		super.onEncodeError(publisher, recoverable, messageId, e);
	}

	@Override
	protected void onStopCleanup() {
		ToastUtils.showLongToast(R.string.fenix_fail_to_connect_twitch);
	}

	@Override
	protected void releaseLiveComponents() {
		super.releaseLiveComponents();

		LiveAnalytics.reportLiveDuration("twitch", liveDuration);

		liveInfo.clear();

		// Each component fetched from PlatformManager may be null and is closed only when present.
		TwitchViewerCounter comp = (TwitchViewerCounter) PlatformManager.getStatsComponent();
		if (comp != null) {
			comp.getLastViewerCount();
			comp.close();
		}
		TwitchChatManager chat = (TwitchChatManager) PlatformManager.getEventComponent();
		if (chat != null) {
			chat.getChatTotal();
			chat.close();
		}
		TwitchToolsDialog.dismiss();

		ToastUtils.showToast(R.string.fenix_live_ended);

		RateManager.tryShowRateDialog(FenixRecorderApplication.getAppContext(),253);
	}

	@Override
	protected boolean isRecordingAudio() {
		return TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).isLatencyNotifyEnabled();
	}

	@Override
	protected void startPublishing(PublishTarget publisher) {
		super.startPublishing(publisher);

		LiveAnalytics.reportPublishingSuccess("twitch", TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).getRegion(), TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).getShareLink());

		TwitchChatManager comp = (TwitchChatManager) PlatformManager.getEventComponent();
		if (comp != null) {
			comp.initChat();
		}

		// onStreamStarted runs only after chat has been initialised.
		onStreamStarted();
	}

	@Override
	protected ResolutionPresets createConfig() {
		String region = TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).getRegion();
		// With no stored region the default preset is used; otherwise the preset keyed by the
		// region string is used, and that is null if the map has no such key.
		if (region == null)
			return ResolutionPresets.getDefault();
		return ResolutionPresets.PRESETS.get(region);
	}

	@Override
	protected void cancelFetch() {
		// Cancelling the fetch and stopping the publisher both end the LiveStarter's work.
		liveRequest.stopLive();
	}

	@Override
	protected void stopPublisher() {
		super.stopPublisher();
		liveRequest.stopLive();
	}

	public void addListener(StreamingListener listener) {
		listeners.add(listener);
	}

	public void removeListener(StreamingListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected String getLiveTag() {
		return "twitch";
	}

	public static interface StreamingListener {
		void onReady();

		void onError(Exception e);

		void onTimeout();

		void onCancel();
	}
}
