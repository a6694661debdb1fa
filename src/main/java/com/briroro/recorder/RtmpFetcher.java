/*
 * Turns a BaseAuthorizer's server URL and password into a publish URL through PublishTarget.build
 * and reports it to the listener on the calling thread; a null or empty result is logged and calls
 * onFailure.
 */
package com.briroro.recorder;

import android.text.TextUtils;

public class RtmpFetcher {
    private BaseAuthorizer source;

    public interface FetchListener {
        void onSuccess(String url);

        void onFailure();
    }

    public RtmpFetcher(BaseAuthorizer source ) {
        this.source = source;
    }

    public void fetchUrl(FetchListener listener ) {
        String rtmpUrl = PublishTarget.build(source.getServerUrl(), source.getPassword());
        if (TextUtils.isEmpty(rtmpUrl)) {
            Logger.log("RtmpFetcher", "getRtmpUrl is null");
            listener.onFailure();
        } else {
            listener.onSuccess(rtmpUrl);
        }
    }
}
