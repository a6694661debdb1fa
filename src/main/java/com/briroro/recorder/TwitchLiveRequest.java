/*
 * Prepares a live stream by filling in a TwitchAccount's missing user info and RTMP server, then
 * pushing the stream title to the platform, and reports the outcome through a LiveRequestCallback.
 * start fires up to two lookups in parallel and counts them in pendingCount. Each successful
 * lookup decrements the count and calls startLiveInner, which sends the update only when the count
 * is zero. Any error cancels all outstanding calls and sets the count to -1, so later completions
 * cannot trigger the update. cancelRequest does the same and also drops the callback.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;
import retrofit2.Call;

public class TwitchLiveRequest {
  private TwitchAccount liveInfo;
  /**
   * Null after cancelRequest, which makes late results go unreported.
   */
  private LiveRequestCallback callback;
  private String streamTitle;

  private Call streamKeyRequest;
  private Call rtmpServerRequest;
  private Call liveInfoRequest;

  //latch count
  private AtomicInteger pendingCount;

  public TwitchLiveRequest(TwitchAccount account) {
    this.liveInfo = account;
    pendingCount = new AtomicInteger();
  }

  private TwitchApi2.UserInfoCallback userInfoListener = new TwitchApi2.UserInfoCallback() {

    @Override
    public void onError(int code, Exception e) {
      onRequestError(code, "getUserInfo", e);
    }

    @Override
    public void onUserInfo(LiveStartResult liveStartResult) {
      // playUrl and channelUrl both take the same url value from the result.
      liveInfo.setId(liveStartResult.id);
      liveInfo.setStreamKey(liveStartResult.streamKey);
      liveInfo.setPlayUrl(liveStartResult.url);
      liveInfo.setDisplayName(liveStartResult.displayName);
      liveInfo.setName(liveStartResult.name);
      liveInfo.setChannelUrl(liveStartResult.url);

      // The count drops before startLiveInner is called, so whichever lookup finishes last sees
      // zero and sends the update.
      pendingCount.decrementAndGet();

      AppSettings
          .getInstance(FenixRecorderApplication.getAppContext())
          .setUserName(liveStartResult.displayName);

      TwitchPrefs
          .getInstance(FenixRecorderApplication.getAppContext())
          .setShareLink(liveStartResult.url);

      startLiveInner();
    }
  };

  private TwitchApi2.UrlCallback rtmpServerListener = new TwitchApi2.UrlCallback() {
    @Override
    public void onError(int code, Exception e) {
      onRequestError(code, "getRtmpServer", e);
    }

    @Override
    public void onUrl(String url) {
      // The server is stored on the account before the count drops, so the update step can rely on
      // it.
      liveInfo.setRtmpServer(url);
      pendingCount.decrementAndGet();

      startLiveInner();
    }
  };

  private TwitchApi2.UpdateCallback liveInfoListener = new TwitchApi2.UpdateCallback() {
    @Override
    public void onUpdated() {
      // Only this final update step reports success; the lookups just feed into it.
      Logger.log(TAG, "TwitchLiveRequest, onUpdateLiveInfoSuccess");
      if (callback != null) {
        callback.onSuccess();
      }
    }

    @Override
    public void onError(int code, Exception e) {
      onRequestError(code, "updateLiveInfo", e);
    }
  };

  public void start(LiveRequestCallback callback) {
    this.callback = callback;
    // The title is captured at this point, so a title changed on the account after start is not
    // sent.
    this.streamTitle = liveInfo.getStreamTitle();

    Logger.log(TAG,"start live title = " + streamTitle);

    //init count
    pendingCount.set(0);

    //get streamkey async
    if (liveInfo.getId() == null || TextUtils.isEmpty(liveInfo.getStreamKey())) {
      pendingCount.incrementAndGet();
      streamKeyRequest = TwitchApi2.obtainUserInfo(liveInfo.getAuthHeader(),userInfoListener);

      Logger.log(TAG,"start live StreamKey is null");
    }

    //get rtmpServer async
    if (TextUtils.isEmpty(liveInfo.getRtmpServer())) {
      pendingCount.incrementAndGet();
      rtmpServerRequest = TwitchApi2.obtainRtmpServer(rtmpServerListener);

      Logger.log(TAG,"start live rtmpServer is null");
    }

    // This call covers the case where nothing was missing: with a count of 0 the update goes out
    // at once, while with both lookups pending the count is 2 and this call does nothing.
    startLiveInner();
  }

  private void startLiveInner() {
    // After an error or a cancel the count is -1, and any further decrement takes it lower, so it
    // never returns to zero and no update is sent.
    if (pendingCount.get() == 0) {
      Logger.log(TAG,"startLiveInner, count down = 0");

      //setLiveInfo async
      liveInfoRequest = TwitchApi2.updateLiveInformation(
          liveInfo.getAuthHeader(),
          liveInfo.getId(),
          streamTitle,
          liveInfo.getLogin(),
          liveInfoListener);
    }
  }

  public void cancelRequest() {
    Logger.log(TAG,"Twitch cancelRequest...");

    cancelPendingRequests();
    // Setting -1 keeps startLiveInner from firing if a cancelled call still reports success.
    pendingCount.set(-1);
    callback = null;
  }

  private void cancelPendingRequests() {
    if (streamKeyRequest != null) {
      streamKeyRequest.cancel();
    }

    if (rtmpServerRequest != null) {
      rtmpServerRequest.cancel();
    }

    if (liveInfoRequest != null) {
      liveInfoRequest.cancel();
    }
  }

  /**
   * Returns the text after the last dot: for example, "java.net.SocketException: reset" yields
   * "SocketException: reset", and an empty or dotless string yields "".
   */
  private String simpleNameOf(String error) {
    if (!TextUtils.isEmpty(error)) {
      int index = error.lastIndexOf('.');
      if (index >= 0 && index < error.length()) {
        return error.substring(index + 1);
      }
    }
    return "";
  }

  private void onRequestError(int errorType, String msg, Exception error) {
    // The sibling requests are cancelled first, so a single failure ends the whole attempt.
    cancelPendingRequests();
    pendingCount.set(-1);

    dispatchError(errorType, msg, error);
  }

  private void dispatchError(int errorType, String msg, Exception e) {
    // Codes 1, 2, 6 and 7 map to onTimeout, a "non network" failure, onNeedLogin and
    // onNeedDoubleCheck; codes 4 and 5 pass the original exception on; any other code reports a
    // failure whose message is taken from the exception text by simpleNameOf.
    if (errorType == 1) {
      Logger.log(TAG,"twitch request timeout");
      if (callback != null) {
        callback.onTimeout();
      }
    } else if (errorType == 2) {
      Logger.log(TAG,"twitch request non network");
      if (callback != null) {
        callback.onFailed(new IllegalStateException("non network"));
      }
    } else if (errorType == 4) {
      Logger.log(TAG,"twitch request server error = " + e);
      if (callback != null) {
        callback.onFailed(e);
      }
    } else if (errorType == 5) {
      Logger.log(TAG,"twitch request server error = " + e);
      if (callback != null) {
        callback.onFailed(e);
      }
    } else if (errorType == 6) {
      if (callback != null) {
        callback.onNeedLogin();
      }
    } else if (errorType == 7) {
      if (callback != null) {
        callback.onNeedDoubleCheck();
      }
    } else {
      if (callback != null) {
        callback.onFailed(new IllegalStateException(e != null ? simpleNameOf(e.toString()) : "fail normal error is null"));
      }
    }
  }

  public static interface LiveRequestCallback {
    void onSuccess();

    void onFailed(Exception e);
    void onNeedLogin();

    void onTimeout();

    void onNeedDoubleCheck();
  }

  private static final String TAG = "twilrequest";
}
