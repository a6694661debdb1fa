/*
 * Drives an RTMP live session on top of BaseEntity's lifecycle. startFetching builds the publish
 * URL from the shared RtmpServerSettings through RtmpFetcher, notifies StreamStateListeners and
 * then the base handlers. prepareToStreaming then either stops the live or posts publishing to the
 * parsed URL. The error, release and state overrides record the connect-error reason, track
 * failures, show an end toast and keep RecordingState2.liveActive in step with the live state.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RtmpStreamManager extends BaseEntity {

    private RtmpFetcher fetcher;
    private RtmpServerSettings settings;
    private Set<RtmpStreamManager.StreamStateListener> listeners;

    private String endReason;

    public RtmpStreamManager(RtmpServerSettings settings  ) {
        // The fetcher holds the same settings object as this manager, so server changes applied to
        // it are picked up by the next fetch.
        this.fetcher = new RtmpFetcher(settings);
        // A set backed by ConcurrentHashMap lets listeners be added or removed while another
        // thread iterates it, without ConcurrentModificationException.
        this.listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.settings = settings;
    }

    @Override
    protected void startFetching() {
        Logger.log("RTMPStreamManager", "startFetchLiveInfo");


        // RtmpFetcher calls back before fetchUrl returns; for either outcome the listeners are
        // told first, then onFetchSuccess or onFetchFailed runs.
        fetcher.fetchUrl(new RtmpFetcher.FetchListener() {
            @Override
            public void onSuccess(String url) {
                for (RtmpStreamManager.StreamStateListener listener : listeners) {
                    listener.onFetchSucceeded();
                }
                onFetchSuccess(url);
            }

            @Override
            public void onFailure() {
                for (StreamStateListener listener : listeners) {
                    listener.onFetchFailed();
                }
                onFetchFailed();
            }
        });
    }

    public void addListener(RtmpStreamManager.StreamStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RtmpStreamManager.StreamStateListener listener ) {
        listeners.remove(listener);
    }

    @Override
    protected void prepareToStreaming(String urlStr) {
        Logger.log("RTMPStreamManager", "prepareToStreaming:" + liveState);
        // Only the FETCHING state goes on to publish; any other state at this point ends the live
        // through stopLive.
        if (liveState != LiveState.FETCHING) {
            stopLive();
        } else {
            LiveAnalytics.reportStateBeforePublishingFail(getLiveTag());
            // Publishing is posted through ThreadUtils rather than run inline, and
            // handleConnectError starts it on the URL string parsed into a PublishTarget.
            ThreadUtils.post(() -> handleConnectError(urlStr));
        }
    }


    private void handleConnectError(String urlStr) {
        startPublishing(PublishTarget.parse(urlStr));
    }


    @Override
    protected void startPublishing(PublishTarget destinationUrl) {
        super.startPublishing(destinationUrl);
        sendStartBroadcast();
    }

    @Override
    protected void releaseLiveComponents() {
        super.releaseLiveComponents();
        LiveToolsDialog.dismissInstance();

        // endReason is set only in onConnectError, so the server-interrupt toast appears only when
        // the last recorded connect error carried that reason; otherwise the generic ended toast
        // shows.
        if (TextUtils.equals("interrupt_by_server", endReason)) {
            ToastUtils.showToast(R.string.fenix_live_interrupt_by_server);
        } else {
            ToastUtils.showToast(R.string.fenix_live_ended);
        }

        LiveAnalytics.reportLiveStatusError("rtmp", endReason);
        RateManager.tryShowRateDialog(FenixRecorderApplication.getAppContext(), 253);
    }





    @Override
    public void onEncodeError(LivePublisher session, boolean fromStartPublishing, String endReason, Exception error ) {
        super.onEncodeError(session, fromStartPublishing, endReason, error);

        // A start failure is tracked only when the error did not come from startPublishing, and it
        // records the current server URL with the reason.
        if(!fromStartPublishing) {
            RtmpEventTracker.trackStartLiveFail(settings.getServerUrl(), endReason);
        }
    }

    @Override
    public void onConnectError(LivePublisher session, boolean fromStartPublishing, String endReason,  Exception error ) {
        // Stored first; releaseLiveComponents reads it to choose its toast and for the status
        // report.
        this.endReason = endReason;

        super.onConnectError(session, fromStartPublishing, endReason, error);

        if(!fromStartPublishing) {
            RtmpEventTracker.trackStartLiveFail(settings.getServerUrl(), endReason);
        }
    }

    @Override
    protected ResolutionPresets createConfig() {
        String currentRes = RtmpPreferences.getInstance(FenixRecorderApplication.getAppContext()).getLiveResolution();
        return ResolutionPresets.PRESETS.get(currentRes);
    }

    @Override
    public void onConnected() {
        ThreadUtils.runOnMainThread(this::onStreamStarted);
    }

    @Override
    protected boolean isRecordingAudio() {
        return RtmpPreferences.getInstance(FenixRecorderApplication.getAppContext()).isLiveAudioEnabled();
    }

    @Override
    protected void setLiveState(LiveState state) {
        super.setLiveState(state);
        // liveActive is true only for LIVING and PAUSED, so a paused live still counts as active.
        if (state == LiveState.LIVING || state == LiveState.PAUSED) {
            RecordingState2.liveActive = true;
        } else {
            RecordingState2.liveActive = false;
        }
    }

    @Override
    protected void finishLive() {
        // A live that never started is cancelled rather than finished.
        if( started) {
            super.finishLive();
        } else {
            cancelLive();
        }
    }

    @Override
    protected String getLiveTag() {
        return "rtmp";
    }

    public interface StreamStateListener {
        /**
         * onFetchSucceeded has an empty default, so implementers only have to provide
         * onFetchFailed.
         */
        default void onFetchSucceeded() {}
        void onFetchFailed();
    }






}
